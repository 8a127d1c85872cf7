package com.ixrorio.hsp;

import org.json.JSONArray;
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

	public static void loadGames(List<Integer> gameNos, HSPLoadGamesCB cb) {
		HSPData.request("data.games", HSPData.params("gameNos", gameNos), answer -> {
			List<HSPGame> games = new ArrayList<HSPGame>();
			JSONArray array = answer.getJSONArray("games");
			for (int i = 0; i < array.length(); i++) {
				games.add(new HSPGame(array.getJSONObject(i)));
			}
			return games;
		}, cb::onGamesLoad);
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
		return HSPData.url(mData.optString("icon", null));
	}

	public void downloadGameIcon(HSPDownloadGameIconCB cb) {
		HSPData.image(mData.optString("icon", null), cb::onIconDownload);
	}
}
