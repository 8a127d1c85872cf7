/*
 * Reuses the phone number certification screen and only swaps its description text for the
 * Japanese wording.
 */
package com.ixrorio.hsp.ui.view.jp.profile;

import android.widget.TextView;

import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.profile.MyProfileSettingPhoneNumberView;

/**
 * The Japanese phone number screen: the same SMS certification, with the au wording.
 */
public class MyProfileSettingAuPhoneNumberView extends MyProfileSettingPhoneNumberView {
	public MyProfileSettingAuPhoneNumberView(HSPUiUri uri) {
		// The layout exists only after the superclass constructor has run, so the text is replaced
		// right after it.
		super(uri);
		((TextView) getView().findViewWithTag("hsp.profile.myprofile.setting.phonenumber.description"))
				.setText(ResourceUtil.getString("hsp.profile.myprofile.setting.phonenumber.jp.description"));
	}
}
