/*
 * Reads a receiving phone number and name, loads my profile, and sends a recommending SMS from my
 * profile's phone number through HSPSocial. A click trims both boxes and passes them to send. send
 * checks the number, then chains the profile load and the SMS call. The boxes are kept as fields
 * because the SMS callback clears them on success.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

/**
 * Recommends this game to a contact: the recommending SMS goes from my phone number to the number
 * and name entered.
 */
public class MyProfileRecommendThisGameView extends ContentViewContainer {
	private final EditText mPhoneNo;
	private final EditText mName;

	public MyProfileRecommendThisGameView(HSPUiUri uri) {
		super(uri);
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_recommendthisgame");
		setView(mainView);

		mPhoneNo = (EditText) mainView.findViewWithTag("hsp.profile.myprofile.recommendthisgame.phonenumber.edit");
		mName = (EditText) mainView.findViewWithTag("hsp.profile.myprofile.recommendthisgame.name.edit");
		mainView.findViewWithTag("hsp.profile.myprofile.recommendthisgame.send").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(mPhoneNo.getText().toString().trim(), mName.getText().toString().trim());
			}
		});
	}

	/**
	 * Only the number is required; an empty name still goes to the server as an empty string. An
	 * empty number stops here with an alert before any progress dialog is shown, reusing the
	 * setting screen's empty-number string.
	 */
	private void send(final String receivePhoneNo, final String receiveName) {
		if (receivePhoneNo.length() == 0) {
			DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.myprofile.setting.phonenumber.empty"), null);
			return;
		}
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(HSPMyProfile myProfile) {
				HSPSocial.sendRecommendingSMS(myProfile.getPhoneNo(), receivePhoneNo, receiveName, new HSPSocial.HSPSendRecommendingSMSCB() {
					@Override
					public void onSMSSend(HSPResult result) {
						// Success empties both boxes so the next contact can be typed from
						// scratch. Result code 196612 gets its own recommendthisgame string; every
						// other failure gets the generic error alert from HSPResultUtil.
						if (result.isSuccess()) {
							mPhoneNo.setText("");
							mName.setText("");
							DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.social.follow.contacts.sendsms.ok"), null);
						} else if (result.getCode() == 196612) {
							DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.myprofile.recommendthisgame.alert.exceeded.sms"), null);
						} else {
							HSPResultUtil.showErrorAlertDialog(result);
						}
					}
				});
			}
		});
	}
}
