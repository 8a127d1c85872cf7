/*
 * Links the member's Twitter account and reads Twitter's REST API with OAuth 1.0a. login registers
 * and launches the authorize web view, and keeps the callback and the mapping choice in static
 * fields until that view calls onAuthorized. The tokens are then written to the login preferences,
 * after a successful login.map when mapping was asked for. Every API method goes through get,
 * which signs a GET with the kept tokens and hands the raw JSON text and the result to a small
 * Answer that parses them for the caller. Only one login can be pending at a time.
 */
package com.ixrorio.hsp.sns;

import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPData;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.HSPOAuthLoginWebView;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.core.HSPUiHttpResHandler;
import com.ixrorio.hsp.oauth.HSPOAuth10aService;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SimpleJsonParser;
import com.ixrorio.hsp.util.StringUtil;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The member's Twitter account: it is authorized on Twitter's page (OAuth 1.0a, its tokens kept on
 * this device, or those of a Twitter login), and Twitter's REST API is called with it.
 */
public final class HSPTwitter {
	private static final String TAG = "HSPTwitter";
	/**
	 * Paths given to get are appended to this base; callers URL-encode any query values
	 * themselves.
	 */
	private static final String API = "https://api.twitter.com/1.1/";
	/**
	 * The authorize view is registered with HSPUiFactory under this name the first time login
	 * runs.
	 */
	private static final String LOGIN_URI = "sns.twitter.login";
	/** The member closed Twitter's page without authorizing. */
	public static final int CODE_CANCELED = 16389;

	public interface HSPTwitterVerifyAuthenticationCB {
		void onAuthenticationVerify(Map<String, Object> data, HSPResult result);
	}

	public interface HSPTwitterRequestUserNameCB {
		void onUserNameReceive(String name, HSPResult result);
	}

	public interface HSPTwitterLoginCB {
		void onLogin(HSPResult result);
	}

	public interface HSPTwitterLogoutCB {
		void onLogout(HSPResult result);
	}

	public interface HSPTwitterRequestFriendListCB {
		void onFriendListReceive(List<Long> friendIds, HSPResult result);
	}

	public interface HSPTwitterRequestFriendInfosCB {
		void onFriendInfosReceive(List<Long> idArray, List<String> nameArray, List<String> imageUrlArray, HSPResult result);
	}

	/**
	 * Holds the callback of the login in progress. A second login replaces it, so the first caller
	 * is never answered, and onAuthorized clears it.
	 */
	private static HSPTwitterLoginCB sPendingLogin;
	/**
	 * Read by onAuthorized to decide whether the new tokens need a login.map before they are kept.
	 */
	private static boolean sPendingMapping;

	/** The member's own Twitter data (id, screen_name, ...) when the kept tokens are still good. */
	public static void verifyAuthentication(final HSPTwitterVerifyAuthenticationCB callback) {
		get("account/verify_credentials.json", new Answer() {
			void onAnswer(String json, HSPResult result) {
				// The JSON is parsed only on success; on failure the caller gets null data with
				// the error result.
				callback.onAuthenticationVerify(result.isSuccess() ? SimpleJsonParser.json2Map(json) : null, result);
			}
		});
	}

	public static void requestUserName(String twitterId, final HSPTwitterRequestUserNameCB callback) {
		get("users/show.json?user_id=" + StringUtil.getUrlEncodedString(twitterId), new Answer() {
			void onAnswer(String json, HSPResult result) {
				// The user's screen_name, not the display name, is returned as the name.
				callback.onUserNameReceive(result.isSuccess() ? (String) SimpleJsonParser.json2Map(json).get("screen_name") : null, result);
			}
		});
	}

	/** The ids of the accounts the Twitter user follows. */
	public static void requestFriendList(String twitterId, final HSPTwitterRequestFriendListCB callback) {
		get("friends/ids.json?user_id=" + StringUtil.getUrlEncodedString(twitterId), new Answer() {
			void onAnswer(String json, HSPResult result) {
				List<Long> ids = null;
				if (result.isSuccess()) {
					ids = new ArrayList<Long>();
					// Twitter answers with an object whose ids array holds numbers; each one is
					// widened to long, whatever numeric type the parser produced.
					for (Object id : (List<?>) SimpleJsonParser.json2Map(json).get("ids")) {
						ids.add(((Number) id).longValue());
					}
				}
				callback.onFriendListReceive(ids, result);
			}
		});
	}

	/** The accounts' ids, screen names and images, in the order Twitter gives them. */
	public static void requestFriendInfos(List<Long> friendIds, final HSPTwitterRequestFriendInfosCB callback) {
		StringBuilder ids = new StringBuilder();
		for (Long id : friendIds) {
			// Joins the ids with commas and none before the first, so [12, 34] gives 12,34. An
			// empty list gives an empty user_id.
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		get("users/lookup.json?user_id=" + StringUtil.getUrlEncodedString(ids.toString()), new Answer() {
			void onAnswer(String json, HSPResult result) {
				List<Long> idArray = new ArrayList<Long>();
				List<String> nameArray = new ArrayList<String>();
				List<String> imageUrlArray = new ArrayList<String>();
				try {
					// A failed request is treated as an empty array, so the three lists come back
					// empty but non-null along with the failure result.
					JSONArray users = result.isSuccess() ? new JSONArray(json) : new JSONArray();
					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						idArray.add(user.getLong("id"));
						// The lists stay index-aligned: a user without screen_name or an image
						// still adds null to keep its slot.
						nameArray.add(user.optString("screen_name", null));
						imageUrlArray.add(user.optString("profile_image_url", null));
					}
				} catch (org.json.JSONException e) {
					// A malformed body turns even a successful result into a network error
					// carrying the parse message. The lists keep the users read before the
					// failure.
					result = HSPResult.getResult(TAG, HSPTransport.CODE_NETWORK_ERROR, e.toString());
				}
				callback.onFriendInfosReceive(idArray, nameArray, imageUrlArray, result);
			}
		});
	}

	/**
	 * Opens Twitter's authorize page; the member's tokens are kept when it authorizes, and with
	 * mapToMember the Twitter account is mapped to the logged-in member at the HSP server (the
	 * tokens are kept only once the server has mapped it).
	 */
	public static void login(boolean mapToMember, HSPTwitterLoginCB callback) {
		// Stored before launching, because the answer arrives later through onAuthorized from the
		// view, not as a return value.
		sPendingLogin = callback;
		sPendingMapping = mapToMember;
		// Registered on first use only. The defaults hide the navigation bar and name twitter as
		// the provider to authorize.
		if (!HSPUiFactory.isRegistered(LOGIN_URI)) {
			HSPUiFactory.registerUiUri(LOGIN_URI, HSPOAuthLoginWebView.class.getName(), "_gnbShow=false&oAuthProviderName=twitter&snsLink=true");
		}
		HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri(LOGIN_URI));
	}

	/** Called by the authorize view with the member's tokens, or with none when it closed without them. */
	public static void onAuthorized(String accessToken, String accessSecret) {
		// The pending callback is taken and cleared first, so a second onAuthorized for the same
		// login does nothing.
		final HSPTwitterLoginCB callback = sPendingLogin;
		sPendingLogin = null;
		if (callback == null) {
			return;
		}
		// A null token means the view closed without authorizing; the secret is not checked.
		if (accessToken == null) {
			callback.onLogin(HSPResult.getResult(TAG, CODE_CANCELED));
			return;
		}
		// Both tokens are staged in an editor but written only by commit, so a failed mapping
		// leaves the tokens kept before untouched.
		final SharedPreferences.Editor tokens = HSPLoginService.getPreferences().edit().putString("twitter.accesstoken", accessToken).putString("twitter.accesssecret", accessSecret);
		if (!sPendingMapping) {
			tokens.commit();
			callback.onLogin(HSPResult.getSuccessResult(TAG));
			return;
		}
		// Only the access token is sent to the server, not the secret.
		HSPData.request("login.map", HSPData.params("provider", "twitter", "oauthToken", accessToken), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				if (result.isSuccess()) {
					tokens.commit();
				}
				callback.onLogin(result);
			}
		});
	}

	/** Forgets the kept tokens and unmaps the Twitter account from the logged-in member. */
	public static void logout(final HSPTwitterLogoutCB callback) {
		// The tokens are removed before the server answers. Afterwards get falls back to the
		// Twitter-login tokens, if any, even when the unmap fails.
		HSPLoginService.getPreferences().edit().remove("twitter.accesstoken").remove("twitter.accesssecret").commit();
		HSPData.request("login.unmap", HSPData.params("provider", "twitter"), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				callback.onLogout(result);
			}
		});
	}

	/**
	 * Receives the response body as a String together with the request's result.
	 */
	private abstract static class Answer {
		abstract void onAnswer(String json, HSPResult result);
	}

	/** Calls Twitter's REST API with the kept tokens (those of a Twitter login when none were kept). */
	private static void get(String path, final Answer answer) {
		SharedPreferences pref = HSPLoginService.getPreferences();
		String token = pref.getString("twitter.accesstoken", null);
		String secret = pref.getString("twitter.accesssecret", null);
		// The Twitter-login tokens are used only when no linked token is kept and the member
		// logged in with twitter. Otherwise the values read above are used as they stand, null
		// included.
		if (token == null && "twitter".equals(pref.getString("logintype", null))) {
			token = pref.getString("login.accesstoken", null);
			secret = pref.getString("login.accesssecret", null);
		}
		LncIdpInfo idpInfo = LncInfoManager.getIdpInfo("twitter");
		// A new service is built for every call from the twitter identity provider's id and
		// secret.
		HSPOAuth10aService service = new HSPOAuth10aService("twitter", idpInfo.getId(), idpInfo.getSecret(), null, null, null, null);
		service.setAccessToken(token);
		service.setAccessSecret(secret);
		// Every call is a GET against API plus path.
		service.useProviderResources(true, new HttpGet(API + path), new HSPUiHttpResHandler() {
			public void onReceive(Object context, HSPResult result, int httpCode, Object data) {
				Log.d(TAG, path + ": " + result);
				answer.onAnswer((String) data, result);
			}
		});
	}
}
