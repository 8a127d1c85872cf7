package com.ixrorio.hsp.ui.view.ranking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPRanking;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPScore;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.achievement.vs.AchievementCompareView;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * 랭킹 비교 화면 (ranking.vs): each ranking of the game with the owner's and the opponent's grade
 * and score. Parameters "gameNo", "ownermemberNo", "opponentmemberNo"; without an opponent it
 * hands over to the friend picker (ranking.vs.select).
 */
public class RankingVsView extends ContentViewContainer {
	private static final String TAG = "RankingVsView";

	private final ViewGroup mMainView;
	private int mGameNo;
	private long mOwnerMemberNo;
	private long mOpponentMemberNo;

	public RankingVsView(HSPUiUri uri) {
		super(uri);
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_ranking_list");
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
				AchievementCompareView.selectOpponent("ranking.vs.select");
				return;
			}
			mOpponentMemberNo = Long.parseLong(uri.getParameter("opponentmemberNo"));
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString(), e);
			return;
		}
		showView();
	}

	private void showView() {
		DialogManager.showProgressDialog();
		HSPRanking.loadRankings(mGameNo, new HSPRanking.HSPLoadRankingsCB() {
			@Override
			public void onRankingsLoad(final List<HSPRanking> rankings, int repFactor, HSPRanking.HSPRankingPeriod repPeriod,
					HSPResult result) {
				if (!result.isSuccess()) {
					DialogManager.closeProgressDialog();
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				final List<HSPRanking.HSPRankingKey> keys = RankingListView.getRankingKeys(rankings);
				HSPRanking.queryScores(mOwnerMemberNo, mGameNo, keys, new HSPRanking.HSPQueryScoresCB() {
					@Override
					public void onScoresReceive(final List<HSPScore> ownerScores, HSPResult result) {
						if (!result.isSuccess()) {
							DialogManager.closeProgressDialog();
							HSPResultUtil.showErrorAlertDialog(result);
							return;
						}
						HSPRanking.queryScores(mOpponentMemberNo, mGameNo, keys, new HSPRanking.HSPQueryScoresCB() {
							@Override
							public void onScoresReceive(List<HSPScore> opponentScores, HSPResult result) {
								if (!result.isSuccess()) {
									DialogManager.closeProgressDialog();
									HSPResultUtil.showErrorAlertDialog(result);
									return;
								}
								showScores(rankings, ownerScores, opponentScores);
							}
						});
					}
				});
			}
		});
	}

	private void showScores(final List<HSPRanking> rankings, final List<HSPScore> ownerScores, final List<HSPScore> opponentScores) {
		HSPProfile.loadProfiles(Arrays.asList(mOwnerMemberNo, mOpponentMemberNo), new HSPProfile.HSPLoadProfilesCB() {
			@Override
			public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
				DialogManager.closeProgressDialog();
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				((TextView) mMainView.findViewWithTag("hsp.ranking.header")).setText(ResourceUtil.getString(
						"hsp.ranking.vs.title", profiles.get(0).getNickname(), profiles.get(1).getNickname()));
				((ListView) mMainView.findViewWithTag("hsp.ranking.listview")).setAdapter(new ArrayAdapter<HSPRanking>(
						ResourceUtil.getContext(), ResourceUtil.getResourceId("hsp.ranking.item", "layout"), rankings) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						HSPRanking ranking = getItem(position);
						return RankingListView.getRow(ranking.getName(), scoreCell(RankingListView.findScore(ownerScores, ranking)),
								scoreCell(RankingListView.findScore(opponentScores, ranking)));
					}
				});
			}
		});
	}

	private static String scoreCell(HSPScore score) {
		if (score == null) {
			return RankingListView.gradeText(null);
		}
		return ResourceUtil.getString("hsp.ranking.vs.cell", RankingListView.gradeText(score), RankingListView.scoreText(score));
	}
}
