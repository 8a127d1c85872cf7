/*
 * Lists the player's followers: onCreate asks for the first 500 follower numbers and hands them to
 * showFollowAddList. That method loads the followed profiles and the followers' profiles and hides
 * the follow button on members already followed.
 */
package com.ixrorio.hsp.ui.view.social.follow;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.social.SocialListView;

import java.util.List;

/**
 * The members who follow me (social.follow.followers), each with a follow button unless I follow
 * them already.
 */
public class FollowFollowersView extends SocialListView {

	public FollowFollowersView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected void onCreate() {
		DialogManager.showProgressDialog();
		HSPSocial.queryFollowerMembers(0, 500, new HSPSocial.HSPQueryMembersCB() {
			public void onMembersReceive(List<Long> memberNos, HSPResult result) {
				if (!isFailed(result, "queryFollowerMembers")) {
					showFollowAddList(memberNos);
				}
			}
		});
	}
}
