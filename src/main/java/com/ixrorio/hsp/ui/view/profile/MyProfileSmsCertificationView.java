/*
 * Shows the number from the phoneNumber parameter and takes the typed code. On OK it loads my
 * profile and calls certifySMS with that number and code. MyProfileSettingPhoneNumberView opens
 * it, passing the number it has just requested a code for.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Takes the SMS code sent to the phoneNumber parameter. A right code saves the number on my
 * profile and closes the view; a wrong one shows an alert.
 */
public class MyProfileSmsCertificationView extends ContentViewContainer {
	private final String mPhoneNo;

	public MyProfileSmsCertificationView(HSPUiUri uri) {
		super(uri);
		// Null when launched without phoneNumber; it is then shown and sent to certifySMS as it
		// is.
		mPhoneNo = uri.getParameter("phoneNumber");
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_smscertification");
		setView(mainView);

		((TextView) mainView.findViewWithTag("hsp.profile.myprofile.smscertification.phonenumber.text")).setText(mPhoneNo);
		final EditText code = (EditText) mainView.findViewWithTag("hsp.profile.myprofile.smscertification.edit");
		mainView.findViewWithTag("hsp.profile.myprofile.smscertification.ok").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				certify(code.getText().toString().trim());
			}
		});
	}

	private void certify(final String code) {
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(HSPMyProfile myProfile) {
				myProfile.certifySMS(mPhoneNo, code, new HSPMyProfile.HSPCertifySMSCB() {
					@Override
					public void onCertify(HSPResult result) {
						// The dialog is closed directly instead of through
						// MyProfileViewHelper.done, so any failure shows the single
						// smscertification.wrong alert rather than the result's own error alert.
						DialogManager.closeProgressDialog();
						if (result.isSuccess()) {
							closeView();
						} else {
							DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.myprofile.smscertification.wrong"), null);
						}
					}
				});
			}
		});
	}
}
