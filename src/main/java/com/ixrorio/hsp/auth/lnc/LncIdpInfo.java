/*
 * Immutable. LncInfoManager builds it from the provider's entry and sets null for each key the
 * entry lacks. Callers always get an instance, even for an unknown provider, so they must check
 * each field for null.
 */
package com.ixrorio.hsp.auth.lnc;

/**
 * An identity provider's keys for this game, as the HSP server's LNC info gives them: the
 * consumer key (id), its secret, the client id and a reserved JSON text (e.g. redirectionUrl).
 * An unknown provider has none of them.
 */
public final class LncIdpInfo {
	private final String mId;
	private final String mSecret;
	private final String mClientId;
	private final String mReserved;

	public LncIdpInfo(String id, String secret, String clientId, String reserved) {
		mId = id;
		mSecret = secret;
		mClientId = clientId;
		mReserved = reserved;
	}

	public String getId() {
		return mId;
	}

	public String getSecret() {
		return mSecret;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getReserved() {
		return mReserved;
	}
}
