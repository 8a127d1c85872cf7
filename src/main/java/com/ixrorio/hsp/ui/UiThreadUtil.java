/*
 * Runs a Runnable on the main thread: directly when the caller is already there, otherwise posted
 * through one main-looper Handler that is made on first need and shared by all callers.
 */
package com.ixrorio.hsp.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the UI thread: at once when called there, posted otherwise.
 */
public final class UiThreadUtil {
	private static Handler sHandler;

	private UiThreadUtil() {
	}

	public static synchronized void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
			return;
		}
		if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		sHandler.post(runnable);
	}
}
