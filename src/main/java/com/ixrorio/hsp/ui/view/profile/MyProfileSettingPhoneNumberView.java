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
import com.ixrorio.hsp.util.HSPResultUtil;

/**
 * Takes a phone number and asks the server to send an SMS code to it, then opens
 * profile.myprofile.smscertification in its place to enter the code.
 */
public class MyProfileSettingPhoneNumberView extends ContentViewContainer {
	protected final ViewGroup mMainView;

	public MyProfileSettingPhoneNumberView(HSPUiUri uri) {
		super(uri);
		mMainView = getViewLayout();
		setView(mMainView);

		final EditText phoneNumber = (EditText) mMainView.findViewWithTag("hsp.profile.myprofile.setting.phonenumber.edit");
		mMainView.findViewWithTag("hsp.profile.myprofile.setting.phonenumber.request").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCertification(phoneNumber.getText().toString().trim());
			}
		});
	}

	protected ViewGroup getViewLayout() {
		return (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_setting_phonenumber");
	}

	private void requestCertification(final String phoneNo) {
		if (phoneNo.length() == 0) {
			DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.myprofile.setting.phonenumber.empty"), null);
			return;
		}
		DialogManager.showProgressDialog();
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
			@Override
			public void onMyProfileLoad(HSPMyProfile myProfile, HSPResult result) {
				if (!result.isSuccess()) {
					DialogManager.closeProgressDialog();
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				myProfile.requestSMSCertification(phoneNo, new HSPMyProfile.HSPRequestSMSCertificationCB() {
					@Override
					public void onRequest(HSPResult result) {
						DialogManager.closeProgressDialog();
						if (result.isSuccess()) {
							HSPUiUri uri = HSPUiFactory.getUiUri("profile.myprofile.smscertification");
							uri.setParameter("phoneNumber", phoneNo);
							uri.setParameter("_closecurrentview", "true");
							HSPUiLauncher.getInstance().launch(uri);
						} else {
							HSPResultUtil.showErrorAlertDialog(result);
						}
					}
				});
			}
		});
	}
}
