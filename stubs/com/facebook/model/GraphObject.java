// Stand-in for the Facebook SDK's com.facebook.model.GraphObject: an object of the Graph API.
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
