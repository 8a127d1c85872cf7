package com.ixrorio.unity.kuronekopayment;

import com.unity3d.player.UnityPlayer;

/**
 * 
 * Bridge class to send data and event to Unity's GameObject({@link #gameObject})
 * 
 */
public class UnityBridge {

	public static String gameObject;
	
	
	public static void setCallback(String callback)
	{
		gameObject = callback;
	}

	public static boolean canCallback()
	{
		// True for an empty name as well, although call() drops messages for it.
		return (gameObject != null);
	}

	
	public static void call(String methodName, String parameter)
	{
		// A null or empty target silently drops the message.
		if (gameObject == null || gameObject.equals("") )
			return;
		UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);
	}



}
