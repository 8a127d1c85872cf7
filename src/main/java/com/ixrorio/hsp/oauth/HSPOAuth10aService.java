/*
 * Wraps one signpost consumer and provider per identity provider, with every provider address
 * passed through AuthPageUrlUtil.getProviderUrl. Calls must come in order: retrieveRequestToken
 * leaves the request token in the consumer, then retrieveAccessToken uses it with the verifier and
 * replaces it with the access pair, which is copied into the fields; the setters restore a saved
 * pair instead. useProviderResources signs with a fresh consumer built from the same key and sends
 * through HSPTransport.execute.
 */
package com.ixrorio.hsp.oauth;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.core.HSPHttpResHandler;
import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.util.Log;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.apache.http.client.methods.HttpRequestBase;

import java.net.URI;

/**
 * An OAuth 1.0a identity provider (e.g. Twitter), signed by the signpost library: it gets a
 * request token and the authorize page's address, trades the verifier for the member's access
 * token, and signs requests for the provider's resources with it.
 */
public final class HSPOAuth10aService {
	private static final String TAG = "HSPOAuth10aService";
	private final String mName;
	private final String mCallbackUrl;
	/**
	 * Holds the request token between the two retrieve calls, so the same instance must serve
	 * both.
	 */
	private final CommonsHttpOAuthConsumer mConsumer;
	private final CommonsHttpOAuthProvider mProvider;
	private String mAccessToken;
	private String mAccessSecret;

	public HSPOAuth10aService(String name, String consumerKey, String consumerSecret, String callbackUrl,
			String requestTokenUrl, String authorizeUrl, String accessTokenUrl) {
		mName = name;
		mCallbackUrl = callbackUrl;
		mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		// signpost's provider takes the request token, access token and authorize addresses in
		// that order, which differs from this constructor's parameter order.
		mProvider = new CommonsHttpOAuthProvider(AuthPageUrlUtil.getProviderUrl(requestTokenUrl),
				AuthPageUrlUtil.getProviderUrl(accessTokenUrl), AuthPageUrlUtil.getProviderUrl(authorizeUrl));
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public void setAccessSecret(String accessSecret) {
		mAccessSecret = accessSecret;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getAccessSecret() {
		return mAccessSecret;
	}

	public String getCallbackUrl() {
		return mCallbackUrl;
	}

	/** Gets a request token and gives the authorize page's address (waits for the provider). */
	public String retrieveRequestToken() throws OAuthException {
		// Blocks on the network, so it must run off the UI thread; the returned authorize address
		// carries the request token.
		return mProvider.retrieveRequestToken(mConsumer, mCallbackUrl);
	}

	/** Trades the authorize page's verifier for the member's access token and secret. */
	public void retrieveAccessToken(String verifier) throws OAuthException {
		mProvider.retrieveAccessToken(mConsumer, verifier);
		// signpost leaves the access pair in the consumer; it is copied out so
		// useProviderResources and the getters see it.
		mAccessToken = mConsumer.getToken();
		mAccessSecret = mConsumer.getTokenSecret();
	}

	/**
	 * Sends a request for the provider's resources, signed with the member's access token when
	 * withAccessToken is true (with the consumer key alone otherwise), and gives the answer to the
	 * handler.
	 */
	public void useProviderResources(boolean withAccessToken, HttpRequestBase request, final HSPHttpResHandler handler) {
		try {
			// The address is rewritten before signing because the signature covers it.
			request.setURI(new URI(AuthPageUrlUtil.getProviderUrl(request.getURI().toString())));
			// A new consumer per request keeps mConsumer's token unchanged and stops concurrent
			// signings from sharing one.
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumer.getConsumerKey(), mConsumer.getConsumerSecret());
			if (withAccessToken) {
				// With withAccessToken false the request is signed with the consumer key and
				// secret only.
				consumer.setTokenWithSecret(mAccessToken, mAccessSecret);
			}
			consumer.sign(request);
		} catch (Exception e) {
			Log.w(TAG, mName + " request not signed: " + e);
			// A signing failure uses TAG as the result domain and HTTP code 0, and goes through
			// the same deliver as execute, so a UI handler still gets it on the UI thread; nothing
			// is sent.
			HSPTransport.deliver(handler, HSPResult.getResult(TAG, HSPTransport.CODE_NETWORK_ERROR, e.toString()), 0, null);
			return;
		}
		HSPTransport.execute(request, handler);
	}
}
