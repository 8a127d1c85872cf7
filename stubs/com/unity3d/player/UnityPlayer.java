// Stand-in for the Unity engine's player class: the members that Unity plug-ins use.
// UnitySendMessage prints each message and keeps it for the example or a test to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** The activity Unity runs in; the host sets it. */
    public static Activity currentActivity;

    /** Every message sent, as {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // In this stub the message reaches no game object; Unity calls the named method on the
        // named object with the text.
        messages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", \"" + message + "\")");
    }
}
