/*
 * Shows one ranking's top scores with nicknames. The constructor reads the ranking from the URI
 * parameters, the ones RankingListView sets when a row is tapped. showView then chains two server
 * calls: queryRankingScores for up to SCORE_COUNT scores, then loadProfiles for their member
 * numbers, so each row can show a nickname beside grade and score. The progress dialog opens
 * before the first call and closes when the profiles answer.
 */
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
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 랭킹 상세 화면 (ranking.detail): the scores of one ranking in grade order, with each member's
 * nickname. Parameters "gameNo", "factor", "period" (an HSPRankingPeriod name) and "name".
 */
public class RankingDetailView extends ContentViewContainer {
	private static final String TAG = "RankingDetailView";

	/** Number of top scores shown. */
	private static final int SCORE_COUNT = 100;

	private final ViewGroup mMainView;

	public RankingDetailView(HSPUiUri uri) {
		super(uri);
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_ranking_list");
		((TextView) mMainView.findViewWithTag("hsp.ranking.header")).setText(uri.getParameter("name"));
		setView(mMainView);
		// The core's current game is used unless the gameNo parameter is given.
		int gameNo = HSPCore.getInstance().getGameNo();
		HSPRanking.HSPRankingKey key;
		// A non-numeric or missing gameNo or factor throws NumberFormatException, an
		// IllegalArgumentException. A period that names no HSPRankingPeriod constant throws it
		// too, and a missing period makes valueOf throw NullPointerException. Any of these is
		// logged and leaves the list empty with no dialog.
		try {
			if (uri.getParameter("gameNo") != null) {
				gameNo = Integer.parseInt(uri.getParameter("gameNo"));
			}
			key = HSPRanking.HSPRankingKey.getRankingKey(Integer.parseInt(uri.getParameter("factor")),
					HSPRanking.HSPRankingPeriod.valueOf(uri.getParameter("period")));
		} catch (IllegalArgumentException | NullPointerException e) {
			// no ranking named: nothing to show
			Log.e(TAG, e.toString(), e);
			return;
		}
		showView(gameNo, key);
	}

	private void showView(int gameNo, HSPRanking.HSPRankingKey key) {
		DialogManager.showProgressDialog();
		HSPRanking.queryRankingScores(gameNo, key, 0, SCORE_COUNT, new HSPRanking.HSPQueryScoresCB() {
			@Override
			public void onScoresReceive(final List<HSPScore> scores, HSPResult result) {
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				// Member numbers are gathered in score order, one per score.
				List<Long> memberNos = new ArrayList<Long>();
				for (HSPScore score : scores) {
					memberNos.add(score.getMemberNo());
				}
				HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
					@Override
					public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
						DialogManager.closeProgressDialog();
						if (!result.isSuccess()) {
							HSPResultUtil.showErrorAlertDialog(result);
							return;
						}
						// Nicknames are keyed by member number, so rows need not rely on the order
						// of the profile list; a member missing from the answer gets null as its
						// name.
						final Map<Long, String> nicknames = new HashMap<Long, String>();
						for (HSPProfile profile : profiles) {
							nicknames.put(profile.getMemberNo(), profile.getNickname());
						}
						((ListView) mMainView.findViewWithTag("hsp.ranking.listview")).setAdapter(new ArrayAdapter<HSPScore>(
								ResourceUtil.getContext(), ResourceUtil.getResourceId("hsp.ranking.item", "layout"), scores) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								HSPScore score = getItem(position);
								return RankingListView.getRow(nicknames.get(score.getMemberNo()),
										RankingListView.gradeText(score), RankingListView.scoreText(score));
							}
						});
					}
				});
			}
		});
	}
}
