// Stand-in for the Facebook SDK's com.facebook.Session (no Facebook sign-in can be had here):
// the members the SDK calls only. A session opens as closed, since no one signs in; the active
// session is the one last opened or set.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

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
        Session session = new Session();
        session.mState = SessionState.CLOSED;
        sActiveSession = session;
        return session;
    }

    /**
     * No sign-in page exists here: the session ends as closed, as after a cancelled login; the
     * callback hears it on the UI thread, after this call returns.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            final StatusCallback callback) {
        final Session session = new Session();
        sActiveSession = session;
        session.mState = SessionState.CLOSED_LOGIN_FAILED;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.call(session, session.mState, null);
                }
            });
        }
        return session;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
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
