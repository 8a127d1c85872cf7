/*
 * Range check for the ranking grades that screens show.
 */
package com.ixrorio.hsp.ui.util;

/**
 * Ranking rules of the screens.
 */
public final class RankingUtil {
	/** The lowest grade a screen shows. */
	public static final int MAX_RANKING_GRADE = 999999;

	private RankingUtil() {
	}

	/** A grade below 1 (no grade) or past the lowest shown one is shown as none. */
	public static boolean IsOutOfRangeRankingGrade(int grade) {
		// For example, 0 and 1000000 are out of range, while 1 and 999999 are shown.
		return grade < 1 || grade > MAX_RANKING_GRADE;
	}
}
