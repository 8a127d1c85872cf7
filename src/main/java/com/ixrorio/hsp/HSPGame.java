/*
 * Wraps one game's JSON and loads games by number. loadGames sends the numbers as a JSON array in
 * "data.games" and builds one HSPGame per entry of the answer's "games" array. The icon address
 * and the icon download both come from the same "icon" path.
 */
package com.ixrorio.hsp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A game of the platform as the HSP server gives it: number, name, package, whether it runs on
 * this platform, and its icon.
 */
public class HSPGame {
	private final JSONObject mData;

	public interface HSPLoadGamesCB {
		/** games holds the known ones of the numbers asked, in their order. */
		void onGamesLoad(List<HSPGame> games, HSPResult result);
	}

	public interface HSPDownloadGameIconCB {
		void onIconDownload(Bitmap icon, HSPResult result);
	}

	public HSPGame(JSONObject data) {
		mData = data;
	}

	public static void loadGames(List<Integer> gameNos, final HSPLoadGamesCB cb) {
		// A missing "games" array or a non-object entry makes the reader throw, so the callback
		// gets null and a failure.
		HSPData.request("data.games", HSPData.params("gameNos", gameNos), new HSPData.Reader<List<HSPGame>>() {
			public List<HSPGame> read(JSONObject answer) throws JSONException {
				List<HSPGame> games = new ArrayList<HSPGame>();
				JSONArray array = answer.getJSONArray("games");
				for (int i = 0; i < array.length(); i++) {
					games.add(new HSPGame(array.getJSONObject(i)));
				}
				return games;
			}
		}, new HSPData.Done<List<HSPGame>>() {
			public void done(List<HSPGame> games, HSPResult result) {
				cb.onGamesLoad(games, result);
			}
		});
	}

	public int getGameNo() {
		return mData.optInt("gameNo");
	}

	public String getGameName() {
		return mData.optString("gameName");
	}

	/** The game's Android package. */
	public String getPackageName() {
		return mData.optString("packageName");
	}

	public boolean isSupported() {
		return mData.optBoolean("supported");
	}

	public String getGameIconURL() {
		// No "icon" key gives null rather than a bare server address.
		return HSPData.url(mData.optString("icon", null));
	}

	public void downloadGameIcon(final HSPDownloadGameIconCB cb) {
		// A missing path gives a null icon and success, with no request.
		HSPData.image(mData.optString("icon", null), new HSPData.Done<Bitmap>() {
			public void done(Bitmap icon, HSPResult result) {
				cb.onIconDownload(icon, result);
			}
		});
	}
}
