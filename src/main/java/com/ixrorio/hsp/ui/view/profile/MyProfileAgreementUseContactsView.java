/*
 * Shows the address book agreement with agree and disagree buttons. Agree chains
 * MyProfileViewHelper.loadMyProfile and confirmToUseAddressbook(true). When
 * MyProfileViewHelper.done accepts the result, it launches the contacts follow screen, flagged to
 * close this one.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Asks to agree to the use of the address book. Agreeing turns it on for my profile and opens the
 * contacts follow screen in this view's place; declining just closes the view.
 */
public class MyProfileAgreementUseContactsView extends ContentViewContainer {
	public MyProfileAgreementUseContactsView(HSPUiUri uri) {
		super(uri);
		ViewGroup mainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_agreement_usecontacts");
		setView(mainView);

		mainView.findViewWithTag("hsp.profile.myprofile.agreement.usecontacts.agree").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agree();
			}
		});
		mainView.findViewWithTag("hsp.profile.myprofile.agreement.usecontacts.disagree").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining sends nothing to the server.
				closeView();
			}
		});
	}

	private void agree() {
		MyProfileViewHelper.loadMyProfile(new MyProfileViewHelper.Loaded() {
			@Override
			public void onLoad(HSPMyProfile myProfile) {
				myProfile.confirmToUseAddressbook(true, new HSPMyProfile.HSPConfirmToUseAddressbookCB() {
					@Override
					public void onConfirm(HSPResult result) {
						// A result that the helper rejects leaves this view open.
						if (MyProfileViewHelper.done(result)) {
							HSPUiUri uri = HSPUiFactory.getUiUri("social.follow.contacts");
							// Set so that the launched screen takes this view's place.
							uri.setParameter("_closecurrentview", "true");
							HSPUiLauncher.getInstance().launch(uri);
						}
					}
				});
			}
		});
	}
}
