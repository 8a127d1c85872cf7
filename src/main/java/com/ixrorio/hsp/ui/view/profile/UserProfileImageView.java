package com.ixrorio.hsp.ui.view.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import java.io.InputStream;
import java.net.URL;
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

		if (uri.getParameter("imageUrl") != null) {
			showImage(uri.getParameter("imageUrl"));
		} else if (uri.getParameter("memberNo") != null) {
			DialogManager.showProgressDialog();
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

	private void showImage(final String imageUrl) {
		if (imageUrl == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(imageUrl).openStream()) {
					final Bitmap image = BitmapFactory.decodeStream(in);
					UiThreadUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (image != null) {
								mImage.setImageBitmap(image);
							}
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "image " + imageUrl + " failed: " + e);
				}
			}
		}).start();
	}
}
