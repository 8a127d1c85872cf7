/*
 * Shows the player's account details. It loads the profile behind a progress dialog, then writes
 * the display member number and either the linked account's user id or the text GUEST. A linked
 * account gets a reconnect button that, after confirmation, logs out and closes every view. A
 * guest gets a connect button that stores a guest-mapping flag in shared preferences and launches
 * the auth.mapping web view. Which branch runs depends only on the OAuth info returned by
 * HSPSilosService.
 */
package com.ixrorio.hsp.ui.view.jp.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.OAuthInfo;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.ProfileUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.StringUtil;

public class MyProfileAccountInfoView extends ContentViewContainer {
	/**
	 * Field initializers run after super(uriFromLink), so the layout is inflated before the
	 * constructor body passes it to setView.
	 */
	private final ViewGroup mMainView = (ViewGroup)ResourceUtil.getLayout("hsp_profile_myprofile_jp_accountinfo");
	
	public MyProfileAccountInfoView(HSPUiUri uriFromLink) {
		super(uriFromLink);

		setView(mMainView);

		showView();
	}

	/**
	 * The callback closes the progress dialog first, whatever the result; on failure it only shows
	 * an error alert and leaves the fields unfilled.
	 */
	private void showView() {
		DialogManager.showProgressDialog();
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
			@Override
			public void onMyProfileLoad(HSPMyProfile myProfile, HSPResult result) {
				DialogManager.closeProgressDialog();
				if (result.isSuccess()) {
					showMyAccountInfo(myProfile);
				}
				else {
					HSPResultUtil.showErrorAlertDialog(result);
				}
			}
		});
	}
	
	private void showMyAccountInfo(HSPMyProfile myProfile) {
		final long memberSno = ProfileUtil.getDisplayMemberNo(myProfile.getMemberNo());
		final OAuthInfo oAuthInfo = HSPSilosService.getOAuthInfo();

		((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.memberno.text")).setText(Long.toString(memberSno));

		// The linked branch needs a non-null OAuthInfo and a non-empty user id; a null info or an
		// empty id falls through to the guest branch.
		if (!(oAuthInfo == null || StringUtil.isEmpty(oAuthInfo.getUserId()))) {
			((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.text")).setText(oAuthInfo.getUserId());

			Button reconnect = (Button)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.reconnect");
			reconnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogManager.showAlertDialogWithOkCancelButton(
							ResourceUtil.getString("hsp.profile.myprofile.accountinfo.hangameid.reconnect.alert"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									DialogManager.showProgressDialog();
									// On a successful logout, closeAllView dismisses all open
									// views; on failure the user stays here and sees an error
									// alert.
									HSPCore.getInstance().logout(new HSPCore.HSPLogoutCB() {
										@Override
										public void onLogout(HSPResult result) {
											DialogManager.closeProgressDialog();
								    		if (result.isSuccess()) {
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
			// Only the button for the active branch is made visible here; the other keeps the
			// visibility set by the layout.
			reconnect.setVisibility(View.VISIBLE);
		}
		// Case for guest login
		else {
			((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.text")).setText("GUEST");

			final SharedPreferences pref = ResourceUtil.getContext().getSharedPreferences(HSPLoginService.PREF_NAME, Context.MODE_PRIVATE);
			Button connect = (Button)mMainView.findViewWithTag("hsp.profile.myprofile.accountinfo.hangameid.connect");
			connect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 게스트 계정 연동 중임을 표시하고 연동 웹뷰를 연다.
					pref.edit().putString("guestMapping", "true").commit();
					HSPUiUri uriWebview = HSPUiFactory.getUiUri("auth.mapping");
					// The mapping page URL is built from an empty argument, and the provider name
					// and auth type are passed as fixed strings.
					uriWebview.setParameter("weburl", AuthPageUrlUtil.getMappingPageUrl(""));
					uriWebview.setParameter("oAuthProviderName", "ixrorio");
					uriWebview.setParameter("authType", "mapping");
					HSPUiLauncher.getInstance().launch(uriWebview);
				}
			});
			connect.setVisibility(View.VISIBLE);
		}
	}
}
