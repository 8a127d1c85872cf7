/*
 * Runs a Facebook sign-in through the Facebook SDK behind a translucent fullscreen view and hands
 * the resulting token to HSPLoginService. The constructor reads the guestMapping preference to
 * choose between a plain login and mapping a guest account, then calls facebookLogin. An active
 * session that is already open is used at once; otherwise a new session is opened and its callback
 * continues. Either way the token becomes an OAuthData for mapByOAuth or loginByOAuth, whose
 * replies close this view or all views. onActivityResult forwards results to the active session so
 * the SDK flow can finish.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.ixrorio.hsp.HSPCacheManager;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.auth.login.LoginService.HSPAuthType;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.Arrays;

/**
 * FacebookLoginView for Japan Region.
 */
public class FacebookLoginView extends ContentViewContainer {
    private static final String TAG = "FacebookLoginView";

    public FacebookLoginView(HSPUiUri hspUiUri) {
        super(hspUiUri);
        Log.d(TAG, "FacebookLoginView");

        // facebook login flag
        HSPAuthType hspAuthType = HSPAuthType.LOGIN;

        // guestMapping flag가 true인 경우 mapping 모드이다.
        SharedPreferences pref = ResourceUtil.getContext().getSharedPreferences(
                HSPLoginService.PREF_NAME, Context.MODE_PRIVATE);
        // Only the exact string "true" switches to mapping; a missing key or any other value keeps
        // LOGIN.
        String guestMapping = pref.getString("guestMapping", null);
        if ("true".equals(guestMapping))
            hspAuthType = HSPAuthType.MAPPING;

        HSPLoginService.setWelcomeLogin(false);

        // 풀스크린 처리
        Activity activity = HSPCore.getInstance().getGameActivity();
        // Fullscreen is set on the game activity's window, not only on this view.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setView(ResourceUtil.getLayout("hsp_ixrorio_facebook_translucent"));
        facebookLogin(hspAuthType);

    }

    private void facebookLogin(final HSPAuthType hspAuthType) {
        LncIdpInfo lncIdpInfo = LncInfoManager.getIdpInfo("facebook");
        // The IdP entry's id serves both as the OAuth consumer key and as the Facebook application
        // id below; getIdpInfo must return an entry for "facebook", because its result is used
        // without a null check.
        final String consumerKey = lncIdpInfo.getId();
        final String consumerSecret = lncIdpInfo.getSecret();
        final String channelId = lncIdpInfo.getClientId();

        Log.d(TAG, "Facebook Login: ");

        Session session = Session.getActiveSession();

        // A session that is already open is reused without prompting; its expiration date is
        // passed as epoch milliseconds.
        if (session != null && session.isOpened()) {

            OAuthData oAuthData = OAuthData
                    .createGlobalGameGSquareOAuthData(consumerKey, consumerSecret,
                            session.getAccessToken(), "", session
                                    .getExpirationDate().getTime(), "");

            Log.d(TAG, "@@@@ facebook consumerkey:" + consumerKey + " channelId:" + channelId);

            if (hspAuthType == HSPAuthType.MAPPING) {
                mapByOAuth(oAuthData);
            }
            else {
                loginByOAuth(oAuthData);
            }
        }
        else {
            // The application id is set before openActiveSession so the SDK opens the session for
            // this app.
            Settings.setApplicationId(consumerKey);

            // Open Session
            Session.openActiveSession(ResourceUtil.getActivity(), true,
                    Arrays.asList("email", "user_friends", "public_profile"),
                    new Session.StatusCallback() {

                        // callback when session changes state
                        @Override
                        @SuppressWarnings("deprecation")
                        public void call(Session session, SessionState state, Exception exception) {
                            Log.d(TAG, "SessionState::" + state.toString());
                            // The callback can fire for intermediate states, and only opened or
                            // closed ones are acted on: opened continues with the token, closed
                            // just closes this view.
                            if (session.isOpened() || session.isClosed()) {

                                if (session.isOpened()) {

                                    Log.d(TAG, "@@@@ facebook consumerkey:" + consumerKey
                                            + " channelId:" + channelId);

                                    OAuthData oAuthData = OAuthData
                                            .createGlobalGameGSquareOAuthData(consumerKey,
                                                    consumerSecret, session.getAccessToken(), "",
                                                    session.getExpirationDate().getTime(), "");

                                    if (hspAuthType == HSPAuthType.MAPPING) {
                                        mapByOAuth(oAuthData);
                                    }
                                    else {
                                        loginByOAuth(oAuthData);
                                    }
                                }
                                else {
                                    closeView();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Maps the Facebook token to the current guest account. On success, all cached tables are
     * cleared before every view closes. Two specific failure codes show an error alert whose
     * button closes and clears the Facebook session, then closes this view; any other failure
     * closes this view with no alert.
     */
    private void mapByOAuth(OAuthData auth) {

        HSPLoginService.mapByOAuth("facebook", auth, new HSPResHandler() {

            @Override
            public void onReceive(Object obj, final HSPResult result, byte[] bytes) {
                Log.d(TAG, "mapByOAuth result : " + result);
                Log.d(TAG, "HSPLoginService.getExtraData : " + HSPSilosService.getExtraData());

                if (result.isSuccess()) {
                    HSPCacheManager.truncateAllTables();
                    closeAllView();
                }
                else {
                    Log.d(TAG, result.toString());

                    if (result.getCode() == -2130706323
                            || result.getCode() == 1310829) {

                        HSPResultUtil.showErrorAlertDialog(result, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Session.getActiveSession() != null) {
                                    // Clearing the token means the next attempt opens a new
                                    // session instead of reusing this one through the isOpened
                                    // branch.
                                    Session.getActiveSession().closeAndClearTokenInformation();
                                    Session.getActiveSession().close();
                                }
                                closeView();
                            }
                        });
                    }
                    else {
                        closeView();
                    }
                }
            }
        });
    }

    /**
     * Logs in with the Facebook token behind a progress dialog. Success sets the welcome-login
     * flag and closes every view, and two specific failure codes close every view without an
     * alert. Any other failure shows an error alert and closes this view when its button is
     * pressed.
     */
    private void loginByOAuth(OAuthData auth) {
        DialogManager.showProgressDialog(false);
        HSPLoginService.loginByOAuth("facebook", auth, new HSPResHandler() {
            @Override
            public void onReceive(Object obj, final HSPResult result, byte[] bytes) {
                Log.d(TAG, "loginByOAuth result : " + result);
                Log.d(TAG, "HSPLoginService.getExtraData : " + HSPSilosService.getExtraData());

                if (result.isSuccess()) {
                    HSPLoginService.setWelcomeLogin(true);
                    closeAllView();
                }
                else {
                    Log.e(TAG, result.toString());
                    if (result.getCode() == -2130706321
                            || result.getCode() == 1310831) {
                        closeAllView();
                    }
                    else {
                        HSPResultUtil.showErrorAlertDialog(result, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeView();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login activity to the active session so its status
        // callback can fire; this relies on an active session existing.
        Session.getActiveSession().onActivityResult(ResourceUtil.getActivity(), requestCode,
                resultCode, data);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onPause() {
        // Releases the internal state lock, pairing with the lock taken in onResume.
        HSPInternalState.unlock();
    }

    @Override
    protected void onResume() {
        // If a login is still in progress when the view returns, the progress dialog is shown
        // again; the internal state lock is taken only if it is not already held.
        if (LoginService.getLoginService().isLoginProcessing()) {
            DialogManager.showProgressDialog(false);
        }

        if (!HSPInternalState.isLock()) {
            HSPInternalState.lock();
        }
    }
}
