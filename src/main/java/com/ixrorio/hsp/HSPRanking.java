/*
 * Wraps one ranking's JSON and queries rankings and scores. Periods travel as short codes such as
 * "DAILY" or "TOTAL", which of and code map to and from the enum. loadRankings reads the list and
 * the game's representative ranking from one answer. queryScores and queryRankingScores both send
 * "data.scores", one with a member number and the other with a start and count, and both go
 * through scores for the key encoding and the reading of the answer.
 */
package com.ixrorio.hsp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ranking of a game: a factor (what is scored) over a period, with its name. Members' scores
 * and their grades (1 = best) are queried by ranking key.
 */
public class HSPRanking {
	private final JSONObject mData;

	public enum HSPRankingPeriod {
		HSP_RANKINGPERIOD_DAILY, HSP_RANKINGPERIOD_WEEKLY, HSP_RANKINGPERIOD_MONTHLY, HSP_RANKINGPERIOD_TOTAL;

		static HSPRankingPeriod of(String name) {
			// "WEEKLY" gives HSP_RANKINGPERIOD_WEEKLY and null gives null; a code outside the four
			// makes valueOf throw IllegalArgumentException.
			return name == null ? null : valueOf("HSP_RANKINGPERIOD_" + name);
		}

		String code() {
			// The reverse of of: HSP_RANKINGPERIOD_MONTHLY gives "MONTHLY".
			return name().substring("HSP_RANKINGPERIOD_".length());
		}
	}

	/** A factor with a period: names one ranking of a game. */
	public static final class HSPRankingKey {
		private final int mFactor;
		private final HSPRankingPeriod mPeriod;

		private HSPRankingKey(int factor, HSPRankingPeriod period) {
			mFactor = factor;
			mPeriod = period;
		}

		public static HSPRankingKey getRankingKey(int factor, HSPRankingPeriod period) {
			return new HSPRankingKey(factor, period);
		}

		public int getFactor() {
			return mFactor;
		}

		public HSPRankingPeriod getPeriod() {
			return mPeriod;
		}
	}

	public interface HSPLoadRankingsCB {
		/** repFactor is -1 when the game names no representative ranking. */
		void onRankingsLoad(List<HSPRanking> rankings, int repFactor, HSPRankingPeriod repPeriod, HSPResult result);
	}

	public interface HSPQueryScoresCB {
		void onScoresReceive(List<HSPScore> scores, HSPResult result);
	}

	HSPRanking(JSONObject data) {
		mData = data;
	}

	public static void loadRankings(int gameNo, final HSPLoadRankingsCB cb) {
		// Read with ANSWER and parsed in done rather than in a reader, so the representative
		// factor and period are still read when the call fails; with no answer they are -1 and
		// null.
		HSPData.request("data.rankings", HSPData.params("gameNo", gameNo), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				List<HSPRanking> rankings = new ArrayList<HSPRanking>();
				JSONArray array = answer == null ? new JSONArray() : answer.optJSONArray("rankings");
				for (int i = 0; i < array.length(); i++) {
					rankings.add(new HSPRanking(array.optJSONObject(i)));
				}
				// On failure the list goes out as null even if some rankings were built.
				cb.onRankingsLoad(result.isSuccess() ? rankings : null, answer == null ? -1 : answer.optInt("repFactor", -1),
						answer == null ? null : HSPRankingPeriod.of(answer.optString("repPeriod", null)), result);
			}
		});
	}

	/** The member's score in each ranking of the keys that the member has a score in. */
	public static void queryScores(long memberNo, int gameNo, List<HSPRankingKey> rankingKeys, HSPQueryScoresCB cb) {
		// Same command as queryRankingScores; here the memberNo parameter, not start and count,
		// selects the scores.
		scores(HSPData.params("gameNo", gameNo, "memberNo", memberNo), rankingKeys, cb);
	}

	/** The scores of one ranking from the start-th grade on (0 = best), count at most, best first. */
	public static void queryRankingScores(int gameNo, HSPRankingKey rankingKey, int start, int count, HSPQueryScoresCB cb) {
		List<HSPRankingKey> keys = new ArrayList<HSPRankingKey>();
		keys.add(rankingKey);
		// A single key; start and count page through its scores, so start 10 with count 10 asks
		// for the 11th to 20th best.
		scores(HSPData.params("gameNo", gameNo, "start", start, "count", count), keys, cb);
	}

	private static void scores(JSONObject params, List<HSPRankingKey> rankingKeys, final HSPQueryScoresCB cb) {
		JSONArray keys = new JSONArray();
		for (HSPRankingKey key : rankingKeys) {
			// Each key goes as {"factor":f,"period":"DAILY"}; the key's period must not be null,
			// since code() is called on it.
			keys.put(HSPData.params("factor", key.getFactor(), "period", key.getPeriod().code()));
		}
		try {
			params.put("keys", keys);
		} catch (JSONException e) {
			// Wrapped the same way HSPData.params wraps it, so callers see no checked exception.
			throw new IllegalArgumentException(e);
		}
		HSPData.request("data.scores", params, new HSPData.Reader<List<HSPScore>>() {
			public List<HSPScore> read(JSONObject answer) throws JSONException {
				List<HSPScore> scores = new ArrayList<HSPScore>();
				JSONArray array = answer.getJSONArray("scores");
				for (int i = 0; i < array.length(); i++) {
					JSONObject score = array.getJSONObject(i);
					// Every field is read with a get call, so one missing field throws
					// JSONException and the whole call fails with a null list.
					scores.add(new HSPScore(score.getLong("memberNo"), score.getInt("factor"), HSPRankingPeriod.of(score.getString("period")),
							score.getLong("score"), score.getInt("grade")));
				}
				return scores;
			}
		}, new HSPData.Done<List<HSPScore>>() {
			public void done(List<HSPScore> scores, HSPResult result) {
				cb.onScoresReceive(scores, result);
			}
		});
	}

	public int getFactor() {
		return mData.optInt("factor");
	}

	public HSPRankingPeriod getPeriod() {
		// A missing "period" gives null.
		return HSPRankingPeriod.of(mData.optString("period", null));
	}

	public String getName() {
		return mData.optString("name");
	}
}
