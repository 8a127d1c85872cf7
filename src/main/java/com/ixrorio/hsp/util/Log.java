/*
 * Static wrappers over android.util.Log that put "HSP/" before every tag and pass the message
 * through String.valueOf. A null message is therefore logged as the text "null", and the tag
 * "HSPResultUtil" becomes "HSP/HSPResultUtil".
 */
package com.ixrorio.hsp.util;

/**
 * The HSP log: android.util.Log with every tag under the "HSP/" prefix.
 */
public final class Log {
	private static final String PREFIX = "HSP/";

	private Log() {
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(PREFIX + tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(PREFIX + tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(PREFIX + tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(PREFIX + tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(PREFIX + tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(PREFIX + tag, String.valueOf(msg), tr);
	}
}
