/*
 * Reads the country code of HSPCore's locale on every call; a null locale gives null, so isKorea
 * and isJapan are false and isGlobal is true.
 */
package com.ixrorio.hsp.util;

import com.ixrorio.hsp.HSPCore;

import java.util.Locale;

/**
 * The service region from the core's locale: Korea (KR), Japan (JP), or Global for any other.
 */
public final class HSPLocaleUtil {
	private HSPLocaleUtil() {
	}

	public static boolean isKorea() {
		return "KR".equals(country());
	}

	public static boolean isJapan() {
		return "JP".equals(country());
	}

	public static boolean isGlobal() {
		return !isKorea() && !isJapan();
	}

	private static String country() {
		Locale locale = HSPCore.getInstance().getLocale();
		return locale == null ? null : locale.getCountry();
	}
}
