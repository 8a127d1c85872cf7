package com.ixrorio.hsp.auth;

/**
 * The identity provider and its user id that the logged-in member logged in with; a guest has
 * neither.
 */
public final class OAuthInfo {
	private final String mProvider;
	private final String mUserId;

	public OAuthInfo(String provider, String userId) {
		mProvider = provider;
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}
