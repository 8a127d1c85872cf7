// Stand-in for the Facebook SDK's com.facebook.Response: the answer of a stand-in Request, which
// holds the Graph API's user, or no graph object when there is none.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
    private final GraphUser mUser;

    Response(final JSONObject user) {
        mUser = user == null ? null : new GraphUser() {
            public String getId() {
                return user.optString("id", null);
            }

            public String getName() {
                return user.optString("name", null);
            }

            public Object getProperty(String propertyName) {
                return user.opt(propertyName);
            }
        };
    }

    /**
     * There is no error object here, unlike the SDK: a failure shows only as a null graph object.
     */
    public GraphObject getGraphObject() {
        return mUser;
    }
}
