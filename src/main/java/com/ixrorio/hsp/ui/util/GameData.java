/*
 * Immutable pair of a game and the date it was last played, as carried by the lists that
 * GameDataUtil builds.
 */
package com.ixrorio.hsp.ui.util;

import com.ixrorio.hsp.HSPGame;

import java.util.Date;

/**
 * A game in a member's game list, with the date the member last played it (null for a game not
 * played, such as a recommended one).
 */
public class GameData {
	/** Stands in a list for "no game". */
	public static final GameData NULL_GAMEDATA = new GameData(null, null);

	private final HSPGame mGame;
	/**
	 * Null when the row came without a date, as recommended games do.
	 */
	private final Date mLastPlayedDate;

	public GameData(HSPGame game, Date lastPlayedDate) {
		mGame = game;
		mLastPlayedDate = lastPlayedDate;
	}

	public HSPGame getGame() {
		return mGame;
	}

	public Date getLastPlayedDate() {
		return mLastPlayedDate;
	}
}
