package com.ixrorio.hsp.ui.view.jp.profile;

import android.view.ViewGroup;

import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.profile.MyProfileSettingPhoneNumberView;

/**
 * The Japanese phone number screen: the same SMS certification, with the au wording.
 */
public class MyProfileSettingAuPhoneNumberView extends MyProfileSettingPhoneNumberView {
	public MyProfileSettingAuPhoneNumberView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected ViewGroup getViewLayout() {
		return (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_jp_setting_auphonenumber");
	}
}
