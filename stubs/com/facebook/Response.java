// Stand-in for the Facebook SDK's com.facebook.Response: the answer of a stand-in Request, which
// holds no graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    public GraphObject getGraphObject() {
        return null;
    }
}
