/*
 * Lists the account kinds a member can be mapped to, each with the name of its mapping view and a
 * provider code. IXRORIO is the type HSPCore.requestMappingToAccount uses when none is given.
 */
package com.ixrorio.hsp;

/**
 * The kinds of account a guest can be mapped to, each with its mapping view and page.
 */
public enum HSPMappingType {
	IXRORIO("auth.mapping", "ixrorio"),
	TOAST("auth.mapping.email", "email");

	private final String mUiUriName;
	private final String mProvider;

	HSPMappingType(String uiUriName, String provider) {
		mUiUriName = uiUriName;
		mProvider = provider;
	}

	public String getUiUriName() {
		return mUiUriName;
	}

	public String getProvider() {
		return mProvider;
	}
}
