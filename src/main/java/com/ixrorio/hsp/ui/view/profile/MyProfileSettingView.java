/*
 * Edits one field of my profile: the nickname when the URI name ends with .nickname, otherwise
 * today's words. The constructor picks the title, wires the OK button and starts showView.
 * showView loads my profile into mMyProfile and fills the box with the current value. report later
 * sends the trimmed text through that same profile object, and Reported closes the view once the
 * server accepts.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Edits my nickname (profile.myprofile.setting.nickname) or my today's words
 * (profile.myprofile.setting.todaywords), whichever the URI names, and reports it to the server.
 */
public class MyProfileSettingView extends ContentViewContainer {
	private final ViewGroup mMainView;
	private final EditText mEditText;
	/**
	 * Fixed from the URI name: profile.myprofile.setting.nickname gives true, while
	 * profile.myprofile.setting.todaywords or any other name gives false.
	 */
	private final boolean mIsNickname;
	/**
	 * Null until my profile loads; report returns at once while it is null, so a tap before the
	 * load ends, or after it fails, does nothing.
	 */
	private HSPMyProfile mMyProfile;

	public MyProfileSettingView(HSPUiUri uri) {
		super(uri);
		mIsNickname = uri.getName().endsWith(".nickname");
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_setting");
		mEditText = (EditText) mMainView.findViewWithTag("hsp.profile.myprofile.setting.edit");
		((TextView) mMainView.findViewWithTag("hsp.profile.myprofile.setting.title")).setText(ResourceUtil.getString(
				mIsNickname ? "hsp.profile.myprofile.setting.nickname.title" : "hsp.profile.myprofile.setting.todaywords.title"));
		setView(mMainView);

		mMainView.findViewWithTag("hsp.profile.myprofile.setting.ok").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(mEditText.getText().toString().trim());
			}
		});
		showView();
	}

	private void showView() {
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(HSPMyProfile myProfile) {
				mMyProfile = myProfile;
				// The nickname is in the profile itself, so no second call follows and the dialog
				// is closed here. Today's words need loadDetailedProfile, whose answer closes the
				// dialog through done.
				if (mIsNickname) {
					DialogManager.closeProgressDialog();
					mEditText.setText(myProfile.getNickname());
					return;
				}
				myProfile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
					@Override
					public void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result) {
						if (MyProfileViewHelper.done(result)) {
							mEditText.setText(detailedProfile.getTodayWords());
						}
					}
				});
			}
		});
	}

	/**
	 * An empty nickname is refused with an alert; empty today's words are allowed. On success the
	 * view closes.
	 */
	private void report(String text) {
		if (mMyProfile == null) {
			return;
		}
		if (mIsNickname && text.length() == 0) {
			DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.myprofile.setting.nickname.empty"), null);
			return;
		}
		// Both report calls answer to a Reported, which ends this dialog through
		// MyProfileViewHelper.done.
		DialogManager.showProgressDialog();
		if (mIsNickname) {
			mMyProfile.reportNickname(text, new Reported());
		} else {
			mMyProfile.reportTodayWords(text, new Reported());
		}
	}

	/** The server's answer to either report: on success the view closes. */
	private final class Reported implements HSPMyProfile.HSPReportNicknameCB, HSPMyProfile.HSPReportTodayWordsCB {
		@Override
		public void onReport(HSPResult result) {
			if (MyProfileViewHelper.done(result)) {
				closeView();
			}
		}
	}
}
