/*
 * Lists a game's rankings with one member's grade and score in each, and provides helpers that
 * RankingVsView and RankingDetailView reuse. showView calls loadRankingScores, which loads the
 * rankings and then queries that member's scores under their keys. The adapter pairs each ranking
 * with its score through findScore, and gradeText, scoreText and getRow render the row. A tap
 * opens ranking.detail with parameters that RankingDetailView parses back.
 */
package com.ixrorio.hsp.ui.view.ranking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPRanking;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPScore;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.RankingUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 랭킹 목록 화면 (ranking.list): the game's rankings with the member's grade and score in each.
 * Parameters "gameNo" and "memberNo". A row opens ranking.detail for that ranking.
 */
public class RankingListView extends ContentViewContainer {
	private final ViewGroup mMainView;
	private int mGameNo;
	private long mMemberNo;

	public RankingListView(HSPUiUri uri) {
		super(uri);
		// The core's current game and member are passed as the fallback for a missing parameter;
		// the game number is narrowed to int.
		mGameNo = (int) getNumberParameter("gameNo", HSPCore.getInstance().getGameNo());
		mMemberNo = getNumberParameter("memberNo", HSPCore.getInstance().getMemberNo());
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_ranking_list");
		((TextView) mMainView.findViewWithTag("hsp.ranking.header")).setText(ResourceUtil.getString("hsp.ranking.list.title"));
		setView(mMainView);
		showView();
	}

	private void showView() {
		DialogManager.showProgressDialog();
		loadRankingScores(mGameNo, mMemberNo, new RankingScoresLoaded() {
			@Override
			public void onLoad(final List<HSPRanking> rankings, final List<HSPScore> scores) {
				// loadRankingScores leaves the dialog open on success, so it is closed here; on
				// failure it shows an alert and never calls back.
				DialogManager.closeProgressDialog();
				ListView listView = (ListView) mMainView.findViewWithTag("hsp.ranking.listview");
				listView.setAdapter(new ArrayAdapter<HSPRanking>(ResourceUtil.getContext(),
						ResourceUtil.getResourceId("hsp.ranking.item", "layout"), rankings) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						HSPRanking ranking = getItem(position);
						// The scores are the member's own, so a ranking they have no score in gets
						// null, which shows the none grade and an empty score cell.
						HSPScore score = findScore(scores, ranking);
						return getRow(ranking.getName(), gradeText(score), scoreText(score));
					}
				});
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// position indexes rankings directly because the adapter was built on that
						// same list.
						HSPRanking ranking = rankings.get(position);
						HSPUiUri detailUri = HSPUiFactory.getUiUri("ranking.detail");
						// Every value is a string that RankingDetailView parses back: gameNo and
						// factor as ints, and period by its enum name through valueOf.
						detailUri.setParameter("gameNo", Integer.toString(mGameNo));
						detailUri.setParameter("factor", Integer.toString(ranking.getFactor()));
						detailUri.setParameter("period", ranking.getPeriod().name());
						detailUri.setParameter("name", ranking.getName());
						HSPUiLauncher.getInstance().launch(detailUri);
					}
				});
			}
		});
	}

	/** Called with the game's rankings and the member's scores in them; errors are shown before it would be. */
	interface RankingScoresLoaded {
		void onLoad(List<HSPRanking> rankings, List<HSPScore> scores);
	}

	/** Loads the game's rankings, then the member's score in each. The progress dialog stays up on success. */
	static void loadRankingScores(final int gameNo, final long memberNo, final RankingScoresLoaded loaded) {
		// The calls must run in sequence because the score query needs keys built from the loaded
		// rankings. A failure at either step shows its alert and loaded is never called.
		HSPRanking.loadRankings(gameNo, new HSPRanking.HSPLoadRankingsCB() {
			@Override
			public void onRankingsLoad(final List<HSPRanking> rankings, int repFactor, HSPRanking.HSPRankingPeriod repPeriod,
					HSPResult result) {
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				HSPRanking.queryScores(memberNo, gameNo, getRankingKeys(rankings), new HSPRanking.HSPQueryScoresCB() {
					@Override
					public void onScoresReceive(List<HSPScore> scores, HSPResult result) {
						if (!result.isSuccess()) {
							HSPResultUtil.showErrorAlertDialog(result);
							return;
						}
						loaded.onLoad(rankings, scores);
					}
				});
			}
		});
	}

	/**
	 * One key per ranking, in ranking order, built from its factor and period.
	 */
	static List<HSPRanking.HSPRankingKey> getRankingKeys(List<HSPRanking> rankings) {
		List<HSPRanking.HSPRankingKey> keys = new ArrayList<HSPRanking.HSPRankingKey>();
		for (HSPRanking ranking : rankings) {
			keys.add(HSPRanking.HSPRankingKey.getRankingKey(ranking.getFactor(), ranking.getPeriod()));
		}
		return keys;
	}

	/** The member's score in the ranking, or null when the member has none there. */
	static HSPScore findScore(List<HSPScore> scores, HSPRanking ranking) {
		if (scores != null) {
			for (HSPScore score : scores) {
				// A score belongs to a ranking when both factor and period match, and the first
				// match wins. For a ranking with factor 2 and period P, scores (1,P) then (2,P)
				// yield the second.
				if (score.getFactor() == ranking.getFactor() && score.getPeriod() == ranking.getPeriod()) {
					return score;
				}
			}
		}
		return null;
	}

	/** A missing score or an out-of-range grade shows as none, as on the profile screen. */
	static String gradeText(HSPScore score) {
		if (score == null || RankingUtil.IsOutOfRangeRankingGrade(score.getGrade())) {
			return ResourceUtil.getString("hsp.ranking.grade.none");
		}
		return ResourceUtil.getString("hsp.ranking.grade", score.getGrade());
	}

	static String scoreText(HSPScore score) {
		// A score of 1500 reads "1500"; no score reads as empty rather than zero.
		return score == null ? "" : Long.toString(score.getScore());
	}

	static View getRow(String name, String left, String right) {
		// Inflates a fresh hsp_ranking_item on every call and fills its name, left and right text
		// views; the ranking list, detail and comparison screens all build their rows with it.
		View row = ResourceUtil.getLayout("hsp_ranking_item");
		((TextView) row.findViewWithTag("hsp.ranking.row.name")).setText(name);
		((TextView) row.findViewWithTag("hsp.ranking.row.left")).setText(left);
		((TextView) row.findViewWithTag("hsp.ranking.row.right")).setText(right);
		return row;
	}
}
