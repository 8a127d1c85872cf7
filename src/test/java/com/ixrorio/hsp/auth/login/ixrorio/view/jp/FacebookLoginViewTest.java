/*
 * Tests the Japanese Facebook login view by choosing which account the Facebook Session signs in
 * as, through a system property, and whether a guest mapping is pending, through a flag in
 * hsp.ixrorio.jp.pref. It covers a cancelled sign-in, a plain login, a guest mapping itself to a
 * Facebook account, a guest refused an account that already belongs to a member, and a logout that
 * drops a pending mapping.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.facebook.Session;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FacebookLoginViewTest extends HspTestBase {
	/** The account that signs in on the Facebook stand-in's next login (none named: it is cancelled). */
	private static void signIn(String userId) {
		// Clearing the active session makes the next launch start from no session.
		Session.setActiveSession(null);
		System.setProperty(Session.USER_PROPERTY, userId);
	}

	private void guestMapping(boolean on) {
		// Stored as the string "true" or "false" and committed before the view is launched.
		activity.getSharedPreferences("hsp.ixrorio.jp.pref", Context.MODE_PRIVATE).edit().putString("guestMapping", Boolean.toString(on)).commit();
	}

	@Test
	public void aClosedSessionClosesTheViewAndAnOpenOneLogsInOrMaps() {
		IxrorioLoginService.initialize(activity);
		// startCore cleared the account property, so the sign-in is cancelled and in both modes
		// the view closes with nobody logged in.
		for (boolean mapping : new boolean[] {false, true}) {
			guestMapping(mapping);
			launch("auth.login.facebook");
			await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
			assertEquals(0, HSPCore.getInstance().getMemberNo());
		}

		guestMapping(false);
		signIn("3002");
		launch("auth.login.facebook");
		await(() -> HSPCore.getInstance().getMemberNo() != 0);
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		assertEquals("3002", HSPSilosService.getOAuthInfo().getUserId());
		// The progress alert shown during the login has been dismissed by the end.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The login is recorded as made from the welcome flow.
		assertTrue(HSPLoginService.isWelcomeLogin());

		// a guest maps itself to another Facebook account and keeps its member number
		AtomicReference<HSPResult> guest = new AtomicReference<>();
		HSPLoginService.guestLogin((c, r, d) -> guest.set(r));
		assertTrue(await(guest).isSuccess());
		// The guest's number is kept to compare after the mapping.
		long guestNo = HSPCore.getInstance().getMemberNo();
		guestMapping(true);
		signIn("3001");
		launch("auth.login.facebook");
		// Waits on the OAuth user id, because mapping does not change the member number.
		await(() -> "3001".equals(HSPSilosService.getOAuthInfo().getUserId()));
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		// Mapping keeps the guest's member number and removes the pending flag.
		assertEquals(guestNo, HSPCore.getInstance().getMemberNo());
		assertNull(activity.getSharedPreferences("hsp.ixrorio.jp.pref", Context.MODE_PRIVATE).getString("guestMapping", null));

		// another device's guest cannot take an account that belongs to a member: the alert's
		// button closes the session and the view
		activity.getSharedPreferences("hsp.ixrorio.jp.pref", Context.MODE_PRIVATE).edit().remove("devicekey").commit();
		AtomicReference<HSPResult> other = new AtomicReference<>();
		HSPLoginService.guestLogin((c, r, d) -> other.set(r));
		assertTrue(await(other).isSuccess());
		guestMapping(true);
		signIn("3001");
		launch("auth.login.facebook");
		// Waits for the refusal alert, past any progress dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The positive button closes the Facebook session and the view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		assertTrue(Session.getActiveSession().isClosed());
		// The member now logged in is the new guest, not the one mapped before.
		assertTrue(HSPCore.getInstance().getMemberNo() != guestNo);
	}

	@Test
	public void aLogoutForgetsAGuestMappingUnderWaySoTheNextLoginLogsIn() {
		IxrorioLoginService.initialize(activity);
		// The flag is set before logout, and the test then expects a plain login rather than a
		// mapping.
		guestMapping(true);
		AtomicReference<HSPResult> logout = new AtomicReference<>();
		HSPCore.getInstance().logout(logout::set);
		assertTrue(await(logout).isSuccess());
		signIn("3001");
		launch("auth.login.facebook");
		await(() -> HSPCore.getInstance().getMemberNo() != 0);
		assertEquals("3001", HSPSilosService.getOAuthInfo().getUserId());
	}
}
