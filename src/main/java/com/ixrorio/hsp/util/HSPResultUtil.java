/*
 * Logs the failed result, then shows an alert with the common title and an error text built from
 * the result's domain and code. The one-argument form passes a null listener.
 */
package com.ixrorio.hsp.util;

import android.content.DialogInterface;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Shows a failed HSPResult to the player as an alert with an OK button.
 */
public final class HSPResultUtil {
	private HSPResultUtil() {
	}

	public static void showErrorAlertDialog(HSPResult result) {
		showErrorAlertDialog(result, null);
	}

	public static void showErrorAlertDialog(HSPResult result, DialogInterface.OnClickListener listener) {
		Log.w("HSPResultUtil", "error alert: " + result);
		DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.common.alert.title"),
				ResourceUtil.getString("hsp.common.alert.error", result.getDomain(), result.getCode()), listener);
	}
}
