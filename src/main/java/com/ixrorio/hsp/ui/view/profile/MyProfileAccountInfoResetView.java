/*
 * Shows the account id from the ixrorioId parameter and a reset button. The button asks for
 * confirmation, and only OK calls reset. reset chains resetAccount and then logout, and closes
 * every view once the logout is done.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

/**
 * Resets my account (the ixrorioId parameter names it) after a confirmation: the server forgets
 * the member, the device logs out and every view closes, so the next login gives a new member.
 */
public class MyProfileAccountInfoResetView extends ContentViewContainer {
	public MyProfileAccountInfoResetView(HSPUiUri uri) {
		super(uri);
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_accountinfo_reset");
		setView(mainView);

		((TextView) mainView.findViewWithTag("hsp.profile.myprofile.accountinfo.reset.id.text")).setText(uri.getParameter("ixrorioId"));
		mainView.findViewWithTag("hsp.profile.myprofile.accountinfo.reset.button").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel passes no listener, so nothing is reset.
				DialogManager.showAlertDialogWithOkCancelButton(ResourceUtil.getString("hsp.profile.myprofile.accountinfo.reset.alert"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The confirmation is dismissed first, then the reset runs with
								// its own progress dialog.
								dialog.dismiss();
								reset();
							}
						}, null);
			}
		});
	}

	private void reset() {
		DialogManager.showProgressDialog();
		HSPCore.getInstance().resetAccount(new HSPCore.HSPResetAccountCB() {
			@Override
			public void onReset(HSPResult result) {
				// A failed reset stops here, before logout, so the member stays logged in.
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				// Logout runs only after the server reset has succeeded.
				HSPCore.getInstance().logout(new HSPCore.HSPLogoutCB() {
					@Override
					public void onLogout(HSPResult result) {
						// MyProfileViewHelper.done decides on the logout result, and all views are
						// closed only when it returns true.
						if (MyProfileViewHelper.done(result)) {
							closeAllView();
						}
					}
				});
			}
		});
	}
}
