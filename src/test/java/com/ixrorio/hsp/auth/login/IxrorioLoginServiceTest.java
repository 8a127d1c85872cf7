/*
 * Tests IxrorioLoginService against the HspServer: the first test checks what initialize registers
 * under the Japanese and then the US locale, and the second walks one member through automatic
 * login, Twitter login, provider data and logout. Login service calls block until answered, so
 * they run on a helper thread while the test thread keeps idling the main looper.
 */
package com.ixrorio.hsp.auth.login;

import android.content.Context;

import com.facebook.Session;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.WelcomeView;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.view.HSPWebView;
import com.ixrorio.hsp.util.contact.ContactsWrapper;
import com.ixrorio.hsp.util.contact.impl.ContactsWrapperEmail;
import com.ixrorio.hsp.util.contact.impl.ContactsWrapperUpperEclair;
import com.ixrorio.hsp.webclient.HSPWebClientHandlerManager;

import org.junit.Test;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IxrorioLoginServiceTest extends HspTestBase {

	@Test
	public void initializeRegistersTheRegionsViewsAndContactsAndSetsTheLoginService() {
		// The core is Japanese here, from HspTestBase, so the Japanese views and settings are
		// expected.
		IxrorioLoginService.initialize(activity);
		assertEquals(WelcomeView.class.getName(), HSPUiFactory.getUiUri("auth.welcome").getClassName());
		// The Facebook page is registered with its top bar hidden, given as the string "false".
		assertEquals("false", HSPUiFactory.getUiUri("auth.login.facebook").getParameter("_topbarShow"));
		// The terms page URL is built from the server address set in startCore.
		assertTrue(HSPUiFactory.getUiUri("supports.terms.use").getParameter("weburl").startsWith(server.getAddress()));
		assertTrue(ContactsWrapper.getInstance() instanceof ContactsWrapperEmail);
		// True means a registered handler accepted this scheme URL.
		assertTrue(HSPWebClientHandlerManager.process("hsplsp://openidplogin", (data, result) -> { }));
		assertTrue(LoginService.getLoginService() instanceof IxrorioLoginService);

		// Recreating the core with Locale.US and initializing again replaces the Japanese
		// registrations with the global ones.
		HSPCore.createInstance(activity, GAME_NO, Locale.US, server.getAddress());
		IxrorioLoginService.initialize(activity);
		assertEquals(com.ixrorio.hsp.auth.login.ixrorio.view.WelcomeView.class.getName(), HSPUiFactory.getUiUri("auth.welcome").getClassName());
		// Outside Japan the login page is a plain HSPWebView.
		assertEquals(HSPWebView.class.getName(), HSPUiFactory.getUiUri("auth.login").getClassName());
		assertTrue(HSPUiFactory.isRegistered("auth.login.naver"));
		// The contacts wrapper also follows the locale.
		assertTrue(ContactsWrapper.getInstance() instanceof ContactsWrapperUpperEclair);
	}

	/** Runs a blocking login service call off the UI thread while the UI thread serves the answers. */
	private static <T> T offUiThread(java.util.function.Supplier<T> call) {
		AtomicReference<T> answer = new AtomicReference<>();
		// Run on the test thread, the call would wait for answers that only arrive when that
		// thread idles the main looper; on its own thread it can block while await keeps idling.
		new Thread(() -> answer.set(call.get())).start();
		// A call that returns null never sets answer, so the wait times out.
		return await(answer);
	}

	@Test
	public void loginLogoutUserIdAndIdpData() {
		IxrorioLoginService.initialize(activity);
		LoginService service = LoginService.getLoginService();
		// nothing kept yet: the automatic login fails
		HSPResult first = offUiThread(() -> service.login(activity, false));
		assertEquals(HSPSilosService.CODE_NO_SAVED_LOGIN, first.getCode());

		// a Twitter member logs in; the next login uses the kept tokens
		AtomicReference<HSPResult> twitter = new AtomicReference<>();
		// The token strings must match what the HspServer's data holds; the assertions below
		// expect user 7001.
		HSPLoginService.loginByOAuth("twitter", com.ixrorio.hsp.auth.OAuthData.createGlobalGameGSquareOAuthData(
				"tw-consumer-10001", "tw-consumer-secret-10001", "tw-at-7001", "tw-as-7001", 0, null), (c, r, d) -> twitter.set(r));
		assertTrue(await(twitter).isSuccess());
		long memberNo = HSPCore.getInstance().getMemberNo();
		// Clearing the core's member makes the next login come from what the service kept rather
		// than from the current member.
		HSPCore.getInstance().setMember(0, null);
		assertTrue(offUiThread(() -> service.login(activity, false)).isSuccess());
		assertEquals(memberNo, HSPCore.getInstance().getMemberNo());
		// The service reports the user as provider and id joined by ':', here "twitter:7001".
		assertEquals("twitter:7001", service.getUserId());
		assertEquals("7001", HSPSilosService.getOAuthInfo().getUserId());

		// the provider's data, from the kept Twitter tokens, through the stand-in's REST endpoint
		Map<String, String> data = offUiThread(() -> service.getIdpData(null, null)).getIdpDataMap();
		assertEquals("7001", data.get("user_id"));
		assertEquals("aki_tw", data.get("nickname"));
		// Facebook: no session is open and none is cached: no user
		assertTrue(offUiThread(() -> service.getIdpData("facebook", null)).getIdpDataMap().isEmpty());
		// An active session exists afterwards, but it is not opened.
		assertFalse(Session.getActiveSession().isOpened());

		AtomicReference<HSPResult> logout = new AtomicReference<>();
		HSPCore.getInstance().logout(result -> logout.set(result));
		assertTrue(await(logout).isSuccess());
		// Logout resets the member number to 0 and forgets the user id.
		assertEquals(0, HSPCore.getInstance().getMemberNo());
		assertNull(service.getUserId());
		// The kept login type is removed from hsp.ixrorio.jp.pref, which is why the final
		// automatic login finds nothing kept.
		assertNull(activity.getSharedPreferences("hsp.ixrorio.jp.pref", Context.MODE_PRIVATE).getString("logintype", null));
		assertEquals(HSPSilosService.CODE_NO_SAVED_LOGIN, offUiThread(() -> service.login(activity, false)).getCode());
	}
}
