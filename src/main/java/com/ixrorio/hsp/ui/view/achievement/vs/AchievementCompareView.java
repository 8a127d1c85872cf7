/*
 * Compares two members' achievements in one game, on top of VsView. showView loads the owner's
 * achievements and, only after that succeeds, the opponent's. The second callback closes the
 * progress dialog that VsView opened, fills each member's achieved-score header and pairs the two
 * lists into AchievementRecord rows for the adapter. The adapter's cache is cleared when the view
 * closes.
 */
package com.ixrorio.hsp.ui.view.achievement.vs;

import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPAchievement;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 업적 비교 화면 (achievement.vs): the owner's achievements beside the opponent's, row by row, each
 * member's achieved score above. Without an opponent the friend picker is achievement.vs.select.
 */
public class AchievementCompareView extends VsView {
	/**
	 * Null until both loads succeed.
	 */
	private AchievementCompareAdapter mAdapter;

	public AchievementCompareView(HSPUiUri uri) {
		super(uri, "hsp_achievement_vs", "achievement.vs.select");
	}

	@Override
	protected void onClose() {
		// This check covers a close that comes before the lists arrive, when no adapter exists
		// yet.
		if (mAdapter != null) {
			mAdapter.clearCache();
		}
	}

	@Override
	protected void showView(final HSPProfile owner, final HSPProfile opponent) {
		HSPAchievement.loadAchievements(mGameNo, mOwnerMemberNo, new HSPAchievement.HSPLoadAchievementsCB() {
			@Override
			public void onAchievementsLoad(final List<HSPAchievement> achievements, int totalScore, int totalCount,
					final int ownerAchievedScore, int totalAchievedCount, HSPResult result) {
				// A failure here shows the alert and stops, so the opponent's list is never
				// requested.
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				HSPAchievement.loadAchievements(mGameNo, mOpponentMemberNo, new HSPAchievement.HSPLoadAchievementsCB() {
					@Override
					public void onAchievementsLoad(List<HSPAchievement> vsAchievements, int totalScore, int totalCount,
							int opponentAchievedScore, int totalAchievedCount, HSPResult result) {
						// Closed before the result check, so a failure does not leave the dialog
						// up.
						DialogManager.closeProgressDialog();
						if (!result.isSuccess()) {
							HSPResultUtil.showErrorAlertDialog(result);
							return;
						}
						((TextView) mMainView.findViewWithTag("hsp.achievement.vs.owner")).setText(ResourceUtil.getString(
								"hsp.achievement.vs.total", owner.getNickname(), ownerAchievedScore));
						((TextView) mMainView.findViewWithTag("hsp.achievement.vs.opponent")).setText(ResourceUtil.getString(
								"hsp.achievement.vs.total", opponent.getNickname(), opponentAchievedScore));
						showRecords(achievements, vsAchievements);
					}
				});
			}
		});
	}

	/** Both lists hold the same game's achievements in the same order, so rows pair by index. */
	private void showRecords(List<HSPAchievement> achievements, List<HSPAchievement> vsAchievements) {
		List<AchievementRecord> records = new ArrayList<AchievementRecord>();
		// Pairing stops at the shorter list: 12 owner rows and 10 opponent rows give 10 records.
		for (int i = 0; i < Math.min(achievements.size(), vsAchievements.size()); i++) {
			records.add(new AchievementRecord(achievements.get(i), vsAchievements.get(i)));
		}
		mAdapter = new AchievementCompareAdapter(ResourceUtil.getContext(),
				ResourceUtil.getResourceId("hsp.achievement.vs.record", "layout"), records);
		((ListView) mMainView.findViewWithTag("hsp.achievement.vs.listview")).setAdapter(mAdapter);
	}
}
