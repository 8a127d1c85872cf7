/*
 * Maps UI URI keys to view class names through HSPUiFactory.registerUiUri, so launching a URI with
 * one of these keys opens the named view class; the context argument is not read.
 */
package com.ixrorio.hsp.ui.view.jp;

import android.content.Context;

import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.view.jp.profile.MyProfileAccountInfoView;
import com.ixrorio.hsp.ui.view.jp.profile.MyProfileDetailView;
import com.ixrorio.hsp.ui.view.jp.profile.MyProfileSettingAgeGenderView;
import com.ixrorio.hsp.ui.view.jp.profile.MyProfileSettingAuPhoneNumberView;
import com.ixrorio.hsp.ui.view.jp.settings.SettingsAccount;
import com.ixrorio.hsp.ui.view.jp.social.follow.FollowContactsEmailView;

public final class JpViewInitializer {
	
	private static final String PROFILE_MYPROFILE_AUTH_OPENID_SELECT = "profile.myprofile.openid.select";
	
	public static void initialize(Context context) {
		// Only this registration passes a third argument, the extra "&_history=false" parameter
		// string.
		HSPUiFactory.registerUiUri("profile.myprofile.detail", MyProfileDetailView.class.getName(), "&_history=false");
		HSPUiFactory.registerUiUri("profile.myprofile.setting.phonenumber", MyProfileSettingAuPhoneNumberView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.setting.gender", MyProfileSettingAgeGenderView.class.getName());
		HSPUiFactory.registerUiUri(PROFILE_MYPROFILE_AUTH_OPENID_SELECT, SettingsAccount.class.getName());
		HSPUiFactory.registerUiUri("settings.account", MyProfileAccountInfoView.class.getName());
		HSPUiFactory.registerUiUri("social.follow.contacts", FollowContactsEmailView.class.getName());
	}

}
