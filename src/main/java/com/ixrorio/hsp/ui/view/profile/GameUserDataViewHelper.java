/*
 * Fills the game user data text view of a profile layout, and hides it when there is nothing to
 * show.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a member's data in this game (HSPDetailedProfile.getGameUserData) in the profile's
 * "hsp.profile.userprofile.gameuserdata" view, hidden when the member has none.
 */
public final class GameUserDataViewHelper {
	private GameUserDataViewHelper() {
	}

	public static void showGameUserData(String gameUserData, ViewGroup profileView) {
		TextView view = (TextView) profileView.findViewWithTag("hsp.profile.userprofile.gameuserdata");
		// The text is set before visibility is decided, so a null or empty value still clears any
		// earlier text.
		view.setText(gameUserData);
		// Null or "" gives GONE, so the row takes no space; any other value makes it visible.
		view.setVisibility(gameUserData == null || gameUserData.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
