/*
 * Wraps one achievement's JSON from the HSP server and loads a game's achievements for a member.
 * loadAchievements sends "data.achievements" through HSPData.request. Its reader turns each entry
 * of the answer's "achievements" array into an object holding that entry's JSON, and its done step
 * sums the totals before handing everything to the caller's callback. The getters read the JSON on
 * every call, and the icon downloads pass the stored server paths to HSPData.image.
 */
package com.ixrorio.hsp;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One achievement of a game for one member: title, detail, score, whether the member achieved it,
 * and its two icons.
 */
public class HSPAchievement {
	/**
	 * The server's entry for this achievement; the getters fall back to "", 0 or false when a key
	 * is missing.
	 */
	private final JSONObject mData;

	public interface HSPLoadAchievementsCB {
		void onAchievementsLoad(List<HSPAchievement> achievements, int totalScore, int totalCount, int totalAchievedScore,
				int totalAchievedCount, HSPResult result);
	}

	public interface HSPDownloadAchievedIconCB {
		void onIconDownload(Bitmap icon, HSPResult result);
	}

	public interface HSPDownloadUnachievedIconCB {
		void onIconDownload(Bitmap icon, HSPResult result);
	}

	HSPAchievement(JSONObject data) {
		mData = data;
	}

	/** The game's achievements as the member holds them, with the totals of all and of the achieved ones. */
	public static void loadAchievements(int gameNo, long memberNo, final HSPLoadAchievementsCB cb) {
		// A missing "achievements" array or a non-object entry makes the reader throw, so the
		// callback gets a null list and a failure result.
		HSPData.request("data.achievements", HSPData.params("gameNo", gameNo, "memberNo", memberNo), new HSPData.Reader<List<HSPAchievement>>() {
			public List<HSPAchievement> read(JSONObject answer) throws JSONException {
				List<HSPAchievement> achievements = new ArrayList<HSPAchievement>();
				JSONArray array = answer.getJSONArray("achievements");
				for (int i = 0; i < array.length(); i++) {
					achievements.add(new HSPAchievement(array.getJSONObject(i)));
				}
				return achievements;
			}
		}, new HSPData.Done<List<HSPAchievement>>() {
			public void done(List<HSPAchievement> achievements, HSPResult result) {
				// Slots: 0 is all scores, 1 the count, 2 the achieved scores, 3 the achieved
				// count. Scores 10, 20 and 30 with only the 20 achieved give 60, 3, 20 and 1. A
				// failed call leaves the list null, so the loop is skipped and every total is 0.
				int[] totals = new int[4];
				for (int i = 0; achievements != null && i < achievements.size(); i++) {
					HSPAchievement a = achievements.get(i);
					totals[0] += a.getScore();
					totals[1]++;
					totals[2] += a.isAchieved() ? a.getScore() : 0;
					totals[3] += a.isAchieved() ? 1 : 0;
				}
				cb.onAchievementsLoad(achievements, totals[0], totals[1], totals[2], totals[3], result);
			}
		});
	}

	public String getTitle() {
		return mData.optString("title");
	}

	public String getDetail() {
		return mData.optString("detail");
	}

	public int getScore() {
		return mData.optInt("score");
	}

	public boolean isAchieved() {
		return mData.optBoolean("achieved");
	}

	public void downloadAchievedIcon(final HSPDownloadAchievedIconCB cb) {
		// No "achievedIcon" key gives a null path, which HSPData.image answers with a null bitmap
		// and success, without a request.
		HSPData.image(mData.optString("achievedIcon", null), new HSPData.Done<Bitmap>() {
			public void done(Bitmap icon, HSPResult result) {
				cb.onIconDownload(icon, result);
			}
		});
	}

	public void downloadUnachievedIcon(final HSPDownloadUnachievedIconCB cb) {
		HSPData.image(mData.optString("unachievedIcon", null), new HSPData.Done<Bitmap>() {
			public void done(Bitmap icon, HSPResult result) {
				cb.onIconDownload(icon, result);
			}
		});
	}
}
