/*
 * Runs HSPTwitter's login and verification against the test server in the Korean locale, starting
 * each test from a guest device login. The link helper drives the OAuth web view and ends by
 * waiting on the login callback. It reads the page the view loaded, finds the sign-in anchor for
 * the wanted screen name, and hands that URL to the WebViewClient as a finished page. The verify
 * helper reports whether stored tokens are accepted, which shows whether a link kept them.
 */
package com.ixrorio.hsp.sns;

import android.webkit.WebView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.hsp.LoginArea;

public class HSPTwitterTest extends HspTestBase {
	@Override
	protected Locale locale() {
		return Locale.KOREA;
	}

	@Before
	public void guestLogin() {
		deviceLogin();
	}

	/** Links the guest to the account that the member picks on the stand-in's Twitter page. */
	private static HSPResult link(String screenName) throws Exception {
		AtomicReference<HSPResult> login = new AtomicReference<>();
		HSPTwitter.login(true, result -> login.set(result));
		WebView page = (WebView) HSPUiLauncher.getInstance().getCurrentView().getView();
		// The web view loads its first URL asynchronously, so the page is fetched only once the
		// shadow records one.
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		String html;
		try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Takes the href of the anchor whose text is @ followed by the screen name. The name goes
		// into the pattern unquoted, so it must hold no regex metacharacters.
		Matcher signIn = Pattern.compile("href=\"([^\"]+)\">@" + screenName + "<").matcher(html);
		assertTrue(signIn.find());
		// Instead of navigating, the test passes the sign-in URL to onPageFinished, and that is
		// where the client picks up the authorization.
		shadowOf(page).getWebViewClient().onPageFinished(page, signIn.group(1));
		return await(login);
	}

	private static HSPResult verify() {
		AtomicReference<HSPResult> verified = new AtomicReference<>();
		HSPTwitter.verifyAuthentication((data, result) -> verified.set(result));
		return await(verified);
	}

	@Test
	public void loginAuthorizesOnTwitterThenVerifiesTheAccount() throws Exception {
		// No tokens exist before linking, so verification fails.
		assertFalse(verify().isSuccess());
		// the member authorizes an account no member has yet (chie_tw)
		assertTrue(link("chie_tw").isSuccess());
		AtomicReference<String> me = new AtomicReference<>();
		// The account is read from the data map's screen_name and id_str entries.
		HSPTwitter.verifyAuthentication((data, result) -> me.set(data.get("screen_name") + " " + data.get("id_str")));
		assertEquals("chie_tw 7003", await(me));
	}

	@Test
	public void aLinkTheServerRefusesKeepsNoTokens() throws Exception {
		// aki_tw belongs to member 1001
		assertEquals(LoginArea.ALREADY_MAPPED, link("aki_tw").getCode());
		// Verification still fails after the refused link, so no tokens were stored.
		assertFalse(verify().isSuccess());
	}
}
