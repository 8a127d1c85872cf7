/*
 * Shows my profile summary rows, each launching its setting screen through GnbView.setEntry. Data
 * is reloaded on every onResume: MyProfileViewHelper.loadMyProfile gives my profile, then its
 * detailed profile is loaded. When MyProfileViewHelper.done accepts that result, showProfile fills
 * the rows. Subclasses extend showProfile and use the protected layout.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.GnbView;
import com.ixrorio.hsp.util.HSPLocaleUtil;

/**
 * My nickname, today's words, age and gender, phone number and linked SNS, each row opening its
 * setting screen. The global locale hides age and gender, which it has no setting screen for.
 */
public class MyProfileDetailView extends ContentViewContainer {
	/**
	 * Protected so that subclasses can find rows in the same layout.
	 */
	protected final ViewGroup mMainView;

	public MyProfileDetailView(HSPUiUri uri) {
		super(uri);
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_detail");
		setView(mMainView);

		GnbView.setEntry(mMainView, "hsp.profile.myprofile.detail.nickname", "profile.myprofile.setting.nickname");
		GnbView.setEntry(mMainView, "hsp.profile.myprofile.detail.todaywords", "profile.myprofile.setting.todaywords");
		GnbView.setEntry(mMainView, "hsp.profile.myprofile.detail.phonenumber", "profile.myprofile.setting.phonenumber");
		GnbView.setEntry(mMainView, "hsp.profile.myprofile.detail.sns", "settings.sns");
		// The row is only hidden: its views still exist, and showProfile still fills them.
		if (HSPLocaleUtil.isGlobal()) {
			mMainView.findViewWithTag("hsp.profile.myprofile.detail.agegender").setVisibility(View.GONE);
		}
	}

	/** Loads my profile each time the view shows, first or after a setting screen closes. */
	@Override
	protected void onResume() {
		super.onResume();
		// The two loads run in sequence, because the detailed profile is loaded through the
		// my-profile object.
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(final HSPMyProfile myProfile) {
				myProfile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
					@Override
					public void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result) {
						if (MyProfileViewHelper.done(result)) {
							showProfile(myProfile, detailedProfile);
						}
					}
				});
			}
		});
	}

	protected void showProfile(HSPMyProfile myProfile, HSPDetailedProfile detailedProfile) {
		setText("hsp.profile.myprofile.detail.nickname.text", myProfile.getNickname());
		setText("hsp.profile.myprofile.detail.todaywords.text", detailedProfile.getTodayWords());
		setText("hsp.profile.myprofile.detail.phonenumber.text", myProfile.getPhoneNo());

		HSPDetailedProfile.HSPGender gender = detailedProfile.getGender();
		// Starts as the "none" string, so any gender other than male or female shows none.
		String genderText = ResourceUtil.getString("hsp.profile.userprofile.detail.none");
		if (gender == HSPDetailedProfile.HSPGender.HSP_GENDER_MALE) {
			genderText = ResourceUtil.getString("hsp.view.gender.male");
		} else if (gender == HSPDetailedProfile.HSPGender.HSP_GENDER_FEMALE) {
			genderText = ResourceUtil.getString("hsp.view.gender.female");
		}
		setText("hsp.profile.myprofile.detail.gender.text", genderText);
		int age = detailedProfile.getAge();
		// An age of 0 or less shows empty text; an age of 25 gives the hsp.view.age string
		// formatted with 25.
		setText("hsp.profile.myprofile.detail.age.text", age > 0 ? ResourceUtil.getString("hsp.view.age", age) : "");

		StringBuilder sns = new StringBuilder();
		// Twitter is checked before Facebook, which fixes their order in the text.
		for (HSPDetailedProfile.HSPIDPCode idp : new HSPDetailedProfile.HSPIDPCode[] {
				HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER, HSPDetailedProfile.HSPIDPCode.HSP_IDP_FACEBOOK }) {
			String idpId = detailedProfile.getIdpID(idp);
			// A null or empty id counts as not linked.
			if (idpId != null && idpId.length() > 0) {
				// The separator goes before every name except the first, so when both are linked
				// the two names are joined by ", ".
				sns.append(sns.length() > 0 ? ", " : "").append(idp.getName());
			}
		}
		// When nothing is linked, the row shows the same none string that gender uses.
		setText("hsp.profile.myprofile.detail.sns.text", sns.length() > 0 ? sns.toString() : ResourceUtil.getString("hsp.profile.userprofile.detail.none"));
	}

	/**
	 * The tag must exist in the layout; otherwise the lookup gives null and setText throws.
	 */
	private void setText(String tag, String text) {
		((TextView) mMainView.findViewWithTag(tag)).setText(text);
	}
}
