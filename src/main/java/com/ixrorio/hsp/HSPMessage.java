/*
 * Saves the member's push setting on this device and then sends it to the server.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * The member's push notification setting: kept on this device ("usePush", which the settings
 * screen reads) and on the HSP server.
 */
public final class HSPMessage {
	private static final String TAG = "HSPMessage";

	private HSPMessage() {
	}

	public static void setPushNotification(final boolean usePush) {
		// Written locally first, with apply(), so the settings screen sees the new value at once
		// whatever the server answers.
		PreferenceUtil.getPreferencesWithPackageNm(HSPCore.getInstance().getGameActivity()).edit().putBoolean("usePush", usePush).apply();
		HSPData.request("data.set", HSPData.params("key", "usePush", "value", usePush), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				// A failure is only logged: the stored preference is not reverted and the caller
				// is not told.
				if (!result.isSuccess()) {
					Log.w(TAG, "setPushNotification(" + usePush + ") failed: " + result);
				}
			}
		});
	}
}
