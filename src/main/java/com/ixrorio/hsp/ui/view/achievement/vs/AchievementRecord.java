/*
 * Immutable pair of matching achievements, the owner's and the opponent's, for one comparison row
 * built by AchievementCompareView.
 */
package com.ixrorio.hsp.ui.view.achievement.vs;

import com.ixrorio.hsp.HSPAchievement;

/**
 * One row of the comparison: the owner's achievement beside the opponent's same achievement.
 */
public class AchievementRecord {
	public final HSPAchievement achievement;
	public final HSPAchievement vsAchievement;

	public AchievementRecord(HSPAchievement achievement, HSPAchievement vsAchievement) {
		this.achievement = achievement;
		this.vsAchievement = vsAchievement;
	}
}
