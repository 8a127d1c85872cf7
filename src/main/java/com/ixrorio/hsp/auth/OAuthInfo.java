/*
 * Immutable. HSPLoginService replaces it on every successful login and resets it to a null id when
 * the login is cleared.
 */
package com.ixrorio.hsp.auth;

/**
 * The identity provider's user id that the logged-in member logged in with; a guest has none.
 */
public final class OAuthInfo {
	private final String mUserId;

	public OAuthInfo(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}
