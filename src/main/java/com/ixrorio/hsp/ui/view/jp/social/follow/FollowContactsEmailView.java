/*
 * Overrides how FollowContactsView finds members, so that members are queried by e-mail address.
 */
package com.ixrorio.hsp.ui.view.jp.social.follow;

import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.social.follow.FollowContactsView;

import java.util.List;

/**
 * The people in my address book in Japan (social.follow.contacts), where the address book gives
 * e-mail addresses: members are found by the address they registered.
 */
public class FollowContactsEmailView extends FollowContactsView {

	public FollowContactsEmailView(HSPUiUri uri) {
		super(uri);
	}

	/**
	 * The list holds e-mail addresses here; the phone-number callback type is kept from the
	 * superclass signature.
	 */
	@Override
	protected void queryMembers(List<String> emails, HSPSocial.HSPQueryMembersByPhoneNosCB cb) {
		HSPSocial.queryMembersByEmails(emails, cb);
	}
}
