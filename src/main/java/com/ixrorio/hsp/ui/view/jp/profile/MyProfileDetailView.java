/*
 * Extends the shared detail screen so that its age and gender row opens the gender setting screen,
 * with the current values passed as parameters.
 */
package com.ixrorio.hsp.ui.view.jp.profile;

import android.view.View;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;

/**
 * The Japanese detail screen: the age and gender row opens profile.myprofile.setting.gender,
 * handing on the values already set so that only the missing ones can be picked.
 */
public class MyProfileDetailView extends com.ixrorio.hsp.ui.view.profile.MyProfileDetailView {
	public MyProfileDetailView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected void showProfile(HSPMyProfile myProfile, final HSPDetailedProfile detailedProfile) {
		// Runs first so that the gender text view already holds the localized text read below.
		super.showProfile(myProfile, detailedProfile);
		// Set again on each showProfile call, which replaces the earlier listener, so a click uses
		// the detailed profile from the latest load.
		mMainView.findViewWithTag("hsp.profile.myprofile.detail.agegender").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HSPUiUri uri = HSPUiFactory.getUiUri("profile.myprofile.setting.gender");
				// The setting screen shows a given gender as it is, so the shown text is handed on.
				HSPDetailedProfile.HSPGender gender = detailedProfile.getGender();
				// The "gender" parameter is the shown text, not the enum, and it is set only for
				// male or female.
				if (gender == HSPDetailedProfile.HSPGender.HSP_GENDER_MALE || gender == HSPDetailedProfile.HSPGender.HSP_GENDER_FEMALE) {
					uri.setParameter("gender", ((TextView) mMainView.findViewWithTag("hsp.profile.myprofile.detail.gender.text")).getText().toString());
				}
				// An age of 0 or less counts as unset and is not passed.
				if (detailedProfile.getAge() > 0) {
					uri.setParameter("age", Integer.toString(detailedProfile.getAge()));
				}
				HSPUiLauncher.getInstance().launch(uri);
			}
		});
	}
}
