package com.ixrorio.hsp.ui.view.profile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.Collections;
import java.util.List;

/**
 * The profile image of the memberNo member (me without it), large. A tap closes the view.
 */
public class UserProfileImageView extends ContentViewContainer {
	public UserProfileImageView(HSPUiUri uri) {
		super(uri);
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_imageview");
		setView(mainView);
		final ImageView image = (ImageView) mainView.findViewWithTag("hsp.profile.imageview.image");
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});

		String memberNo = uri.getParameter("memberNo");
		long no = memberNo == null ? HSPCore.getInstance().getMemberNo() : Long.parseLong(memberNo);
		DialogManager.showProgressDialog();
		HSPProfile.loadProfiles(Collections.singletonList(no), new HSPProfile.HSPLoadProfilesCB() {
			@Override
			public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
				if (!result.isSuccess() || profiles.isEmpty()) {
					DialogManager.closeProgressDialog();
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				profiles.get(0).downloadProfileImage(false, new HSPProfile.HSPDownloadProfileImageCB() {
					@Override
					public void onProfileImageDownload(Bitmap bitmap, HSPResult result) {
						DialogManager.closeProgressDialog();
						if (result.isSuccess() && bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
