/*
 * Reads a phone number, loads my profile and asks the server to send a certification SMS to that
 * number. On success it launches profile.myprofile.smscertification with the same number. Control
 * runs from the click to requestCertification, loadMyProfile and requestSMSCertification, and
 * MyProfileViewHelper.done ends the progress dialog whatever the answer.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Takes a phone number and asks the server to send an SMS code to it, then opens
 * profile.myprofile.smscertification in its place to enter the code.
 */
public class MyProfileSettingPhoneNumberView extends ContentViewContainer {
	public MyProfileSettingPhoneNumberView(HSPUiUri uri) {
		super(uri);
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_setting_phonenumber");
		setView(mainView);

		final EditText phoneNumber = (EditText) mainView.findViewWithTag("hsp.profile.myprofile.setting.phonenumber.edit");
		mainView.findViewWithTag("hsp.profile.myprofile.setting.phonenumber.request").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCertification(phoneNumber.getText().toString().trim());
			}
		});
	}

	/**
	 * The click handler has already trimmed the number, so spaces alone count as empty and are
	 * refused with an alert before the progress dialog appears.
	 */
	private void requestCertification(final String phoneNo) {
		if (phoneNo.length() == 0) {
			DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.myprofile.setting.phonenumber.empty"), null);
			return;
		}
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(HSPMyProfile myProfile) {
				myProfile.requestSMSCertification(phoneNo, new HSPMyProfile.HSPRequestSMSCertificationCB() {
					@Override
					public void onRequest(HSPResult result) {
						if (MyProfileViewHelper.done(result)) {
							HSPUiUri uri = HSPUiFactory.getUiUri("profile.myprofile.smscertification");
							// phoneNumber is the parameter MyProfileSmsCertificationView shows and
							// certifies. _closecurrentview set to true is what makes the new view
							// take this one's place.
							uri.setParameter("phoneNumber", phoneNo);
							uri.setParameter("_closecurrentview", "true");
							HSPUiLauncher.getInstance().launch(uri);
						}
					}
				});
			}
		});
	}
}
