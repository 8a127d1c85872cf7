/*
 * Gives the profile screens one pattern for server calls. loadMyProfile opens the progress dialog
 * and hands the profile on only on success. The caller's last server answer then goes through
 * done, which closes the dialog and shows the alert on failure.
 */
package com.ixrorio.hsp.ui.view.profile;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.util.HSPResultUtil;

/**
 * What the profile screens do around their server calls: load my profile under the progress
 * dialog, and end the dialog when an answer comes, showing a failure's alert.
 */
final class MyProfileViewHelper {
	interface Loaded {
		void onLoad(HSPMyProfile myProfile);
	}

	private MyProfileViewHelper() {
	}

	/** Shows the progress dialog and loads my profile; a failure shows its alert (which ends the dialog). */
	static void loadMyProfile(final Loaded cb) {
		DialogManager.showProgressDialog();
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
			@Override
			public void onMyProfileLoad(HSPMyProfile myProfile, HSPResult result) {
				if (result.isSuccess()) {
					// On success the dialog stays open; the Loaded callback must end it, through
					// done or closeProgressDialog.
					cb.onLoad(myProfile);
				} else {
					HSPResultUtil.showErrorAlertDialog(result);
				}
			}
		});
	}

	/** Ends the progress dialog; true when the result is a success, else its alert shows. */
	static boolean done(HSPResult result) {
		DialogManager.closeProgressDialog();
		if (!result.isSuccess()) {
			HSPResultUtil.showErrorAlertDialog(result);
		}
		return result.isSuccess();
	}
}
