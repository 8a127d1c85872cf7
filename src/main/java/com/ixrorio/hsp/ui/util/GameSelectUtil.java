/*
 * Starts a chosen game from the host activity. It uses the package manager's launch intent when
 * the package has one, and otherwise a market details intent built from the package name.
 */
package com.ixrorio.hsp.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.util.Log;

/**
 * Opens a game the member chose: starts it when it is installed, else shows its store page.
 */
public final class GameSelectUtil {
	private static final String TAG = "GameSelectUtil";

	private GameSelectUtil() {
	}

	public static void onSelectGame(HSPGame game) {
		Activity activity = HSPCore.getInstance().getGameActivity();
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(game.getPackageName());
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launcher entry.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.getPackageName()));
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "cannot open " + game.getPackageName() + ": " + e);
		}
	}
}
