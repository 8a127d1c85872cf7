package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences on this device, in the file named after the app's package.
 */
public final class PreferenceUtil {
	private PreferenceUtil() {
	}

	public static SharedPreferences getPreferencesWithPackageNm(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
}
