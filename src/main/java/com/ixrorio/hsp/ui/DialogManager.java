/*
 * Keeps at most one progress dialog and one alert in static fields. It creates, replaces and
 * dismisses them only inside Runnables posted with UiThreadUtil, so callers on any thread share
 * the same two slots. Showing an alert first ends any progress dialog. Alerts are built against
 * the game activity and cannot be cancelled with back.
 */
package com.ixrorio.hsp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Shows one progress dialog and one alert dialog at a time on the game activity, from any thread.
 */
public final class DialogManager {
	private static ProgressDialog sProgressDialog;
	private static Dialog sAlertDialog;

	private DialogManager() {
	}

	public static void showProgressDialog() {
		showProgressDialog(true);
	}

	public static void showProgressDialog(final boolean cancelable) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				// A progress dialog that is already up is reused with only its cancelable flag
				// updated, so repeated calls never stack dialogs.
				if (sProgressDialog != null && sProgressDialog.isShowing()) {
					sProgressDialog.setCancelable(cancelable);
					return;
				}
				sProgressDialog = new ProgressDialog(ResourceUtil.getActivity());
				sProgressDialog.setMessage(ResourceUtil.getString("hsp.common.progress"));
				sProgressDialog.setCancelable(cancelable);
				sProgressDialog.show();
			}
		});
	}

	public static void closeProgressDialog() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				if (sProgressDialog != null) {
					sProgressDialog.dismiss();
					// Cleared so the next show creates a fresh dialog instead of reusing a
					// dismissed one.
					sProgressDialog = null;
				}
			}
		});
	}

	public static void showAlertDialogWithOkButton(String message, DialogInterface.OnClickListener okListener) {
		showAlertDialogWithOkButton(null, message, okListener);
	}

	public static void showAlertDialogWithOkButton(String title, String message, DialogInterface.OnClickListener okListener) {
		// The OK label comes from hsp.common.ok; a null title leaves the alert untitled.
		showAlertDialog(builder(title, message).setPositiveButton(ResourceUtil.getString("hsp.common.ok"), okListener));
	}

	public static void showAlertDialogWithOkCancelButton(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		showAlertDialogWithOkCancelButton(message, ResourceUtil.getString("hsp.common.ok"), okListener,
				ResourceUtil.getString("hsp.common.cancel"), cancelListener);
	}

	/** An alert with the given button labels. */
	public static void showAlertDialogWithOkCancelButton(String message, String okText, DialogInterface.OnClickListener okListener,
			String cancelText, DialogInterface.OnClickListener cancelListener) {
		showAlertDialog(builder(null, message).setPositiveButton(okText, okListener).setNegativeButton(cancelText, cancelListener));
	}

	/** Shows the builder's alert in place of the one shown, and ends the progress dialog. */
	public static void showAlertDialog(final AlertDialog.Builder builder) {
		// Queued before the alert's Runnable, so on the UI thread the progress dialog is gone
		// before the alert appears.
		closeProgressDialog();
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				// The earlier alert is dismissed so that only the newest one is held in
				// sAlertDialog.
				closeAlert();
				sAlertDialog = builder.create();
				sAlertDialog.show();
			}
		});
	}

	public static void closeAlertDialog() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				closeAlert();
			}
		});
	}

	/**
	 * Touches dialogs, so it runs only from the Runnables posted to the UI thread.
	 */
	private static void closeAlert() {
		if (sAlertDialog != null) {
			sAlertDialog.dismiss();
			sAlertDialog = null;
		}
	}

	private static AlertDialog.Builder builder(String title, String message) {
		// Not cancelable, so the alert ends only through one of its buttons, whose listeners the
		// caller supplies.
		AlertDialog.Builder builder = new AlertDialog.Builder(ResourceUtil.getActivity()).setMessage(message).setCancelable(false);
		return title == null ? builder : builder.setTitle(title);
	}
}
