package com.ixrorio.hsp.ui.view.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.social.FollowingListAdapter;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 비교할 친구 선택 화면 (achievement.vs.select, ranking.vs.select): the members I follow. A tap
 * opens the comparison that matches the name this view was launched under (FollowingListAdapter).
 */
public class VsSelectFriendView extends ContentViewContainer {

	private final ViewGroup mMainView;
	private final String mAction;
	private final Map<Long, Integer> mOnlineMap = new HashMap<Long, Integer>();
	private FollowingListAdapter mAdapter;

	public VsSelectFriendView(HSPUiUri uri) {
		super(uri);
		mAction = uri.getName();
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_social_list_layout");
		setView(mMainView);
		showView();
	}

	@Override
	protected void onClose() {
		if (mAdapter != null) {
			mAdapter.clearCache();
		}
	}

	private void showView() {
		DialogManager.showProgressDialog();
		HSPSocial.queryFollowingMembers(0, 500, new HSPSocial.HSPQueryFollowingMembersCB() {
			@Override
			public void onMembersReceive(final List<Long> memberNos, HSPResult result) {
				if (!result.isSuccess() || memberNos.isEmpty()) {
					DialogManager.closeProgressDialog();
					if (result.isSuccess()) {
						mMainView.findViewWithTag("hsp.social.list.layout.list").setVisibility(View.GONE);
						mMainView.findViewWithTag("hsp.social.list.layout.empty").setVisibility(View.VISIBLE);
					} else {
						HSPResultUtil.showErrorAlertDialog(result);
					}
					return;
				}
				// Profiles load even when the game-number query fails; everyone is then shown offline.
				HSPProfile.queryCurrentGameNos(memberNos, new HSPProfile.HSPQueryCurrentGameNosCB() {
					@Override
					public void onCurrentGameNosReceive(Map<Long, Integer> gameNoMap, HSPResult result) {
						if (result.isSuccess() && gameNoMap != null) {
							mOnlineMap.putAll(gameNoMap);
						}
						HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
							@Override
							public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
								DialogManager.closeProgressDialog();
								if (!result.isSuccess()) {
									HSPResultUtil.showErrorAlertDialog(result);
									return;
								}
								mAdapter = new FollowingListAdapter(ResourceUtil.getContext(),
										ResourceUtil.getResourceId("hsp.social.list.row", "layout"), mAction,
										new ArrayList<HSPProfile>(profiles), new ArrayList<HSPGame>(), mOnlineMap);
								((ListView) mMainView.findViewWithTag("hsp.social.list.layout.list")).setAdapter(mAdapter);
							}
						});
					}
				});
			}
		});
	}
}
