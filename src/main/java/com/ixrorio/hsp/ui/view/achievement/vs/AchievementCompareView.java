package com.ixrorio.hsp.ui.view.achievement.vs;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPAchievement;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 업적 비교 화면 (achievement.vs): the owner's achievements beside the opponent's, row by row.
 * Parameters "gameNo", "ownermemberNo", "opponentmemberNo". Without an opponent it hands over to
 * the friend picker (achievement.vs.select), which opens this screen again with the one picked.
 */
public class AchievementCompareView extends ContentViewContainer {
	private static final String TAG = "AchievementCompareView";

	private final ViewGroup mMainView;
	private int mGameNo;
	private long mOwnerMemberNo;
	private long mOpponentMemberNo;
	private AchievementCompareAdapter mAdapter;

	public AchievementCompareView(HSPUiUri uri) {
		super(uri);
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_achievement_vs");
		setView(mMainView);

		mGameNo = HSPCore.getInstance().getGameNo();
		mOwnerMemberNo = HSPCore.getInstance().getMemberNo();
		try {
			if (uri.getParameter("gameNo") != null) {
				mGameNo = Integer.parseInt(uri.getParameter("gameNo"));
			}
			if (uri.getParameter("ownermemberNo") != null) {
				mOwnerMemberNo = Long.parseLong(uri.getParameter("ownermemberNo"));
			}
			if (uri.getParameter("opponentmemberNo") == null) {
				selectOpponent("achievement.vs.select");
				return;
			}
			mOpponentMemberNo = Long.parseLong(uri.getParameter("opponentmemberNo"));
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString(), e);
			return;
		}
		showView();
	}

	/**
	 * Opens the picker (once this view is shown) in place of this empty view, so that the
	 * comparison the picker opens takes its place.
	 */
	public static void selectOpponent(String selectUriName) {
		HSPUiUri selectUri = HSPUiFactory.getUiUri(selectUriName);
		selectUri.setParameter("_closecurrentview", "true");
		HSPUiLauncher.getInstance().launch(selectUri);
	}

	@Override
	protected void onClose() {
		if (mAdapter != null) {
			mAdapter.clearCache();
		}
	}

	private void showView() {
		DialogManager.showProgressDialog();
		HSPProfile.loadProfiles(Arrays.asList(mOwnerMemberNo, mOpponentMemberNo), new HSPProfile.HSPLoadProfilesCB() {
			@Override
			public void onProfilesLoad(final List<HSPProfile> profiles, HSPResult result) {
				if (!result.isSuccess()) {
					DialogManager.closeProgressDialog();
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				HSPAchievement.loadAchievements(mGameNo, mOwnerMemberNo, new HSPAchievement.HSPLoadAchievementsCB() {
					@Override
					public void onAchievementsLoad(final List<HSPAchievement> achievements, int totalScore, int totalCount,
							final int ownerAchievedScore, int totalAchievedCount, HSPResult result) {
						if (!result.isSuccess()) {
							DialogManager.closeProgressDialog();
							HSPResultUtil.showErrorAlertDialog(result);
							return;
						}
						HSPAchievement.loadAchievements(mGameNo, mOpponentMemberNo, new HSPAchievement.HSPLoadAchievementsCB() {
							@Override
							public void onAchievementsLoad(List<HSPAchievement> vsAchievements, int totalScore, int totalCount,
									int opponentAchievedScore, int totalAchievedCount, HSPResult result) {
								DialogManager.closeProgressDialog();
								if (!result.isSuccess()) {
									HSPResultUtil.showErrorAlertDialog(result);
									return;
								}
								showRecords(profiles, achievements, ownerAchievedScore, vsAchievements, opponentAchievedScore);
							}
						});
					}
				});
			}
		});
	}

	/** Both lists hold the same game's achievements in the same order, so rows pair by index. */
	private void showRecords(List<HSPProfile> profiles, List<HSPAchievement> achievements, int ownerScore,
			List<HSPAchievement> vsAchievements, int opponentScore) {
		((TextView) mMainView.findViewWithTag("hsp.achievement.vs.owner")).setText(ResourceUtil.getString(
				"hsp.achievement.vs.total", profiles.get(0).getNickname(), ownerScore));
		((TextView) mMainView.findViewWithTag("hsp.achievement.vs.opponent")).setText(ResourceUtil.getString(
				"hsp.achievement.vs.total", profiles.get(1).getNickname(), opponentScore));

		List<AchievementRecord> records = new ArrayList<AchievementRecord>();
		for (int i = 0; i < Math.min(achievements.size(), vsAchievements.size()); i++) {
			records.add(new AchievementRecord(achievements.get(i), vsAchievements.get(i)));
		}
		mAdapter = new AchievementCompareAdapter(ResourceUtil.getContext(),
				ResourceUtil.getResourceId("hsp.achievement.vs.record", "layout"), records);
		((ListView) mMainView.findViewWithTag("hsp.achievement.vs.listview")).setAdapter(mAdapter);
	}
}
