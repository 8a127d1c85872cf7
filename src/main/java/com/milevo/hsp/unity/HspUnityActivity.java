/*
 * Publishes itself through UnityPlayer's static currentActivity when created, and exposes a fixed
 * Unity object name for replies; it holds no other state.
 */
package com.milevo.hsp.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's Unity activity: it hands itself to UnityPlayer as the current activity, and names
 * the Unity object that receives the plug-in's messages.
 */
public class HspUnityActivity extends Activity {

	private static final String UNITY_OBJECT = "HSPUnityPlugin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate; the field is static, so each newly created instance replaces
		// the previous one.
		UnityPlayer.currentActivity = this;
	}

	public static String getUnityObject() {
		return UNITY_OBJECT;
	}
}
