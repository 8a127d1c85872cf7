// Stand-in for the Facebook SDK's com.facebook.Request: the Graph API cannot be reached here, so
// the me-request answers no user and a graph path request answers no object.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        callback.onCompleted(null, new Response());
    }

    public static void executeGraphPathRequestAsync(Session session, String graphPath, Callback callback) {
        callback.onCompleted(new Response());
    }
}
