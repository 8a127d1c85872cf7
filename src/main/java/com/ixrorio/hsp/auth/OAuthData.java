/*
 * A holder with public mutable fields, filled by the factory and read by HSPLoginService.login.
 * That method sends consumerKey, the token pair and expiration, but not consumerSecret or
 * reserved.
 */
package com.ixrorio.hsp.auth;

/**
 * The keys and tokens of one OAuth login, as the HSP server takes them.
 */
public final class OAuthData {
	public String consumerKey;
	public String consumerSecret;
	public String oauthToken;
	public String oauthTokenSecret;
	/** Expiry of the token in epoch milliseconds, 0 when unknown. */
	public long expiration;
	public String reserved;

	/**
	 * Copies each argument into a new instance without checks. The login code shown passes 0 as
	 * expiration and null as reserved.
	 */
	public static OAuthData createGlobalGameGSquareOAuthData(String consumerKey, String consumerSecret,
			String oauthToken, String oauthTokenSecret, long expiration, String reserved) {
		OAuthData data = new OAuthData();
		data.consumerKey = consumerKey;
		data.consumerSecret = consumerSecret;
		data.oauthToken = oauthToken;
		data.oauthTokenSecret = oauthTokenSecret;
		data.expiration = expiration;
		data.reserved = reserved;
		return data;
	}
}
