/*
 * Shows a profile picture full size. The imageUrl parameter is used when present; otherwise the
 * memberNo profile is loaded alone and its image URL is used. Both paths end in showImage, which
 * fetches the bitmap through HSPData.image, and a tap on the image closes the view.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrorio.hsp.HSPData;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * A profile image, large: the imageUrl parameter, or the image of the memberNo member. Without an
 * image the layout's default photo stays. A tap closes the view.
 */
public class UserProfileImageView extends ContentViewContainer {
	private static final String TAG = "UserProfileImageView";
	private final ImageView mImage;

	public UserProfileImageView(HSPUiUri uri) {
		super(uri);
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_imageview");
		setView(mainView);
		mImage = (ImageView) mainView.findViewWithTag("hsp.profile.imageview.image");
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});

		// imageUrl wins when both parameters are set; with neither, nothing is loaded and the
		// layout's picture stays.
		if (uri.getParameter("imageUrl") != null) {
			showImage(uri.getParameter("imageUrl"));
		} else if (uri.getParameter("memberNo") != null) {
			DialogManager.showProgressDialog();
			// memberNo is parsed as a long and sent as a one-element list, so the first profile in
			// the answer is the one asked for.
			HSPProfile.loadProfiles(Collections.singletonList(Long.parseLong(uri.getParameter("memberNo"))), new HSPProfile.HSPLoadProfilesCB() {
				@Override
				public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
					if (MyProfileViewHelper.done(result)) {
						showImage(profiles.get(0).getProfileImageURL(false));
					}
				}
			});
		}
	}

	/** Shows the picture at imageUrl, an address on the HSP server (as HSPData.url gives it). */
	private void showImage(final String imageUrl) {
		if (imageUrl == null) {
			return;
		}
		// A URL that begins with HSPData.url("") loses that prefix: prefix B followed by path P
		// reaches HSPData.image as P alone. Any other URL goes through unchanged.
		String server = HSPData.url("");
		HSPData.image(imageUrl.startsWith(server) ? imageUrl.substring(server.length()) : imageUrl, new HSPData.Done<Bitmap>() {
			@Override
			public void done(Bitmap image, HSPResult result) {
				// A null image with a successful result passes silently; only a failure is logged,
				// and the default picture stays in either case.
				if (image != null) {
					mImage.setImageBitmap(image);
				} else if (!result.isSuccess()) {
					Log.w(TAG, "image " + imageUrl + " failed: " + result);
				}
			}
		});
	}
}
