/*
 * An abstract base plus a static registry. One LoginService is held in a static field and returned
 * to callers such as HSPSilosService.logout. A shared flag records whether a login request is
 * waiting. The flag is static but read through an instance method, so every instance reports the
 * same value; HSPLoginService sets and clears it.
 */
package com.ixrorio.hsp.auth.login;

import android.app.Activity;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.core.HSPResHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The login service the SDK logs members in through; a service sets itself with
 * {@link #setLoginService} when it is initialized.
 */
public abstract class LoginService {

	public enum HSPAuthType {
		LOGIN, MAPPING
	}

	/** A member's data at an identity provider (user_id, nickname, profile_image_url). */
	public static class IdpData {
		private int mResultCode;
		private final Map<String, String> mIdpDataMap = new HashMap<String, String>();

		public void setResultCode(int resultCode) {
			mResultCode = resultCode;
		}

		/**
		 * Both accessors share the instance lock. The getter returns a copy, so later puts do not
		 * change a map already handed out.
		 */
		public synchronized void putIdpDataMap(String key, String value) {
			mIdpDataMap.put(key, value);
		}

		public synchronized Map<String, String> getIdpDataMap() {
			return new HashMap<String, String>(mIdpDataMap);
		}
	}

	private static LoginService sLoginService;
	/**
	 * Written by HSPLoginService on the requesting thread and on the transport's thread, hence
	 * volatile.
	 */
	private static volatile boolean sLoginProcessing = false;

	public static void setLoginService(LoginService loginService) {
		sLoginService = loginService;
	}

	public static LoginService getLoginService() {
		return sLoginService;
	}

	/** True while a login request (not a mapping) is waiting for the server. */
	public boolean isLoginProcessing() {
		return sLoginProcessing;
	}

	static void setLoginProcessing(boolean processing) {
		sLoginProcessing = processing;
	}

	/** Logs in again the way the member last logged in; manualLogin asks for no automatic login. */
	public abstract HSPResult login(Activity activity, boolean manualLogin);

	/** Logs in with the saved token of the given provider. */
	public abstract HSPResult login(Activity activity, String oAuthProvider);

	public abstract String getUserId();

	public abstract void appLogin(Activity activity, HSPAuthType loginType, HSPResHandler handler);

	public abstract HSPResult logout();

	public abstract IdpData getIdpData(String oAuthProvider, OAuthData oAuthData);
}
