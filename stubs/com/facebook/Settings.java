// Stand-in for the Facebook SDK's com.facebook.Settings: keeps the application id.
package com.facebook;

public final class Settings {
    private static String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
