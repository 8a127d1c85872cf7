/*
 * Shows the member's display number and opens two sub-pages from it: account info and reset. The
 * constructor inflates a layout through getViewLayout and starts an asynchronous profile load
 * through showView. On success, showAccountInfo fills the number and attaches the click listeners.
 * getViewLayout, showView and getMemberNoOnClickListener are protected, so a subclass can swap the
 * layout or the member-number action while keeping the tag-based lookups.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.ProfileUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

public class MyProfileAccountView extends ContentViewContainer {
	/**
	 * Protected so that subclasses overriding showView or the listeners can reach the same
	 * widgets.
	 */
	protected final ViewGroup mMainView;
	
	public MyProfileAccountView(HSPUiUri uri) {
		super(uri);
		// getViewLayout and showView are called from this constructor. Overrides therefore run
		// before any subclass field initializers, and must not depend on them.
		mMainView = getViewLayout();
		setView(mMainView);
		showView();
	}
	
	protected ViewGroup getViewLayout() {
		return (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_account");
	}
	
	protected void showView() {
		DialogManager.showProgressDialog();
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
			@Override
			public void onMyProfileLoad(HSPMyProfile profile, HSPResult result) {
				if (result.isSuccess())
					showAccountInfo(profile);
				else
					HSPResultUtil.showErrorAlertDialog(result);
			}
		});
	}
	
	private void showAccountInfo(final HSPMyProfile myProfile) {
		final long displayMemberNo = ProfileUtil.getDisplayMemberNo(myProfile.getMemberNo());
		((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.detail.memberno.text")).setText(Long.toString(displayMemberNo));
		
		// Only in Korea or global locales is the member-number row clickable and the reset notice
		// shown. Elsewhere the number is plain text.
		if (HSPLocaleUtil.isKorea() || HSPLocaleUtil.isGlobal()) {
			mMainView.findViewWithTag("hsp.profile.myprofile.detail.memberno").setOnClickListener(getMemberNoOnClickListener(myProfile));
			mMainView.findViewWithTag("hsp.profile.myprofile.detail.reset.notice").setVisibility(View.VISIBLE);
		}
		// The reset action is attached in every locale.
		mMainView.findViewWithTag("hsp.profile.myprofile.detail.reset").setOnClickListener(getResetOnClickListener(myProfile));
		
		DialogManager.closeProgressDialog();
	}
	
	protected View.OnClickListener getMemberNoOnClickListener(final HSPMyProfile myProfile) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HSPUiUri uri = HSPUiFactory.getUiUri("profile.myprofile.accountinfo");
				String ixrorioId;
				
				// The ID source matches MyProfileAccountInfoView: the profile in the Ixrorio
				// domain, OAuth login info otherwise.
				if (HSPServiceDomain.isIxrorio() == true) {
					ixrorioId = myProfile.getIxrorioID();
				}
				else {
					ixrorioId = HSPSilosService.getOAuthInfo().getUserId();
				}
				
				// Only null skips the parameter. An empty ID is still passed on, whereas
				// MyProfileAccountInfoView treats an empty ID as missing.
				if (ixrorioId != null) {
					uri.setParameter("ixrorioId", ixrorioId);
				}
				// The ID is read at click time, not when the listener is built, so it reflects the
				// OAuth info current at that moment.
				HSPUiLauncher.getInstance().launch(uri);
			}
		};
	}
	
	private View.OnClickListener getResetOnClickListener(final HSPMyProfile myProfile) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HSPUiUri uri = HSPUiFactory.getUiUri("profile.myprofile.accountinfo.reset");
				// Unlike the member-number action, this reads the Ixrorio ID in every service
				// domain.
				String ixrorioId = myProfile.getIxrorioID();
				// As with the member-number action, the parameter is set only when the ID is
				// non-null.
				if (ixrorioId != null) {
					uri.setParameter("ixrorioId", ixrorioId);
				}
				HSPUiLauncher.getInstance().launch(uri);
			}
		};
	}
}
