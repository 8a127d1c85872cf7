// Stand-in for the Facebook SDK's com.facebook.Request: asks the Graph API's stand-in (a route of
// the HSP stand-in server, reached through the identity providers' setting hsp.provider.server) for
// the session token's user ("me") or a user by id; an unknown token or user answers no user. The
// callback hears the answer on the UI thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    /**
     * Returns nothing, whereas the SDK's method returns the RequestAsyncTask that runs the
     * request.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        executeGraphPathRequestAsync(session, "me", new Callback() {
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    public static void executeGraphPathRequestAsync(final Session session, final String graphPath, final Callback callback) {
        final String token = session == null ? null : session.getAccessToken();
        new Thread(new Runnable() {
            public void run() {
                final Response response = new Response(token == null ? null : graph(graphPath + "?access_token=" + encode(token)));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    /** The Graph API's JSON answer to the path (with its query), or null when it answers an error. */
    static JSONObject graph(String pathAndQuery) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(AuthPageUrlUtil.getProviderUrl("https://graph.facebook.com/" + pathAndQuery)).openConnection();
            try {
                // A non-200 status or any exception yields null, so the callback gets no user and
                // no error object, unlike the SDK, whose Response carries a FacebookRequestError.
                if (http.getResponseCode() != 200) {
                    return null;
                }
                return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                http.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
