/*
 * Values accumulate in order through the add methods; sendMessage then puts the handle, and the
 * result code if one is given, in front and hands the joined string to UnityPlayer.
 */
package com.milevo.hsp.unity;

import com.ixrorio.hsp.HSPResult;
import com.unity3d.player.UnityPlayer;

/**
 * One reply to Unity: the caller's handle, the result code when there is one, then the added
 * values, all joined by '|', sent to a method of a Unity object through UnityPlayer.UnitySendMessage.
 */
public class UnityMessage {

	private static final String SEPARATOR = "|";

	private final String mObject;
	private final String mMethod;
	/**
	 * Holds the joined values only; the handle and result code are added at send time and are
	 * never stored here.
	 */
	private final StringBuilder mValues = new StringBuilder();

	/** A message that is only built, to be read with getMessage(). */
	public UnityMessage() {
		this(null, null);
	}

	public UnityMessage(String strObject, String strMethod) {
		mObject = strObject;
		mMethod = strMethod;
	}

	public void addIntValue(int nValue) {
		addValue(String.valueOf(nValue));
	}

	/** A null string is sent as an empty value. */
	public void addStringValue(String strValue) {
		addValue(strValue == null ? "" : strValue);
	}

	private void addValue(String strValue) {
		// The separator goes between values and never before the first; a '|' inside a value is
		// not escaped.
		if (mValues.length() > 0) {
			mValues.append(SEPARATOR);
		}
		mValues.append(strValue);
	}

	public String getMessage() {
		return mValues.toString();
	}

	public void sendMessage(int nHandle) {
		send(String.valueOf(nHandle));
	}

	public void sendMessage(int nHandle, HSPResult result) {
		send(nHandle + SEPARATOR + result.getCode());
	}

	private void send(String strHead) {
		// Example: handle 7, code 0 and values "a" and "b" give "7|0|a|b"; with no values the
		// message is just "7|0".
		String strMessage = mValues.length() > 0 ? strHead + SEPARATOR + mValues : strHead;
		UnityPlayer.UnitySendMessage(mObject, mMethod, strMessage);
	}
}
