/*
 * Fetches games for the screens through two asynchronous calls and passes the results to
 * callbacks. getGame wraps HSPGame.loadGames for a single number and unwraps the first game.
 * getRecentPlayedGameList asks the data service about a member and parses the "recent" and
 * "recommend" arrays of the answer into GameData lists through read. Both callbacks always receive
 * a result object.
 */
package com.ixrorio.hsp.ui.util;

import com.ixrorio.hsp.HSPData;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Game lookups for the screens: one game by number, and a member's recently played games with the
 * games recommended to the member.
 */
public final class GameDataUtil {

	public interface GetGameCallback {
		/** game is null when the server knows no game of that number. */
		void onLoadGameName(HSPGame game, HSPResult result);
	}

	public interface RecentPlayedGameListCallback {
		void onLoadRecentPlayedGameList(List<GameData> recentPlayedGameList, List<GameData> recommendGameList, HSPResult result);
	}

	private GameDataUtil() {
	}

	public static void getGame(int gameNo, final GetGameCallback callback) {
		HSPGame.loadGames(Collections.singletonList(gameNo), new HSPGame.HSPLoadGamesCB() {
			public void onGamesLoad(List<HSPGame> games, HSPResult result) {
				// A null or empty list becomes a null game, so callers must test the game and not
				// only the result.
				callback.onLoadGameName(games == null || games.isEmpty() ? null : games.get(0), result);
			}
		});
	}

	/** The member's games, most recent first, and the recommended games the member did not play. */
	public static void getRecentPlayedGameList(long memberNo, final RecentPlayedGameListCallback callback) {
		HSPData.request("data.recentgames", HSPData.params("memberNo", memberNo), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				// Both lists start empty, so the callback never gets null, even when the answer is
				// null or parsing fails.
				List<GameData> recent = new ArrayList<GameData>();
				List<GameData> recommend = new ArrayList<GameData>();
				try {
					if (answer != null) {
						// getJSONArray throws when its key is missing, so a missing "recommend"
						// after a good "recent" leaves recent filled and recommend empty.
						read(answer.getJSONArray("recent"), recent);
						read(answer.getJSONArray("recommend"), recommend);
					}
				} catch (JSONException e) {
					// A parse failure replaces the server's result with a failing one (code -1)
					// that carries the exception text. Rows read before the failure stay in the
					// lists.
					result = HSPResult.getResult(HSPData.DOMAIN, -1, e.toString());
				}
				callback.onLoadRecentPlayedGameList(recent, recommend, result);
			}
		});
	}

	private static void read(JSONArray array, List<GameData> out) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject row = array.getJSONObject(i);
			// Rows without a "game" object are skipped. "date" is read as milliseconds since the
			// epoch, and a row without it gets a null date.
			if (row.has("game")) {
				out.add(new GameData(new HSPGame(row.getJSONObject("game")), row.has("date") ? new Date(row.getLong("date")) : null));
			}
		}
	}
}
