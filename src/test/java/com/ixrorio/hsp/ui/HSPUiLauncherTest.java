/*
 * Tests how HSPUiLauncher keeps history and shows the top bar and the gnb view. The screens are
 * TextScreen instances, which only show their URI's name and are registered under test URIs
 * through HSPUiFactory. shown reads that name back from the current view, or null when none is
 * shown. topBar finds the bar's title by tag and counts it only while the title's parent is
 * visible.
 */
package com.ixrorio.hsp.ui;

import android.view.View;
import android.widget.TextView;

import com.ixrorio.hsp.HspTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HSPUiLauncherTest extends HspTestBase {
	public static class TextScreen extends ContentViewContainer {
		public TextScreen(HSPUiUri uri) {
			super(uri);
			TextView text = new TextView(ResourceUtil.getContext());
			text.setText(uri.getName());
			setView(text);
		}
	}

	private static String shown() {
		ContentViewContainer current = HSPUiLauncher.getInstance().getCurrentView();
		return current == null ? null : texts(current.getView()).trim();
	}

	/** The top bar when shown, else null. */
	private View topBar() {
		View title = activity.getWindow().getDecorView().findViewWithTag("hsp.common.topbar.title");
		// The title can stay in the window while its bar is hidden, so the parent's visibility
		// decides whether the bar is shown.
		return title != null && ((View) title.getParent()).getVisibility() == View.VISIBLE ? title : null;
	}

	@Test
	public void historyFollowsHistoryAndCloseCurrentViewParameters() {
		HSPUiFactory.registerUiUri("t.a", TextScreen.class.getName());
		HSPUiFactory.registerUiUri("t.pick", TextScreen.class.getName(), "_history=false");
		HSPUiFactory.registerUiUri("t.b", TextScreen.class.getName());
		launch("t.a");
		launch("t.pick");
		assertEquals("t.pick", shown());
		// t.pick is registered with _history=false, so launching t.a, t.pick and t.b leaves only 2
		// history entries.
		launch("t.b");
		assertEquals(2, HSPUiLauncher.getInstance().getHistory().size());
		// With _closecurrentview=true the new t.a takes t.b's place, and closing it leaves a t.a
		// screen on top.
		launch("t.a", "_closecurrentview", "true");
		HSPUiLauncher.getInstance().closeCurrentView();
		assertEquals("t.a", shown());
		HSPUiLauncher.getInstance().getCurrentView().closeAllView();
		assertNull(shown());
		// closeAllView also removes the top bar's title from the window.
		assertNull(activity.getWindow().getDecorView().findViewWithTag("hsp.common.topbar.title"));
	}

	@Test
	public void barsFollowTopbarShowAndGnbShow() {
		HSPUiFactory.registerUiUri("t.a", TextScreen.class.getName());
		HSPUiFactory.registerUiUri("gnb", TextScreen.class.getName());
		launch("t.a");
		assertNotNull(topBar());
		// The gnb URI is registered as a TextScreen, so the gnb view shows the text gnb.
		assertEquals("gnb", texts(HSPUiLauncher.getInstance().getGnbView().getView()).trim());
		launch("t.a", "_topbarShow", "false", "_gnbShow", "false");
		assertNull(topBar());
		assertNull(HSPUiLauncher.getInstance().getGnbView());
		// Back returns to the screen launched without the switches, so the gnb appears again.
		HSPUiLauncher.getInstance().onBackPressed();
		assertNotNull(HSPUiLauncher.getInstance().getGnbView());
		activity.getWindow().getDecorView().findViewWithTag("hsp.common.topbar.back").performClick();
		assertNull(HSPUiLauncher.getInstance().getCurrentView());
		// Registering null removes the gnb URI again.
		HSPUiFactory.registerUiUri("gnb", null);
	}
}
