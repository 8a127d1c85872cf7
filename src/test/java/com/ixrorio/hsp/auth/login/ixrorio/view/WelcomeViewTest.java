/*
 * Tests the welcome view's login buttons: under the Korean locale the device login needs the
 * agreement box ticked first, a passed nickname switches to the no-terms layout and under the US
 * locale hides the ixrorio and email logins, a double tap starts a single login, and a long
 * nickname is shortened on a narrow landscape screen.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WelcomeViewTest extends HspTestBase {
	@Override
	protected Locale locale() {
		return Locale.KOREA;
	}

	@Test
	public void deviceLoginAsksForTheAgreementThenLogsInAndClosesTheViews() {
		IxrorioLoginService.initialize(activity);
		View view = launch("auth.welcome").getView();
		View device = view.findViewWithTag("hsp.auth.welcome.device.login.textview");
		device.performClick();
		// Without the agreement ticked, a tap only shows an alert and logs nobody in.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, HSPCore.getInstance().getMemberNo());
		DialogManager.closeAlertDialog();

		// Ticking the box lets the same tap start the device login.
		view.findViewWithTag("hsp.auth.welcome.agreement.checkbox").performClick();
		device.performClick();
		await(() -> HSPCore.getInstance().getMemberNo() != 0);
		// The member is set first and the views close afterwards, so both are awaited in that
		// order.
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		// The login is recorded as made from the welcome view.
		assertTrue(HSPLoginService.isWelcomeLogin());
	}

	@Test
	public void aNicknameTakesTheNoTermsLayoutAndGlobalHidesTheIxrorioAndEmailLogins() {
		// The core is recreated with Locale.US before initialize, so the global welcome view is
		// the one launched.
		HSPCore.createInstance(activity, GAME_NO, Locale.US, server.getAddress());
		IxrorioLoginService.initialize(activity);
		View view = launch("auth.welcome", "nickname", "Aki").getView();
		// The nickname layout has no agreement box, so the device login below runs without ticking
		// one.
		assertNull(view.findViewWithTag("hsp.auth.welcome.agreement.checkbox"));
		assertEquals(View.GONE, view.findViewWithTag("hsp.auth.welcome.ixrorio.login.textview").getVisibility());
		assertEquals(View.GONE, view.findViewWithTag("hsp.auth.welcome.ixrorio.email.login.textview").getVisibility());
		assertTrue(texts(view).contains("Continue as Aki"));
		view.findViewWithTag("hsp.auth.welcome.device.login.textview").performClick();
		await(() -> HSPCore.getInstance().getMemberNo() != 0);
	}

	@Test
	public void aDoubleTapStartsOneDeviceLogin() throws Exception {
		IxrorioLoginService.initialize(activity);
		View view = launch("auth.welcome").getView();
		view.findViewWithTag("hsp.auth.welcome.agreement.checkbox").performClick();
		// With the server stopped, each login attempt fails and ends in an error alert, so the
		// alerts count the logins that were started.
		server.stop();
		View device = view.findViewWithTag("hsp.auth.welcome.device.login.textview");
		device.performClick();
		// The second tap comes before the first login can end.
		device.performClick();
		// Waits past progress dialogs until the first error alert appears.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The sleep and one more idle give a second login, had one started, time to raise its own
		// alert.
		Thread.sleep(300);
		await(() -> true);
		int alerts = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is an AlertDialog subclass, so it is excluded explicitly from the
			// count.
			alerts += dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? 1 : 0;
		}
		assertEquals(1, alerts);
	}

	@Test
	public void aNicknameWiderThanANarrowLandscapeScreenIsShortened() {
		// At 200 by 100 dp in landscape, "Continue as Aki" does not fit, so the name gives way to
		// "...".
		RuntimeEnvironment.setQualifiers("w200dp-h100dp-land");
		IxrorioLoginService.initialize(activity);
		View view = launch("auth.welcome", "nickname", "Aki").getView();
		assertTrue(texts(view).contains("Continue as ..."));
	}
}
