/*
 * Shows one of two lists, picked once in the constructor from the socialListType parameter: the
 * members the player follows, or the members recommended to the player. Both branches fetch member
 * numbers, load game numbers and profiles through SocialListView, and then show an adapter. The
 * following list then fills mGameList: it runs one game lookup per distinct recently played game
 * number. Each answer goes into the list the adapter already holds and triggers a redraw.
 */
package com.ixrorio.hsp.ui.view.social;

import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.GameDataUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The members I follow (social.followinglist), or with socialListType=recommendList the members
 * recommended to me (social.recommendlist).
 */
public class FollowingListView extends SocialListView {
	/**
	 * Fixed at construction: any socialListType other than exactly "recommendList", or none, gives
	 * the following list.
	 */
	private final boolean mIsRecommendList;
	/**
	 * The FollowingListAdapter holds this same list, which is filled after the rows are shown, in
	 * whatever order the game lookups answer.
	 */
	private final List<HSPGame> mGameList = new ArrayList<HSPGame>();

	public FollowingListView(HSPUiUri uri) {
		super(uri);
		mIsRecommendList = "recommendList".equals(uri.getParameter("socialListType"));
	}

	@Override
	protected void onCreate() {
		DialogManager.showProgressDialog();
		if (mIsRecommendList) {
			HSPSocial.queryRecommendedMembers(0, 500, new HSPSocial.HSPQueryMembersCB() {
				public void onMembersReceive(List<Long> memberNos, HSPResult result) {
					if (!isFailed(result, "queryRecommendedMembers")) {
						loadProfiles(memberNos, new ProfilesLoaded() {
							public void onLoad(List<HSPProfile> profiles) {
								showList(new FollowingRecommendListAdapter(ResourceUtil.getContext(), getRowLayout(), profiles, mOnlineMap));
							}
						});
					}
				}
			});
			// Without this return, the following list would also be requested and would replace
			// the recommended one.
			return;
		}
		loadFollowingProfiles(new ProfilesLoaded() {
			public void onLoad(List<HSPProfile> profiles) {
				FollowingListAdapter adapter = new FollowingListAdapter(ResourceUtil.getContext(), getRowLayout(), "social.followinglist", profiles, mGameList, mOnlineMap);
				showList(adapter);
				// Runs after showList, so the rows appear at once and game names fill in as each
				// lookup answers.
				loadGames(profiles, adapter);
			}
		});
	}

	/** Adds the game each member played last to the adapter's game list as it arrives. */
	private void loadGames(List<HSPProfile> profiles, final FollowingListAdapter adapter) {
		// The set removes duplicates: ten followed members with the same recent game give one
		// lookup, not ten.
		Set<Integer> gameNos = new HashSet<Integer>();
		for (HSPProfile profile : profiles) {
			gameNos.add(profile.getRecentPlayedGameNo());
		}
		for (Integer gameNo : gameNos) {
			GameDataUtil.getGame(gameNo, new GameDataUtil.GetGameCallback() {
				public void onLoadGameName(HSPGame game, HSPResult result) {
					// A failed or empty lookup adds nothing and shows no alert; rows of that game
					// stay without it.
					if (result.isSuccess() && game != null) {
						mGameList.add(game);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
}
