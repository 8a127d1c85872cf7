/*
 * Shows Naver's OAuth authorization page in a web view, built from the Naver IdP info with a fixed
 * redirect URL and a random state. When the redirect's result page for this state finishes
 * loading, `onPageFinished` hands its `result` element to the JavaScript interface registered as
 * `naver`. Its `getOAuthToken` parses the JSON, keeps the access token and member id, and starts
 * `loginByOAuth`. On success the member id is saved and all views close; on failure the code
 * either closes everything or shows an alert that closes this view.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.HSPWebView;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class NaverLoginWebView extends HSPWebView {
    private static final String TAG = "NaverLoginWebView";
    /**
     * The channel id, secret and client id are read once from the Naver IdP info in the
     * constructor.
     */
    private final String mChannelId;
    private final String mChannelSecret;
    private final String mChannelClientId;
    private final String mLoginUrl;
    /** Sent with the authorization request; only the callback that brings it back is read. */
    private final String mState = UUID.randomUUID().toString();
    /**
     * Set by `getOAuthToken` before `loginByOAuth` runs; `mIxrorioVirtualId` is what gets saved as
     * the Naver virtual id on success.
     */
    private String mNaverAccessToken;
    private String mIxrorioVirtualId;

    public NaverLoginWebView(final HSPUiUri uri) {
        super(uri);
        LncIdpInfo naverIdpInfo = LncInfoManager.getIdpInfo("naver");
        mChannelId = naverIdpInfo.getId();
        mChannelSecret = naverIdpInfo.getSecret();
        mChannelClientId = naverIdpInfo.getClientId();
        Log.i(TAG, "NAVER : ChannelID = " + mChannelId + " ClientId = " + mChannelClientId);
        
        mLoginUrl = "https://nid.naver.com/oauth2.0/authorize";

        // A missing channel ID fails construction before the JavaScript interface is added, so no
        // login page is ever loaded.
        if (mChannelId == null) {
            throw new IllegalArgumentException("Channel ID is null. Plz Set Channel ID on HSA");
        }
        mWebView.addJavascriptInterface(new GetJsonJavaScriptInterface(), "naver");
    }

    @Override
    protected void onBackButtonPressed() {
        // Back closes only this view, abandoning the login without a result.
        closeView();
    }

    @Override
    protected String getWebUrl() {
        return getAuthUrl();
    }

    private String getAuthUrl() {
        String callbackURL = "https://eos.game-portal.example/api/psCheckNaver.nhn";
        // The redirect URL is URL-encoded. The state is appended as is, since a UUID string holds
        // only hex digits and hyphens.
        return mLoginUrl + "?inapp_view=true&client_id=" + mChannelId + "&response_type=code&redirect_uri="
                + StringUtil.getUrlEncodedString(callbackURL) + "&state=" + mState;
    }

    @Override
    protected void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        // On the callback result page of this login's state, pass the result element to the JavaScript interface
        if ("PS_CHECK_NAVER".equals(view.getTitle()) && mState.equals(Uri.parse(url).getQueryParameter("state"))) {
            Log.d(TAG, "onPageFinished : " + url);
            view.loadUrl("javascript:window.naver.getOAuthToken(document.getElementById('result').innerHTML);");
        }
    }

    
    @Override
    protected void onPause() 
    {
    	super.onPause();

		// Closes any alert still open, such as the error dialog from `loginByOAuth`, when the view
		// pauses.
		DialogManager.closeAlertDialog();
	}

	private void loginByOAuth(OAuthData oAuth) {
        HSPLoginService.loginByOAuth("naver", oAuth, new HSPResHandler() {
			@Override
			public void onReceive(Object ctx, HSPResult result, byte[] recData) {
				Log.d(TAG, "loginByOAuth result : " + result);
				Log.d(TAG, "HSPLoginService.getExtraData : " + HSPSilosService.getExtraData());
				if (result.isSuccess()) {
                    PreferenceUtil.savePreference("ixrorio.naver.virtualid", mIxrorioVirtualId);
                    HSPLoginService.setWelcomeLogin(true);
					closeAllView();
				} else {
					Log.e(TAG, result.toString());
					// These two result codes close every view with no alert. Any other failure
					// shows the error, and the dialog's button closes only this view.
					if (result.getCode() == -2130706321
							|| result.getCode() == 1310831) {
                        closeAllView();
					} else {
						HSPResultUtil.showErrorAlertDialog(result, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								closeView();
							}
						});
					}
				}
			}
		});
	}

	public class GetJsonJavaScriptInterface {
		@JavascriptInterface
		public void getOAuthToken(final String jsonResult) {
			Log.d(TAG, "getOAuthToken called");
			try {
				JSONObject loginRes = new JSONObject(jsonResult);
				final String result = loginRes.getString("result");
				// Any result other than success (compared case-insensitively) is ignored.
				// Malformed JSON or a missing key lands in the catch instead. Either way the view
				// stays open and no login starts.
				if (result.equalsIgnoreCase("success")) {
					mNaverAccessToken = loginRes.getString("accessToken");
					mIxrorioVirtualId = loginRes.getString("memberId");
					Log.d(TAG, "NAVER result : " + result + ", memberId : " + mIxrorioVirtualId);
					// The Naver access token is passed along with the channel id and secret; the
					// remaining arguments are null or 0.
					OAuthData oAuthData = OAuthData.createGlobalGameGSquareOAuthData(mChannelId, mChannelSecret, mNaverAccessToken, null, 0, null);

					loginByOAuth(oAuthData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
