package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebClientHandlersTest extends HspTestBase {
	/**
	 * The handler answers the page by loading a javascript: URL, so the callback is observed
	 * through the last URL that the shadow recorded.
	 */
	private static String lastUrl(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void openIdpLoginLaunchesTheProvidersViewAndSnoChangeLogsInAsGuestAgain() throws Exception {
		IxrorioLoginService.initialize(activity);
		WebView page = (WebView) launch("auth.login").getView();
		assertTrue(lastUrl(page).startsWith(server.getAddress() + "/auth/page/login"));
		WebViewClient client = shadowOf(page).getWebViewClient();

		// A true return means the client consumed the scheme URL instead of letting the WebView
		// navigate to it.
		assertTrue(client.shouldOverrideUrlLoading(page, "hsplsp://openidplogin?provider=facebook&callback=done"));
		assertTrue(HSPUiLauncher.getInstance().getCurrentView() instanceof FacebookLoginView);
		// The callback parameter names the page function, so the answer arrives as done(0).
		await(() -> "javascript:done(0)".equals(lastUrl(page)));

		// Twitter: its OAuth view (HSPTwitterTest signs in on it)
		assertTrue(client.shouldOverrideUrlLoading(page, "hsplsp://openidplogin?provider=twitter"));
		assertEquals("twitter", HSPUiLauncher.getInstance().getCurrentView().getUiUri().getParameter("oAuthProviderName"));
		HSPUiLauncher.getInstance().closeCurrentView();

		// after the server changed the member: the device's guest logs in again
		WebView mapping = (WebView) launch("auth.mapping", "weburl", server.getAddress() + "/auth/page/mapping").getView();
		assertTrue(shadowOf(mapping).getWebViewClient().shouldOverrideUrlLoading(mapping, "hsplsp://processcompletionforsnochange?callback=done"));
		await(() -> "javascript:done(0)".equals(lastUrl(mapping)));
		// A nonzero member number together with no OAuth user id means the device is logged in
		// again without the provider account.
		assertTrue(HSPCore.getInstance().getMemberNo() != 0);
		assertEquals(null, HSPSilosService.getOAuthInfo().getUserId());
	}
}
