/*
 * Compares two members ranking by ranking; the game, owner and opponent numbers and the main view
 * come from VsView. showView reuses RankingListView.loadRankingScores for the owner, then queries
 * the opponent under the same keys so both columns line up per ranking. The dialog closes after
 * the opponent query, and the header then names both players.
 */
package com.ixrorio.hsp.ui.view.ranking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPRanking;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPScore;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.achievement.vs.VsView;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.List;

/**
 * 랭킹 비교 화면 (ranking.vs): each ranking of the game with the owner's and the opponent's grade
 * and score. Without an opponent the friend picker is ranking.vs.select.
 */
public class RankingVsView extends VsView {

	public RankingVsView(HSPUiUri uri) {
		super(uri, "hsp_ranking_list", "ranking.vs.select");
	}

	@Override
	protected void showView(final HSPProfile owner, final HSPProfile opponent) {
		RankingListView.loadRankingScores(mGameNo, mOwnerMemberNo, new RankingListView.RankingScoresLoaded() {
			@Override
			public void onLoad(final List<HSPRanking> rankings, final List<HSPScore> ownerScores) {
				List<HSPRanking.HSPRankingKey> keys = RankingListView.getRankingKeys(rankings);
				// The keys come from the same rankings list, in the same order, as the owner's
				// query, so findScore pairs both sides on one ranking.
				HSPRanking.queryScores(mOpponentMemberNo, mGameNo, keys, new HSPRanking.HSPQueryScoresCB() {
					@Override
					public void onScoresReceive(final List<HSPScore> opponentScores, HSPResult result) {
						DialogManager.closeProgressDialog();
						if (!result.isSuccess()) {
							HSPResultUtil.showErrorAlertDialog(result);
							return;
						}
						((TextView) mMainView.findViewWithTag("hsp.ranking.header")).setText(ResourceUtil.getString(
								"hsp.ranking.vs.title", owner.getNickname(), opponent.getNickname()));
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
		});
	}

	private static String scoreCell(HSPScore score) {
		// A member with no score here shows only the none grade, with no score part. Otherwise
		// both texts fill hsp.ranking.vs.cell; for example, grade text G and score 1500 pass as G
		// and "1500".
		if (score == null) {
			return RankingListView.gradeText(null);
		}
		return ResourceUtil.getString("hsp.ranking.vs.cell", RankingListView.gradeText(score), RankingListView.scoreText(score));
	}
}
