/*
 * Stores string preferences in a private SharedPreferences file named by the context's package
 * name; savePreference uses ResourceUtil's context and commit, which writes before returning.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The SDK's preferences, kept in a file named after the game's package.
 */
public final class PreferenceUtil {
	public static SharedPreferences getPreferencesWithPackageNm(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void savePreference(String key, String value) {
		getPreferencesWithPackageNm(ResourceUtil.getContext()).edit().putString(key, value).commit();
	}
}
