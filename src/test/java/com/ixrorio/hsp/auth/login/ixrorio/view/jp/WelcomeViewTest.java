/*
 * Checks the Japanese welcome view's entry points. The two clickable spans in its description open
 * the terms-of-use and privacy views, the IdP text opens LoginOpenID, and the device-login text
 * logs the device in and empties the launcher. Each opened view is closed before the next click,
 * so getCurrentView always reflects the click just made.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WelcomeViewTest extends HspTestBase {
	private static String current() {
		return HSPUiLauncher.getInstance().getCurrentView().getUiUri().getName();
	}

	@Test
	public void linksOpenTheTermsTheIdpButtonTheLoginPageAndDeviceLoginLogsIn() {
		IxrorioLoginService.initialize(activity);
		View view = launch("auth.welcome").getView();
		TextView description = (TextView) view.findViewWithTag("hsp.auth.jp.welcome.description");
		ClickableSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class);
		// Exactly two links are expected: the first opens the terms of use and the second the
		// privacy view.
		assertEquals(2, links.length);
		links[0].onClick(description);
		assertEquals("supports.terms.use", current());
		HSPUiLauncher.getInstance().closeCurrentView();
		links[1].onClick(description);
		assertEquals("supports.terms.privacy", current());
		HSPUiLauncher.getInstance().closeCurrentView();

		view.findViewWithTag("hsp.auth.welcome.idp.login.textview").performClick();
		assertTrue(HSPUiLauncher.getInstance().getCurrentView() instanceof LoginOpenID);
		HSPUiLauncher.getInstance().closeCurrentView();

		view.findViewWithTag("hsp.auth.welcome.device.login.textview").performClick();
		// Device login completes asynchronously, so the test waits first for a member number, then
		// for the launcher to hold no view, and only then requires the latest alert dialog to be
		// dismissed.
		await(() -> HSPCore.getInstance().getMemberNo() != 0);
		await(() -> HSPUiLauncher.getInstance().getCurrentView() == null);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
