/*
 * Every login path ends in login(). login() builds the request from a device key kept in the
 * shared preferences plus optional OAuth tokens and sends it through HSPTransport. On success it
 * updates HSPCore and the preferences before calling the handler. HSPSilosService calls login()
 * directly with its own handler so it can wait for the answer. State shared across calls lives in
 * static volatile fields and in the preference keys devicekey, logintype, login.accesstoken,
 * login.accesssecret and guestMapping.
 */
package com.ixrorio.hsp.auth.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.OAuthInfo;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Logs a member in at the HSP server: by this device (a guest), or by an identity provider's
 * OAuth tokens; or maps the logged-in guest to an identity provider's account. A successful login
 * sets the core's member number and id and keeps how the member logged in, so that
 * {@link HSPSilosService#silosLogin} can log in the same way at the next start. The handlers of
 * these calls are answered on the UI thread, once the login views' progress dialog is closed.
 */
public final class HSPLoginService {
	private static final String TAG = "HSPLoginService";
	public static final String DOMAIN = "LOGINSERVICE";
	/** The preferences the login views share. */
	public static final String PREF_NAME = "hsp.ixrorio.jp.pref";
	public static final String LOGIN_TYPE_DEVICE = "device";

	private static volatile boolean sWelcomeLogin = false;
	/**
	 * Starts with a null user id so getOAuthInfo never returns null. It is replaced on every
	 * successful login and reset by clearLogin.
	 */
	private static volatile OAuthInfo sOAuthInfo = new OAuthInfo(null);
	/**
	 * Null until a login succeeds. clearLogin does not reset it, so it keeps the last login's
	 * value.
	 */
	private static volatile String sExtraData;

	/** Whether the member logged in from a login view (welcome, Facebook, Naver). */
	public static void setWelcomeLogin(boolean welcomeLogin) {
		sWelcomeLogin = welcomeLogin;
	}

	public static boolean isWelcomeLogin() {
		return sWelcomeLogin;
	}

	/** Logs in as the member of this device, whom the server makes on the first login. */
	public static void deviceLogin(HSPResHandler handler) {
		login("login.device", LOGIN_TYPE_DEVICE, null, onUiThread(handler));
	}

	/** Logs in again as the guest of this device, e.g. after the server changed its member. */
	public static void guestLogin(HSPResHandler handler) {
		// Sends exactly the same login.device request as deviceLogin.
		deviceLogin(handler);
	}

	public static void loginByOAuth(String provider, OAuthData oAuthData, HSPResHandler handler) {
		login("login.oauth", provider, oAuthData, onUiThread(handler));
	}

	/** Maps the logged-in member to the provider's account, which it logs in with from then on. */
	public static void mapByOAuth(String provider, OAuthData oAuthData, HSPResHandler handler) {
		login("login.map", provider, oAuthData, onUiThread(handler));
	}

	static OAuthInfo getOAuthInfo() {
		return sOAuthInfo;
	}

	static String getExtraData() {
		return sExtraData;
	}

	public static SharedPreferences getPreferences() {
		return ResourceUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** Forgets the logged-in member, how it logged in and a guest mapping under way. */
	static void clearLogin() {
		// commit() writes synchronously, so a following silosLogin finds no login type and fails
		// with CODE_NO_SAVED_LOGIN. The device key is not removed, so the next device login sends
		// the same key.
		getPreferences().edit().remove("logintype").remove("login.accesstoken").remove("login.accesssecret").remove("guestMapping").commit();
		sOAuthInfo = new OAuthInfo(null);
		HSPCore.getInstance().setMember(0, null);
	}

	/**
	 * Sends the login command; on success sets the member and keeps the login type and tokens.
	 * The handler is called on the transport's worker thread.
	 */
	static void login(final String command, final String loginType, final OAuthData oAuthData, final HSPResHandler handler) {
		final SharedPreferences pref = getPreferences();
		// The key is made once from a random UUID and kept. Every later login from this
		// installation sends the same key, even after clearLogin.
		String deviceKey = pref.getString("devicekey", null);
		if (deviceKey == null) {
			deviceKey = UUID.randomUUID().toString();
			pref.edit().putString("devicekey", deviceKey).commit();
		}
		JSONObject params = new JSONObject();
		try {
			// provider carries the login type: "device" for the guest, or the provider's name for
			// an OAuth login or mapping.
			params.put("deviceKey", deviceKey).put("provider", loginType);
			if (oAuthData != null) {
				// Only the consumer key, the token pair and the expiration are sent; the consumer
				// secret and reserved stay on the device.
				params.put("consumerKey", oAuthData.consumerKey).put("oauthToken", oAuthData.oauthToken)
						.put("oauthTokenSecret", oAuthData.oauthTokenSecret).put("expiration", oAuthData.expiration);
			}
		} catch (JSONException e) {
			// The unexpected JSONException is rethrown unchecked on the calling thread instead of
			// being passed to the handler as a failed result.
			throw new IllegalStateException(e);
		}
		Log.i(TAG, command + "(" + loginType + ")");
		// A mapping does not raise the processing flag, so isLoginProcessing stays false during
		// login.map. For the same reason the callback clears the flag only for logins.
		final boolean isLogin = !"login.map".equals(command);
		LoginService.setLoginProcessing(isLogin);
		HSPTransport.requestJson(command, params, false, new HSPTransport.HSPJsonCB() {
			public void onReceive(HSPResult result, JSONObject answer) {
				try {
					if (result.isSuccess()) {
						// getLong runs before setMember. If memberNo is missing, the catch below
						// turns this success into a network-error result before any state has
						// changed.
						HSPCore.getInstance().setMember(answer.getLong("memberNo"), answer.optString("memberId", null));
						sOAuthInfo = new OAuthInfo(answer.optString("userId", null));
						sExtraData = answer.optString("extraData", null);
						// The login type is kept for device logins too, which is how silosLogin
						// recognizes LOGIN_TYPE_DEVICE. Tokens are kept only when OAuth data was
						// sent.
						SharedPreferences.Editor editor = pref.edit().putString("logintype", loginType);
						if (oAuthData != null) {
							editor.putString("login.accesstoken", oAuthData.oauthToken).putString("login.accesssecret", oAuthData.oauthTokenSecret);
						}
						if ("login.map".equals(command)) {
							// A successful mapping ends the guest mapping, so the OAuth login view
							// logs in instead of mapping next time.
							editor.remove("guestMapping");
						}
						// All preference changes are written in one commit, after the core's
						// member has been set.
						editor.commit();
						// The transport's success result is replaced by a success in this class's
						// DOMAIN, so handlers see a single domain.
						result = HSPResult.getSuccessResult(DOMAIN);
					} else if (answer != null) {
						// the server's status, in the login's domain
						result = HSPResult.getResult(DOMAIN, result.getCode(), answer.optString("message", null));
					}
				} catch (JSONException e) {
					result = HSPResult.getResult(DOMAIN, HSPTransport.CODE_NETWORK_ERROR, e.toString());
				}
				Log.i(TAG, command + " result: " + result);
				if (isLogin) {
					LoginService.setLoginProcessing(false);
				}
				// The handler gets the raw answer as UTF-8 JSON bytes, or null when no answer
				// came. The context argument is always null.
				handler.onReceive(null, result, answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : null);
			}
		});
	}

	/**
	 * Wrapper used by the public calls. The transport's thread only posts a Runnable; on the UI
	 * thread the progress dialog is closed first and then the caller's handler runs.
	 */
	private static HSPResHandler onUiThread(final HSPResHandler handler) {
		return new HSPResHandler() {
			public void onReceive(final Object context, final HSPResult result, final byte[] data) {
				UiThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						DialogManager.closeProgressDialog();
						handler.onReceive(context, result, data);
					}
				});
			}
		};
	}
}
