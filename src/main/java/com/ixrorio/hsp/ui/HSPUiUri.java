package com.ixrorio.hsp.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A UI URI: its name, the view class it opens and its parameters. The launcher reads
 * "_history", "_closecurrentview", "_topbarShow" and "_gnbShow".
 */
public final class HSPUiUri {
	private final String mName;
	private final String mClassName;
	private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

	HSPUiUri(String name, String className, Map<String, String> parameters) {
		mName = name;
		mClassName = className;
		mParameters.putAll(parameters);
	}

	public String getName() {
		return mName;
	}

	public String getClassName() {
		return mClassName;
	}

	public String getParameter(String key) {
		return mParameters.get(key);
	}

	public void setParameter(String key, String value) {
		mParameters.put(key, value);
	}

	public boolean containsParameter(String key) {
		return mParameters.containsKey(key);
	}

	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(mParameters);
	}

	@Override
	public String toString() {
		return mName + mParameters;
	}
}
