/*
 * Shows one member's detailed profile in a layout whose fields are found by tag. The constructor
 * picks the member number and then starts a chain of asynchronous loads: current game numbers,
 * then the basic profile, then the detailed profile. The last of these fills the view and starts
 * further loads for the photo, the game name, the contact name and the social network names. The
 * online map written in the first callback is read later when the profile is shown, so the
 * game-number query has to finish before the profile is displayed. Gender, age and contact name
 * are hidden or filled depending on the region check.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.sns.HSPFacebook;
import com.ixrorio.hsp.sns.HSPTwitter;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.GameDataUtil;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfileDetailView extends ContentViewContainer {
	private static final String TAG = "UserProfileDetailView";

	/**
	 * Member whose profile is shown; either parsed from the URI's "memberNo" parameter or taken
	 * from HSPCore.
	 */
	private long mMemberNo;
	private final ViewGroup mMainView;
	/**
	 * Maps member number to a value from the current-game query; a value above zero is later read
	 * as online.
	 */
	private Map<Long, Integer> mOnlineMap = new HashMap<Long, Integer>();

	public UserProfileDetailView(HSPUiUri uri) {
		super(uri);

		// A missing parameter and an unparsable one such as "12a" both end up showing the member
		// number HSPCore reports; the parse error is only logged.
		String strMemberNo = uri.getParameter("memberNo");
		if (strMemberNo != null) {
			try {
				mMemberNo = Long.parseLong(strMemberNo);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.toString(), e);
				mMemberNo = HSPCore.getInstance().getMemberNo();
			}
		} else {
			mMemberNo = HSPCore.getInstance().getMemberNo();
		}

		// Cast to ViewGroup so every field can be looked up with findViewWithTag.
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_userprofile_detail");

		// global version hides the gender, age and contact name fields
		if (HSPLocaleUtil.isGlobal()) {
			View gender = mMainView.findViewWithTag("hsp.profile.userprofile.detail.gender");
			gender.setVisibility(View.GONE);

			View age = mMainView.findViewWithTag("hsp.profile.userprofile.detail.age");
			age.setVisibility(View.GONE);

			View contect = mMainView.findViewWithTag("hsp.profile.userprofile.detail.addressname");
			contect.setVisibility(View.GONE);
		}

		// The layout is attached before loading starts, so fields appear empty until the callbacks
		// fill them.
		setView(mMainView);
		showView();
	}
	
	/**
	 * Chains three requests for the single member number, each started inside the previous
	 * callback, and hands the profile and detailed profile to showDetailedProfileData.
	 */
	private void showView() {
		DialogManager.showProgressDialog();

		final List<Long> memberNos = new ArrayList<Long>();
		memberNos.add(mMemberNo);
		
		HSPProfile.queryCurrentGameNos(memberNos, new HSPProfile.HSPQueryCurrentGameNosCB() {
			@Override
			public void onCurrentGameNosReceive(
					Map<Long, Integer> gameNoMap,
					HSPResult result) {

				// A failed or empty query leaves the map untouched, so the member is later shown
				// as offline rather than the load stopping.
				if (result.isSuccess() && gameNoMap != null && gameNoMap.size() > 0) {
					mOnlineMap.putAll(gameNoMap);
				}

				// Profiles load whatever the game-number result was; only the online state depends
				// on it.
				HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
					@Override
					public void onProfilesLoad(final List<HSPProfile> profiles, HSPResult result) {

						if (result.isSuccess()) {
							// Index 0 is used because the list was built with exactly one member
							// number.
							profiles.get(0).loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {

								@Override
								public void onDetailedProfileLoad(
										HSPDetailedProfile detailedProfile,
										HSPResult result) {

									if(result.isSuccess()) {
										showDetailedProfileData(profiles.get(0), detailedProfile);
									} else {
										HSPResultUtil.showErrorAlertDialog(result);
									}
								}
							});

						} else {
							HSPResultUtil.showErrorAlertDialog(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Fills the view from both profiles, starting separate asynchronous requests for the photo,
	 * game name, contact name, Twitter and Facebook names; each callback writes only its own
	 * field.
	 */
	private void showDetailedProfileData(final HSPProfile profile, final HSPDetailedProfile detailedProfile) {
		DialogManager.showProgressDialog();

		profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
			@Override
			public void onProfileImageDownload(Bitmap image, HSPResult result) {
				DialogManager.closeProgressDialog();

				ImageView myPhoto = (ImageView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.myphoto");
				// On failure the photo keeps the layout's default and gets no click handler, so
				// tapping it opens nothing.
				if (result.isSuccess() && image != null) {

					 myPhoto.setImageDrawable(BitmapUtil.getRoundPicture(image));

					 myPhoto.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							HSPUiUri uri = HSPUiFactory.getUiUri("profile.imageview");
							// The viewer receives the URL from getProfileImageURL(false), while
							// the download above was started with true.
							uri.setParameter("imageUrl", profile.getProfileImageURL(false));
							
							HSPUiLauncher.getInstance().launch(uri);
						}
					});
				}
			}
		});

		((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.nickname.text"))
			.setText(profile.getNickname());

		((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.todaywords.text"))
			.setText(detailedProfile.getTodayWords());
		
		boolean isOnline = false;
		// For example, an entry of 0 or no entry for this member leaves isOnline false.
		Integer onlineVal = mOnlineMap.get(profile.getMemberNo());
		if (onlineVal != null && onlineVal.intValue() > 0) {
			isOnline = true;
		}
		
		// If the sync flag of the loaded profile is off, display on UI so that it appears that it is offline.
        if( profile.isOnlineExposed() == false ) {
            isOnline = false;
        }

		if (isOnline) {
			DialogManager.showProgressDialog();
			// The displayed game comes from the profile's recently played game number, not from
			// the value stored in the online map.
			GameDataUtil.getGame(profile.getRecentPlayedGameNo(), new GameDataUtil.GetGameCallback() {
				
				@Override
				public void onLoadGameName(HSPGame game, HSPResult result) {
					DialogManager.closeProgressDialog();
					
					// A success with a null game leaves the connect-state text as it is, with no
					// error shown.
					if (result.isSuccess() && game != null) {
						((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.connectstate.text"))
						.setText(game.getGameName());
					} else if (!result.isSuccess()) {
						HSPResultUtil.showErrorAlertDialog(result);
					}
				}
			});
		} else {
			((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.connectstate.text"))
			.setText(ResourceUtil.getString("hsp.view.connectstate.off"));
		}

		// non-global regions also show gender, age and contact name
		if (HSPLocaleUtil.isGlobal() == false) {

			// Each exposure flag decides between the real value and the "private" string; the
			// gender or age fields never stay blank.
			if (detailedProfile.isGenderExposed()) {
				HSPDetailedProfile.HSPGender gender = detailedProfile.getGender();
				if (gender == HSPDetailedProfile.HSPGender.HSP_GENDER_MALE) {
					((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.gender.text"))
						.setText(ResourceUtil.getString("hsp.view.gender.male"));
				} else if (gender == HSPDetailedProfile.HSPGender.HSP_GENDER_FEMALE) {
					((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.gender.text"))
						.setText(ResourceUtil.getString("hsp.view.gender.female"));
				} else {
					((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.gender.text"))
						.setText(ResourceUtil.getString("hsp.profile.userprofile.detail.none"));
				}
			} else {
				((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.gender.text"))
					.setText(ResourceUtil.getString("hsp.profile.userprofile.detail.private"));
			}
	
			if (detailedProfile.isAgeExposed()) {
				int age = detailedProfile.getAge();
				// An age of zero or below shows the "none" string instead of a number.
				if (age <= 0) {
					((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.age.text"))
						.setText(ResourceUtil.getString("hsp.profile.userprofile.detail.none"));
				} else {
					((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.age.text"))
						.setText(Integer.toString(age));
				}
			} else {
				((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.age.text"))
					.setText(ResourceUtil.getString("hsp.profile.userprofile.detail.private"));
			}
			
			DialogManager.showProgressDialog();
			// The contact name field is only written for a successful, non-null name; otherwise it
			// keeps its layout text.
			detailedProfile.loadNameInAddressBook(new HSPDetailedProfile.HSPLoadNameInAddressBookCB() {
				
				@Override
				public void onNameLoad(String name, HSPResult result) {
					DialogManager.closeProgressDialog();
					if (result.isSuccess()) {
						if (name != null) {
							((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.contactname.text"))
							.setText(name);
						}
					} else {
						HSPResultUtil.showErrorAlertDialog(result);
					}
				}
			});
		}
		
		// If the profile has no Twitter ID, or an empty one, the Twitter field is not touched at
		// all.
		final String twitterId = detailedProfile.getIdpID(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER);
		if (twitterId != null && twitterId.length() > 0) {
			if (detailedProfile.isIdpIDExposed(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER)) {
				HSPTwitter.requestUserName(twitterId, new HSPTwitter.HSPTwitterRequestUserNameCB() {
					
					@Override
					public void onUserNameReceive(String userName, HSPResult result) {
						// Starts from the raw ID so the field still shows something when the name
						// lookup fails.
						String twitterScreenName = twitterId;
						
						if (!result.isSuccess() || userName == null){
							Log.d(TAG, "get user Twiter screenName fail :: " + result);
						} else {
							twitterScreenName = userName;
						}

						((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.twitter.text"))
						.setText(twitterScreenName);
					}
				});
				
				
			} else {
				((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.detail.twitter.text"))
					.setText(ResourceUtil.getString("hsp.profile.userprofile.detail.private"));
			}	
		}
		
		// Same handling as Twitter: skipped for a missing or empty ID, "private" when not exposed,
		// and the name lookup falls back to the ID.
		final String facebookId = detailedProfile
				.getIdpID(HSPDetailedProfile.HSPIDPCode.HSP_IDP_FACEBOOK);
		if (facebookId != null && facebookId.length() > 0) {
			if (detailedProfile.isIdpIDExposed(HSPDetailedProfile.HSPIDPCode.HSP_IDP_FACEBOOK)) {

				HSPFacebook.requestUserName(facebookId,
						new HSPFacebook.HSPFacebookRequestUserNameCB() {
							@Override
							public void onUserNameReceive(String userName,
									HSPResult result) {
								String facebookName = facebookId;

								if (!result.isSuccess() || userName == null) {
									Log.d(TAG,
											"get user facebook screenName fail :: "
													+ result);
								} else {
									facebookName = userName;
								}

								((TextView) mMainView
										.findViewWithTag("hsp.profile.userprofile.detail.facebook.text"))
										.setText(facebookName);
							}
						});
			} else {
				((TextView) mMainView
						.findViewWithTag("hsp.profile.userprofile.detail.facebook.text"))
						.setText(ResourceUtil
								.getString("hsp.profile.userprofile.detail.private"));
			}
		}
		// Runs as soon as the requests above have been started, before any of their callbacks have
		// run.
		DialogManager.closeProgressDialog();
	}
}
