/*
 * Shows the signed-in member's account details and offers account linking and logout. The
 * constructor inflates the layout and calls showView, which opens a progress dialog and loads the
 * profile asynchronously. On success, showMyAccountInfo fills the member number, nickname and ID
 * by view tag, then closes the dialog; on failure the error is shown instead. When no ID is found,
 * two connect buttons are wired, each sending a mapping request. A reconnect button, wired in
 * every case, logs out after confirmation and closes all views.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMappingType;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.ProfileUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

public class MyProfileAccountInfoView extends ContentViewContainer {
	/**
	 * Root of the inflated layout; every widget on this page is looked up from it by tag.
	 */
	private final ViewGroup mMainView;
	
	public MyProfileAccountInfoView(HSPUiUri uri) {
		super(uri);
		
		// The layout must be inflated before showView runs, because the profile callback writes
		// into mMainView.
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_accountinfo");
		setView(mMainView);
		
		showView();
	}

	private void showView() {
		DialogManager.showProgressDialog();
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
			@Override
			public void onMyProfileLoad(HSPMyProfile profile, HSPResult result) {
				if (result.isSuccess())
					showMyAccountInfo(profile);
				else
					HSPResultUtil.showErrorAlertDialog(result);
			}
		});
	}
	
	private void showMyAccountInfo(HSPMyProfile myProfile) {
		// The number shown comes from ProfileUtil.getDisplayMemberNo, not the raw value from
		// getMemberNo.
		long memberSno 		= ProfileUtil.getDisplayMemberNo(myProfile.getMemberNo());
		String nickname 	= myProfile.getNickname();
		String ixrorioId;
		
		// The ID comes from the profile in the Ixrorio domain and from the OAuth login info
		// otherwise.
		if (HSPServiceDomain.isIxrorio() == true) {
			ixrorioId = myProfile.getIxrorioID();
		}
		else {
			ixrorioId = HSPSilosService.getOAuthInfo().getUserId();
		}
		
		((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.memberno.text")).setText(Long.toString(memberSno));
		((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.nickname.text")).setText(nickname);
		
		// Null and an empty string are both treated as no ID. In that case the ID text is left
		// untouched and the two connect buttons are shown instead.
		if (ixrorioId != null && ixrorioId.length() > 0) {
			((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.text")).setText(ixrorioId);
		} else {
			Button ixrorioConnect = (Button)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.connect");
			ixrorioConnect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DialogManager.showProgressDialog();
					// This uses the overload without a mapping type. The callback only closes the
					// progress dialog and reports failure.
					HSPCore.getInstance().requestMappingToAccount(new HSPCore.HSPRequestMappingToAccountCB() {
						@Override
						public void onIdpIDMap(HSPResult result) {
							// The displayed ID is not refreshed; the mapping is made on the page
							// this opens.
							DialogManager.closeProgressDialog();
							if (!result.isSuccess()) {
								HSPResultUtil.showErrorAlertDialog(result);
							}
						}
					});
				}
			});
			// The connect buttons are made visible only in this branch, so a member with a
			// non-empty ID is never offered them.
			ixrorioConnect.setVisibility(View.VISIBLE);
			
			Button emailConnect = (Button)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.emailid.connect");
			emailConnect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DialogManager.showProgressDialog();
					// Same request as the Ixrorio button, but with the TOAST mapping type.
					HSPCore.getInstance().requestMappingToAccount(HSPMappingType.TOAST, new HSPCore.HSPRequestMappingToAccountCB() {
						@Override
						public void onIdpIDMap(HSPResult result) {
							DialogManager.closeProgressDialog();
							if (!result.isSuccess()) {
								HSPResultUtil.showErrorAlertDialog(result);
							}
						}
					});
				}
			});
			emailConnect.setVisibility(View.VISIBLE);
		}
		
		// The reconnect button is wired and shown in both branches, whether or not an ID was
		// found.
		Button reconnect = (Button)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.reconnect");
		reconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Logout starts only from the OK handler. The trailing null passes no handler for
				// cancel.
				DialogManager.showAlertDialogWithOkCancelButton(ResourceUtil.getString("hsp.profile.myprofile.accountinfo.hangameid.reconnect.alert"), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmation is dismissed first, so that only the progress dialog
						// stays on screen during the logout request.
						dialog.dismiss();
						DialogManager.showProgressDialog();
						HSPCore.getInstance().logout(new HSPCore.HSPLogoutCB() {
							@Override
							public void onLogout(HSPResult result) {
								DialogManager.closeProgressDialog();
								if (result.isSuccess()) {
									// On success, every open view is closed through closeAllView.
									// On failure, this page stays open and shows the error.
									closeAllView();
								} else {
									HSPResultUtil.showErrorAlertDialog(result);
								}
							}
						});
					}
				}, null);
			}
		});
		reconnect.setVisibility(View.VISIBLE);
		
		// This closes the progress dialog opened in showView, but only on the path where the
		// profile loaded.
		DialogManager.closeProgressDialog();
	}
}
