/*
 * Runs the three OAuth 1.0a steps through HSPOAuth10aService. onCreate fetches a request token on
 * a background thread and loads the authorize page. onPageFinished watches for the callback
 * address and exchanges the verifier for an access token on another background thread. login()
 * then hands the tokens on. Network steps stay off the UI thread, while dialogs and view changes
 * are posted back to it. The service object holds the token state between steps, so the steps must
 * run in this order.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.oauth.HSPOAuth10aService;
import com.ixrorio.hsp.sns.HSPTwitter;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.ui.view.HSPWebView;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SimpleJsonParser;

import java.util.Map;

/**
 * The OAuth 1.0a login of the provider in the "oAuthProviderName" parameter (e.g. twitter): it
 * shows the provider's authorize page, and when the page comes back to the callback address it
 * takes the member's access token and logs in with it (or maps the guest to it while a guest
 * mapping is under way). The provider's endpoints come from its LNC info's reserved JSON. With
 * "snsLink" true it only authorizes the member's Twitter account for HSPTwitter.
 */
public class HSPOAuthLoginWebView extends HSPWebView {
	private static final String TAG = "HSPOAuthLoginWebView";
	private final String mProvider;
	private final LncIdpInfo mIdpInfo;
	private final HSPOAuth10aService mService;
	private final boolean mSnsLink;

	public HSPOAuthLoginWebView(HSPUiUri uri) {
		super(uri);
		// The provider name also selects the LNC entry whose id, secret and reserved JSON
		// configure the service.
		mProvider = uri.getParameter("oAuthProviderName");
		mSnsLink = "true".equals(uri.getParameter("snsLink"));
		mIdpInfo = LncInfoManager.getIdpInfo(mProvider);
		// The reserved JSON supplies the callback and the three endpoint addresses; a key absent
		// from the map reaches the service as null.
		Map<String, Object> reserved = SimpleJsonParser.json2Map(mIdpInfo.getReserved());
		mService = new HSPOAuth10aService(mProvider, mIdpInfo.getId(), mIdpInfo.getSecret(),
				(String) reserved.get("redirectionUrl"), (String) reserved.get("requestTokenUrl"),
				(String) reserved.get("authorizeUrl"), (String) reserved.get("accessTokenUrl"));
	}

	@Override
	protected void onCreate() {
		// The dialog is closed either when the authorize page is loaded or in fail().
		DialogManager.showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					final String authorizeUrl = mService.retrieveRequestToken();
					UiThreadUtil.runOnUiThread(new Runnable() {
						public void run() {
							DialogManager.closeProgressDialog();
							mWebView.loadUrl(authorizeUrl);
						}
					});
				} catch (Exception e) {
					fail(e);
				}
			}
		}).start();
	}

	@Override
	protected void onPageFinished(WebView view, String url) {
		String callbackUrl = mService.getCallbackUrl();
		// Any other page, such as the provider's own sign-in pages, loads normally; only an
		// address that starts with the callback address continues the flow.
		if (callbackUrl == null || !url.startsWith(callbackUrl)) {
			return;
		}
		// The verifier is read on the UI thread before the background step starts; a missing
		// parameter gives null.
		final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		DialogManager.showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					mService.retrieveAccessToken(verifier);
				} catch (Exception e) {
					fail(e);
					// Returning here keeps login() from running without an access token.
					return;
				}
				login();
			}
		}).start();
	}

	@Override
	protected void onClose() {
		// In link mode, closing reports null tokens to HSPTwitter. login() makes the same call
		// with the real tokens.
		if (mSnsLink) {
			HSPTwitter.onAuthorized(null, null);
		}
	}

	private void login() {
		if (mSnsLink) {
			UiThreadUtil.runOnUiThread(new Runnable() {
				public void run() {
					DialogManager.closeProgressDialog();
					// The tokens go to HSPTwitter instead of the HSP server, so no member login
					// happens in link mode.
					HSPTwitter.onAuthorized(mService.getAccessToken(), mService.getAccessSecret());
					closeView();
				}
			});
			return;
		}
		// The provider's consumer key and secret from the LNC info are paired with the new access
		// token pair; expiration 0 marks the expiry as unknown.
		OAuthData oAuthData = OAuthData.createGlobalGameGSquareOAuthData(mIdpInfo.getId(), mIdpInfo.getSecret(),
				mService.getAccessToken(), mService.getAccessSecret(), 0, null);
		SharedPreferences pref = ResourceUtil.getContext().getSharedPreferences(HSPLoginService.PREF_NAME, Context.MODE_PRIVATE);
		HSPResHandler handler = new HSPResHandler() {
			// Runs on the UI thread through HSPLoginService's wrapper. Success marks a welcome
			// login and closes every view; failure shows the result and leaves this view open.
			public void onReceive(Object context, HSPResult result, byte[] data) {
				DialogManager.closeProgressDialog();
				Log.d(TAG, mProvider + " login result: " + result);
				if (result.isSuccess()) {
					HSPLoginService.setWelcomeLogin(true);
					closeAllView();
				} else {
					HSPResultUtil.showErrorAlertDialog(result);
				}
			}
		};
		// guestMapping counts only when it is the text "true". While it is set, the tokens are
		// mapped to the logged-in guest instead of logging in, and a successful mapping removes
		// the flag.
		if ("true".equals(pref.getString("guestMapping", null))) {
			HSPLoginService.mapByOAuth(mProvider, oAuthData, handler);
		} else {
			HSPLoginService.loginByOAuth(mProvider, oAuthData, handler);
		}
	}

	private void fail(final Exception e) {
		Log.w(TAG, mProvider + " OAuth failed: " + e);
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				DialogManager.closeProgressDialog();
				// The error result uses this class's tag as its domain and -1 as its code, with
				// the exception text as its message.
				HSPResultUtil.showErrorAlertDialog(HSPResult.getResult(TAG, -1, e.toString()));
			}
		});
	}
}
