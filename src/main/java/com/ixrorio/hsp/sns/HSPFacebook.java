/*
 * Links the member's Facebook account through the Facebook SDK's single active session. Login
 * opens that session with email, friends and profile permissions, verifyAuthentication and
 * requestUserName query the Graph API with it, and logout closes it. Login and logout also ask the
 * HSP server to map or unmap the account through HSPData's login.map and login.unmap requests.
 * Every outcome reaches the caller through the matching callback interface, never as a return
 * value. A missing session or user is reported as CODE_NOT_AUTHENTICATED.
 */
package com.ixrorio.hsp.sns;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.ixrorio.hsp.HSPData;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.ui.ResourceUtil;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The member's Facebook account, through the Facebook SDK's active session.
 */
public final class HSPFacebook {
	private static final String TAG = "HSPFacebook";
	/** Facebook gave no user, or the member did not sign in. */
	public static final int CODE_NOT_AUTHENTICATED = 16389;

	public interface HSPFacebookVerifyAuthenticationCB {
		void onAuthenticationVerify(Map<String, Object> data, HSPResult result);
	}

	public interface HSPFacebookRequestUserNameCB {
		void onUserNameReceive(String name, HSPResult result);
	}

	public interface HSPFacebookLoginCB {
		void onLogin(HSPResult result);
	}

	public interface HSPFacebookLogoutCB {
		void onLogout(HSPResult result);
	}

	/** The member's own Facebook data (id, name) when the active session is open. */
	public static void verifyAuthentication(final HSPFacebookVerifyAuthenticationCB callback) {
		Session session = Session.getActiveSession();
		// No request is sent without an open session, and in that case the callback is called at
		// once on the caller's thread.
		if (session == null || !session.isOpened()) {
			callback.onAuthenticationVerify(null, HSPResult.getResult(TAG, CODE_NOT_AUTHENTICATED));
			return;
		}
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user, Response response) {
				if (user == null) {
					callback.onAuthenticationVerify(null, HSPResult.getResult(TAG, CODE_NOT_AUTHENTICATED));
					return;
				}
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("id", user.getId());
				data.put("name", user.getName());
				callback.onAuthenticationVerify(data, HSPResult.getSuccessResult(TAG));
			}
		});
	}

	public static void requestUserName(String facebookId, final HSPFacebookRequestUserNameCB callback) {
		// The active session is used as it is, without checking that it is open. Whenever the
		// response carries no graph object, the caller gets a null name with
		// CODE_NOT_AUTHENTICATED.
		Request.executeGraphPathRequestAsync(Session.getActiveSession(), facebookId, new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject user = response.getGraphObject();
				if (user == null) {
					callback.onUserNameReceive(null, HSPResult.getResult(TAG, CODE_NOT_AUTHENTICATED));
				} else {
					callback.onUserNameReceive((String) user.getProperty("name"), HSPResult.getSuccessResult(TAG));
				}
			}
		});
	}

	/**
	 * Opens a Facebook session; with mapToMember the account is then mapped to the logged-in member
	 * at the HSP server.
	 */
	public static void login(final boolean mapToMember, final HSPFacebookLoginCB callback) {
		// The app id is set before the session opens, so the session is opened for the facebook
		// identity provider's id.
		Settings.setApplicationId(LncInfoManager.getIdpInfo("facebook").getId());
		Session.openActiveSession(ResourceUtil.getActivity(), true, Arrays.asList("email", "user_friends", "public_profile"),
				new Session.StatusCallback() {
					// Only the closed and opened states answer the callback; in any other state
					// this call passes without calling the caller.
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isClosed()) {
							callback.onLogin(HSPResult.getResult(TAG, CODE_NOT_AUTHENTICATED));
						} else if (session.isOpened() && !mapToMember) {
							callback.onLogin(HSPResult.getSuccessResult(TAG));
						} else if (session.isOpened()) {
							// The session's access token goes to the server as oauthToken. The
							// server's result, success or failure, is handed on unchanged, and the
							// answer body is ignored.
							HSPData.request("login.map", HSPData.params("provider", "facebook", "oauthToken", session.getAccessToken()), HSPData.ANSWER,
									new HSPData.Done<JSONObject>() {
										public void done(JSONObject answer, HSPResult result) {
											callback.onLogin(result);
										}
									});
						}
					}
				});
	}

	/** Closes the session, forgets its token and unmaps the account from the logged-in member. */
	public static void logout(final HSPFacebookLogoutCB callback) {
		// Closing is skipped when there is no session, but the unmap request is sent in both
		// cases.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		HSPData.request("login.unmap", HSPData.params("provider", "facebook"), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				callback.onLogout(result);
			}
		});
	}
}
