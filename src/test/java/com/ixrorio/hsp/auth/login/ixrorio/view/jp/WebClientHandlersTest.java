package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebClientHandlersTest extends HspTestBase {
	private static String lastUrl(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void openIdpLoginLaunchesTheProvidersViewAndSnoChangeLogsInAsGuestAgain() throws Exception {
		IxrorioLoginService.initialize(activity);
		WebView page = (WebView) launch("auth.login").getView();
		assertTrue(lastUrl(page).startsWith(server.getAddress() + "/auth/page/login"));
		WebViewClient client = shadowOf(page).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(page, "hsplsp://openidplogin?provider=facebook&callback=done"));
		assertTrue(HSPUiLauncher.getInstance().getCurrentView() instanceof FacebookLoginView);
		await(() -> "javascript:done(0)".equals(lastUrl(page)));

		// Twitter: the OAuth view signs in at the stand-in and logs in with the access token
		assertTrue(client.shouldOverrideUrlLoading(page, "hsplsp://openidplogin?provider=twitter"));
		WebView twitter = (WebView) HSPUiLauncher.getInstance().getCurrentView().getView();
		await(() -> lastUrl(twitter) != null && lastUrl(twitter).contains("/api.twitter.com/oauth/authorize?oauth_token="));
		String html;
		try (InputStream in = new URL(lastUrl(twitter)).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher signIn = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(signIn.find());
		shadowOf(twitter).getWebViewClient().onPageFinished(twitter, signIn.group(1).replace("&amp;", "&"));
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		assertTrue(HSPCore.getInstance().getMemberNo() != 0);
		assertTrue(HSPSilosService.getOAuthInfo().getUserId().startsWith("700"));

		// after the server changed the member: the device's guest logs in again
		long twitterMember = HSPCore.getInstance().getMemberNo();
		WebView mapping = (WebView) launch("auth.mapping", "weburl", server.getAddress() + "/auth/page/mapping").getView();
		assertTrue(shadowOf(mapping).getWebViewClient().shouldOverrideUrlLoading(mapping, "hsplsp://processcompletionforsnochange?callback=done"));
		await(() -> "javascript:done(0)".equals(lastUrl(mapping)));
		assertTrue(HSPCore.getInstance().getMemberNo() != twitterMember);
		assertEquals(null, HSPSilosService.getOAuthInfo().getUserId());
	}
}
