// Stand-in for the Facebook SDK's com.facebook.SessionState: the states a stand-in Session takes.
package com.facebook;

public enum SessionState {
    /**
     * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
     */
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
