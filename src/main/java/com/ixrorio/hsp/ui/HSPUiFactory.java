/*
 * Keeps two static maps keyed by URI name, one of class names and one of parsed default
 * parameters. Both are updated together under the class lock, so isRegistered and getUiUri always
 * see a matching pair.
 */
package com.ixrorio.hsp.ui;

import com.ixrorio.hsp.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps UI URI names to view class names and default parameters ("key=value&key2=value2"). A later
 * registration of a name replaces the earlier one.
 */
public final class HSPUiFactory {
	private static final String TAG = "HSPUiFactory";
	private static final Map<String, String> sClassNames = new LinkedHashMap<String, String>();
	private static final Map<String, Map<String, String>> sDefaults = new LinkedHashMap<String, Map<String, String>>();

	private HSPUiFactory() {
	}

	public static void registerUiUri(String name, String className) {
		registerUiUri(name, className, null);
	}

	public static synchronized void registerUiUri(String name, String className, String defaultParameters) {
		Map<String, String> defaults = new LinkedHashMap<String, String>();
		if (defaultParameters != null) {
			// Example: "_gnbShow=false&oAuthProviderName=twitter&snsLink=true" gives three
			// entries. A pair with no '=' or with an empty key is dropped, and only the first '='
			// splits, so "a=b=c" gives key a with value b=c.
			for (String pair : defaultParameters.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					defaults.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		sClassNames.put(name, className);
		// Always a map, empty rather than null, so HSPUiUri can copy it.
		sDefaults.put(name, defaults);
	}

	public static synchronized boolean isRegistered(String name) {
		return sClassNames.get(name) != null;
	}

	/** A fresh URI with the registered class and default parameters, or null when not registered. */
	public static synchronized HSPUiUri getUiUri(String name) {
		String className = sClassNames.get(name);
		if (className == null) {
			Log.w(TAG, "not registered: " + name);
			return null;
		}
		// The new URI copies the defaults, so parameters set on it never change later URIs.
		return new HSPUiUri(name, className, sDefaults.get(name));
	}
}
