/*
 * Synchronous front of HSPLoginService. silosLogin reads the kept login type from the shared
 * preferences and chooses a device login, a token login or a failure. waitForLogin blocks the
 * calling thread on a MutexLock until login()'s handler stores the result. logout and
 * requestMappingToAccount answer their callbacks on the UI thread instead. The keys read here are
 * the ones HSPLoginService writes on success and removes in clearLogin.
 */
package com.ixrorio.hsp.auth.login;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMappingType;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.OAuthInfo;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.MutexLock;

/**
 * The login calls a game makes through the login service: they log in the way the member last
 * logged in, and wait for the server's answer (call them off the UI thread).
 */
public final class HSPSilosService {
	/** No login is kept on this device: the member has to log in on the welcome view. */
	public static final int CODE_NO_SAVED_LOGIN = -1001;
	/** The mapping page of the type is not registered in this region. */
	public static final int CODE_NO_MAPPING_PAGE = -1002;

	/**
	 * Logs in again the way the member last logged in (as the device's guest or by a provider's
	 * kept tokens). With nothing kept it fails with {@link #CODE_NO_SAVED_LOGIN}, and with
	 * manualLogin it then launches the welcome view for the member to log in.
	 */
	public static HSPResult silosLogin(Activity activity, boolean manualLogin) {
		String loginType = HSPLoginService.getPreferences().getString("logintype", null);
		// A device login needs no tokens, so it goes straight to login.device. Any other non-null
		// type is taken as a provider name.
		if (HSPLoginService.LOGIN_TYPE_DEVICE.equals(loginType)) {
			return waitForLogin("login.device", loginType, null);
		}
		if (loginType != null) {
			return silosLoginAPI(activity, loginType);
		}
		if (manualLogin) {
			// The welcome view is launched but not waited for; this call still returns
			// CODE_NO_SAVED_LOGIN at once.
			HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("auth.welcome"));
		}
		return HSPResult.getResult(HSPLoginService.DOMAIN, CODE_NO_SAVED_LOGIN);
	}

	/** Logs in with the tokens kept from the member's last login with the provider. */
	public static HSPResult silosLoginAPI(Activity activity, String oAuthProvider) {
		SharedPreferences pref = HSPLoginService.getPreferences();
		String accessToken = pref.getString("login.accesstoken", null);
		// If the kept type is "device" or another provider, or no token is kept, this fails before
		// the LNC info or the server is contacted.
		if (!oAuthProvider.equals(pref.getString("logintype", null)) || accessToken == null) {
			return HSPResult.getResult(HSPLoginService.DOMAIN, CODE_NO_SAVED_LOGIN);
		}
		// This may wait for the LNC fetch when the info is not yet cached. An unknown provider
		// gives a null key and secret, which are still sent.
		LncIdpInfo idpInfo = LncInfoManager.getIdpInfo(oAuthProvider);
		OAuthData oAuthData = OAuthData.createGlobalGameGSquareOAuthData(idpInfo.getId(), idpInfo.getSecret(),
				accessToken, pref.getString("login.accesssecret", null), 0, null);
		return waitForLogin("login.oauth", oAuthProvider, oAuthData);
	}

	/** The provider and its user id the member logged in with; both null for a guest. */
	public static OAuthInfo getOAuthInfo() {
		return HSPLoginService.getOAuthInfo();
	}

	/** The extra data of the server's last login answer. */
	public static String getExtraData() {
		return HSPLoginService.getExtraData();
	}

	/** Logs the member out: the login service signs out and the kept login is forgotten. */
	public static void logout(final HSPCore.HSPLogoutCB callback) {
		// Requires a service set through LoginService.setLoginService.
		final HSPResult result = LoginService.getLoginService().logout();
		if (result.isSuccess()) {
			// The kept login is cleared only when the service's logout succeeded, but the callback
			// gets the service's result either way.
			HSPLoginService.clearLogin();
		}
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				callback.onLogout(result);
			}
		});
	}

	/**
	 * Opens the mapping page of the type, where the logged-in member links an account; where the
	 * page is not registered the callback gets {@link #CODE_NO_MAPPING_PAGE}.
	 */
	public static void requestMappingToAccount(HSPMappingType mappingType, final HSPCore.HSPRequestMappingToAccountCB callback) {
		final HSPUiUri uri = HSPUiFactory.getUiUri(mappingType.getUiUriName());
		if (uri != null) {
			// The view receives the server's mapping page for the type's provider as its weburl
			// parameter.
			uri.setParameter("weburl", AuthPageUrlUtil.getMappingPageUrl(mappingType.getProvider()));
			HSPUiLauncher.getInstance().launch(uri);
		}
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				// Success here means only that the page was launched, not that the member linked
				// an account.
				callback.onIdpIDMap(uri != null ? HSPResult.getSuccessResult(HSPLoginService.DOMAIN)
						: HSPResult.getResult(HSPLoginService.DOMAIN, CODE_NO_MAPPING_PAGE));
			}
		});
	}

	private static HSPResult waitForLogin(String command, String loginType, OAuthData oAuthData) {
		// login() is called without the onUiThread wrapper. The handler therefore stores the
		// result and unlocks from the transport's thread while this thread waits at lock(), and no
		// progress dialog is closed on this path.
		final MutexLock waitLock = MutexLock.createLock();
		final HSPResult[] answer = new HSPResult[1];
		HSPLoginService.login(command, loginType, oAuthData, new HSPResHandler() {
			public void onReceive(Object context, HSPResult result, byte[] data) {
				answer[0] = result;
				waitLock.unlock();
			}
		});
		waitLock.lock();
		// answer[0] is set before unlock, so it holds the result once lock returns.
		return answer[0];
	}
}
