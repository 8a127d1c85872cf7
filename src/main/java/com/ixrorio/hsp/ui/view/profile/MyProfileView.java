/*
 * Shows my profile. The constructor inflates the layout and binds three navigation entries, and
 * onResume reloads my profile each time to fill the nickname, photo and today's words. The
 * progress dialog opened by loadMyProfile is closed by the detailed-profile answer through
 * MyProfileViewHelper.done. The photo download runs alongside and never touches the dialog.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.GnbView;
import com.ixrorio.hsp.util.BitmapUtil;

/**
 * My photo, nickname and today's words, with entries to the detail, recently played games and
 * follow screens.
 */
public class MyProfileView extends ContentViewContainer {
	private final ViewGroup mMainView;

	public MyProfileView(HSPUiUri uri) {
		super(uri);
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile");
		setView(mMainView);

		// Each call hands GnbView a tag in this layout and a UI URI name: detail, recently played
		// games and social.follow.
		GnbView.setEntry(mMainView, "hsp.profile.myprofile.detail", "profile.myprofile.detail");
		GnbView.setEntry(mMainView, "hsp.profile.myprofile.recentplayedgame", "profile.recentplayedgamelist");
		GnbView.setEntry(mMainView, "hsp.profile.myprofile.follow", "social.follow");
	}

	/** Loads my profile each time the view shows, first or after a setting screen closes. */
	@Override
	protected void onResume() {
		super.onResume();
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(HSPMyProfile myProfile) {
				((TextView) mMainView.findViewWithTag("hsp.profile.myprofile.nickname.text")).setText(myProfile.getNickname());
				showPhoto(myProfile);
				// Nickname and photo are filled at once from the profile itself; today's words
				// need this second call, whose answer closes the progress dialog through done.
				myProfile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
					@Override
					public void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result) {
						if (MyProfileViewHelper.done(result)) {
							((TextView) mMainView.findViewWithTag("hsp.profile.myprofile.todaywords.text")).setText(detailedProfile.getTodayWords());
						}
					}
				});
			}
		});
	}

	/**
	 * Without a downloaded image the layout's default photo stays; tapping the photo opens it large.
	 */
	private void showPhoto(final HSPMyProfile myProfile) {
		final ImageView photo = (ImageView) mMainView.findViewWithTag("hsp.profile.myprofile.photo");
		myProfile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
			@Override
			public void onProfileImageDownload(Bitmap image, HSPResult result) {
				if (result.isSuccess() && image != null) {
					// The downloaded bitmap goes in through BitmapUtil.getRoundPicture; a failed
					// result or a null bitmap leaves whatever the view already shows.
					photo.setImageDrawable(BitmapUtil.getRoundPicture(image));
				}
			}
		});
		// The listener is set again on every resume, replacing the previous one. It passes
		// getProfileImageURL(false) as imageUrl, the parameter UserProfileImageView checks first.
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HSPUiUri uri = HSPUiFactory.getUiUri("profile.imageview");
				uri.setParameter("imageUrl", myProfile.getProfileImageURL(false));
				HSPUiLauncher.getInstance().launch(uri);
			}
		});
	}
}
