package com.ixrorio.hsp.sns;

import android.webkit.WebView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HSPTwitterTest extends HspTestBase {
	@Override
	protected Locale locale() {
		return Locale.KOREA;
	}

	@Test
	public void loginAuthorizesOnTwitterThenVerifiesTheAccount() throws Exception {
		AtomicReference<HSPResult> guest = new AtomicReference<>();
		HSPLoginService.deviceLogin((c, r, d) -> guest.set(r));
		assertTrue(await(guest).isSuccess());

		AtomicReference<HSPResult> unverified = new AtomicReference<>();
		HSPTwitter.verifyAuthentication((data, result) -> unverified.set(result));
		assertFalse(await(unverified).isSuccess());

		// the member authorizes an account no member has yet (chie_tw) on the stand-in's Twitter page
		AtomicReference<HSPResult> login = new AtomicReference<>();
		HSPTwitter.login(true, result -> login.set(result));
		WebView page = (WebView) HSPUiLauncher.getInstance().getCurrentView().getView();
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		String html;
		try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher signIn = Pattern.compile("href=\"([^\"]+)\">@(chie_tw)<").matcher(html);
		assertTrue(signIn.find());
		shadowOf(page).getWebViewClient().onPageFinished(page, signIn.group(1));
		assertTrue(await(login).isSuccess());

		AtomicReference<String> me = new AtomicReference<>();
		HSPTwitter.verifyAuthentication((data, result) -> me.set(data.get("screen_name") + " " + data.get("id_str")));
		assertTrue(await(me).startsWith(signIn.group(2)));
	}
}
