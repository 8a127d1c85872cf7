// Stand-in for the Facebook SDK's com.facebook.Session: the members the SDK calls only. Its login
// signs in the seeded Facebook account whose user id the system property facebook.user names (one
// of the HSP stand-in server's login.json accounts): the Graph API's stand-in issues that account
// a token, which the session carries. With no account named (or one the stand-in does not hold)
// the login ends closed, as a cancelled one. No token cache exists here. The active session is the
// one last opened or set.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** System property: the user id of the seeded Facebook account that signs in. */
    public static final String USER_PROPERTY = "facebook.user";

    private static Session sActiveSession;
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private Date mExpirationDate;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** No token cache exists here: the session comes back closed. */
    public static Session openActiveSessionFromCache(Context context) {
        // Where the SDK gives null when no cached token opens a session, this stub returns a new
        // closed session and makes it active.
        Session session = new Session();
        session.mState = SessionState.CLOSED;
        sActiveSession = session;
        return session;
    }

    /**
     * Signs in the account named by facebook.user with the application id of Settings: the session
     * opens with its token, or ends closed as after a cancelled login. The callback hears it on
     * the UI thread, after this call returns.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            final StatusCallback callback) {
        // allowLoginUI and permissions are ignored and no login screen appears, while the SDK
        // shows its login UI when allowed and asks for the permissions.
        final Session session = new Session();
        sActiveSession = session;
        session.mState = SessionState.OPENING;
        final String user = System.getProperty(USER_PROPERTY);
        new Thread(new Runnable() {
            public void run() {
                final JSONObject token = user == null ? null : Request.graph("oauth/access_token?client_id="
                        + Request.encode(String.valueOf(Settings.getApplicationId())) + "&user=" + Request.encode(user));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        session.mState = token == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
                        if (token != null) {
                            session.mAccessToken = token.optString("access_token");
                            session.mExpirationDate = new Date(System.currentTimeMillis() + token.optLong("expires_in") * 1000);
                        }
                        if (callback != null) {
                            callback.call(session, session.mState, null);
                        }
                    }
                });
            }
        }).start();
        return session;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false, ignoring the result, whereas the SDK's Session takes the login activity's
        // result here.
        return false;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mExpirationDate = null;
        close();
    }

    public void close() {
        mState = SessionState.CLOSED;
    }
}
