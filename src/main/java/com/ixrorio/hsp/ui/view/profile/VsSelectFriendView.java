package com.ixrorio.hsp.ui.view.profile;

import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.social.FollowingListAdapter;
import com.ixrorio.hsp.ui.view.social.SocialListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 비교할 친구 선택 화면 (achievement.vs.select, ranking.vs.select): the members I follow. A tap
 * opens the comparison that matches the name this view was launched under (FollowingListAdapter).
 */
public class VsSelectFriendView extends SocialListView {
	private FollowingListAdapter mAdapter;

	public VsSelectFriendView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected void onCreate() {
		DialogManager.showProgressDialog();
		loadFollowingProfiles(new ProfilesLoaded() {
			public void onLoad(List<HSPProfile> profiles) {
				mAdapter = new FollowingListAdapter(ResourceUtil.getContext(), getRowLayout(), getUiUri().getName(), profiles,
						new ArrayList<HSPGame>(), mOnlineMap);
				showList(mAdapter);
			}
		});
	}

	@Override
	protected void onClose() {
		// The adapter is set only when the load finishes, so a view closed before then has nothing
		// to clear.
		if (mAdapter != null) {
			mAdapter.clearCache();
		}
	}
}
