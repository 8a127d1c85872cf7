/*
 * Lists the members the player blocks: onCreate opens the progress dialog and asks for the first
 * 500 blocked member numbers. The base class then loads their game numbers and profiles, which go
 * to a BlockingListAdapter that also receives this view.
 */
package com.ixrorio.hsp.ui.view.social;

import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.List;

/**
 * The members I block (social.blockinglist), each with its unblock button.
 */
public class BlockingListView extends SocialListView {

	public BlockingListView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected void onCreate() {
		DialogManager.showProgressDialog();
		// Offset 0 and count 500, so blocked members past the 500th never appear; a failed query
		// stops here after isFailed's alert.
		HSPSocial.queryBlockingMembers(0, 500, new HSPSocial.HSPQueryMembersCB() {
			public void onMembersReceive(List<Long> memberNos, HSPResult result) {
				if (!isFailed(result, "queryBlockingMembers")) {
					loadProfiles(memberNos, new ProfilesLoaded() {
						public void onLoad(List<HSPProfile> profiles) {
							showList(new BlockingListAdapter(ResourceUtil.getContext(), getRowLayout(), profiles, BlockingListView.this, mOnlineMap));
						}
					});
				}
			}
		});
	}
}
