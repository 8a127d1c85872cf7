package com.ixrorio.hsp.webclient;

import android.net.Uri;

import com.ixrorio.hsp.HSPWebClient;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The handlers of web page links, by scheme and name (the link's host): scheme://name?parameters.
 * Both are matched without regard to case, since web views write them in lower case.
 */
public final class HSPWebClientHandlerManager {
	private static final String TAG = "HSPWebClientHandlerManager";
	private static final Map<String, HSPWebClientHandler> sHandlers = new HashMap<String, HSPWebClientHandler>();

	public static synchronized void setWebClientHandler(String scheme, String name, HSPWebClientHandler handler) {
		sHandlers.put(key(scheme, name), handler);
	}

	/** Hands the link to its handler; false when no handler takes it. */
	public static boolean process(String url, HSPWebClient.HSPWebClientCB callback) {
		Uri uri = Uri.parse(url);
		HSPWebClientHandler handler;
		synchronized (HSPWebClientHandlerManager.class) {
			handler = sHandlers.get(key(uri.getScheme(), uri.getHost()));
		}
		if (handler == null) {
			return false;
		}
		Log.d(TAG, "process: " + url);
		handler.process(url, callback);
		return true;
	}

	private static String key(String scheme, String name) {
		return (scheme + "://" + name).toLowerCase(Locale.US);
	}
}
