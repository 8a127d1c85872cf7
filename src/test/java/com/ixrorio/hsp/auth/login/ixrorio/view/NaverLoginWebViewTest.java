/*
 * Tests the Naver login page under the Korean locale: its URL points at the HspServer when the
 * provider property is set and at Naver otherwise, the page's JavaScript token answer logs the
 * member in by OAuth, and a finished callback page is followed only when it brings back this
 * login's state.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view;

import android.net.Uri;
import android.webkit.WebView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.util.PreferenceUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NaverLoginWebViewTest extends HspTestBase {
	@Override
	protected Locale locale() {
		return Locale.KOREA;
	}

	@Test
	public void thePagesAnswerLogsInByOAuthAndKeepsTheVirtualId() {
		IxrorioLoginService.initialize(activity);
		WebView page = (WebView) launch("auth.login.naver").getView();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("client_id=nv-client-10001"));
		NaverLoginWebView.GetJsonJavaScriptInterface naver =
				(NaverLoginWebView.GetJsonJavaScriptInterface) shadowOf(page).getJavascriptInterface("naver");
		// A successful JSON answer carries the access token and the virtual member id.
		naver.getOAuthToken("{\"result\":\"success\",\"accessToken\":\"nv-at-4001\",\"memberId\":\"naver-vid-4001\"}");
		// The view closes itself once the OAuth login has finished.
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		assertTrue(HSPCore.getInstance().getMemberNo() != 0);
		// The OAuth user id is 4001, while the virtual id is kept separately in preferences.
		assertEquals("4001", HSPSilosService.getOAuthInfo().getUserId());
		assertEquals("naver-vid-4001", PreferenceUtil.getPreferencesWithPackageNm(activity).getString("ixrorio.naver.virtualid", null));
	}

	@Test
	public void withoutTheProviderSettingThePageIsNaversOwn() {
		System.clearProperty(AuthPageUrlUtil.PROVIDER_SERVER);
		IxrorioLoginService.initialize(activity);
		assertTrue(shadowOf((WebView) launch("auth.login.naver").getView()).getLastLoadedUrl().startsWith("https://nid.naver.com/oauth2.0/authorize?"));
	}

	@Test
	public void onlyTheCallbackBringingBackThisLoginsStateIsRead() {
		IxrorioLoginService.initialize(activity);
		NaverLoginWebView view = (NaverLoginWebView) launch("auth.login.naver");
		// The authorize URL the view loaded holds the redirect URI and the state that the callback
		// must echo.
		Uri auth = Uri.parse(shadowOf((WebView) view.getView()).getLastLoadedUrl());
		assertTrue(auth.getQueryParameter("redirect_uri").startsWith("https://"));
		final List<String> loaded = new ArrayList<>();
		// Records loadUrl calls instead of loading, and reports the title the view looks for on a
		// callback page.
		WebView callback = new WebView(activity) {
			@Override
			public String getTitle() {
				return "PS_CHECK_NAVER";
			}

			@Override
			public void loadUrl(String url) {
				loaded.add(url);
			}
		};
		// Both callback URLs share the redirect and code and differ only in state.
		String page = auth.getQueryParameter("redirect_uri") + "?code=c1&state=";
		// A state that is not this login's is ignored, and nothing is loaded.
		view.onPageFinished(callback, page + "absced");
		assertTrue(loaded.isEmpty());
		// With the authorize URL's own state, the view loads exactly one follow-up URL.
		view.onPageFinished(callback, page + auth.getQueryParameter("state"));
		assertEquals(1, loaded.size());
	}
}
