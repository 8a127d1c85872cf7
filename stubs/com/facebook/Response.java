// Stand-in for the Facebook SDK's com.facebook.Response: the answer of a stand-in Request.
package com.facebook;

public class Response {
}
