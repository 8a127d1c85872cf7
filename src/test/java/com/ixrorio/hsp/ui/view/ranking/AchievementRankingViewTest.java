/*
 * Drives the achievement and ranking screens through the UI launcher as member 1001 and compares
 * each screen's list, read back as text, with the seeded data. Each test launches a screen by its
 * URI name and parameters, then waits in rows until the list has an adapter, because data arrives
 * asynchronously. It then checks the joined row texts and the header text. The launcher's current
 * view and history carry over between steps, so a test closes all views or waits for the current
 * view to change before reading it.
 */
package com.ixrorio.hsp.ui.view.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.view.achievement.vs.AchievementCompareView;
import com.ixrorio.hsp.ui.view.profile.VsSelectFriendView;

import org.junit.Before;
import org.junit.Test;

/**
 * The achievement and ranking screens, launched with the parameters UserProfileView and
 * FollowingListAdapter give them, as member 1001 (Hana) against the stand-in's seed (data.json).
 */
public class AchievementRankingViewTest extends HspTestBase {

	/**
	 * Runs before every test, so each launch happens with member 1001 signed in.
	 */
	@Before
	public void login() {
		startAs(1001);
	}

	/** The rows of the view's list, once the list has rows: each row's texts joined by " | ". */
	private static String rows(ContentViewContainer view, String listTag) {
		ListView list = (ListView) view.getView().findViewWithTag(listTag);
		// The adapter is only set once the screen's data has loaded, so reading it earlier would
		// find null.
		await(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time. The trim drops the
			// trailing newline from texts, and inner newlines become separators, so "First
			// Step\nClear the first puzzle\n10 pts\n" becomes "First Step | Clear the first puzzle
			// | 10 pts".
			out.append(texts(adapter.getView(i, null, list)).trim().replace("\n", " | ")).append('\n');
		}
		return out.toString();
	}

	@Test
	public void achievementListShowsMyAchievementsAndAchievedScore() {
		ContentViewContainer view = launch("achievement.list", "gameNo", "10001", "memberNo", "1001");
		String rows = rows(view, "hsp.achievement.list.listview");
		// Two of the three achievements are achieved (10 + 20 = 30 points), out of a total of 10 +
		// 20 + 50 = 80 points.
		assertTrue(texts(view.getView()).startsWith("Achieved 2 of 3 (30 / 80 pts)\n"));
		assertEquals("First Step | Clear the first puzzle | 10 pts\nCombo Master | Make a 10 combo | 20 pts\n"
				+ "Puzzle King | Clear every puzzle | 50 pts\n", rows);
	}

	@Test
	public void achievementVsComparesAndWithoutOpponentPicksOne() {
		// The header lists the owner (1002, 10 pts) before the opponent (1001, 30 pts).
		ContentViewContainer view = launch("achievement.vs", "gameNo", "10001", "ownermemberNo", "1002", "opponentmemberNo", "1001");
		assertEquals("First Step | Clear the first puzzle | 10 pts\nCombo Master | Make a 10 combo | 20 pts\n"
				+ "Puzzle King | Clear every puzzle | 50 pts\n", rows(view, "hsp.achievement.vs.listview"));
		assertTrue(texts(view.getView()).startsWith("Kenta: 10 pts\nHana: 30 pts\n"));

		// Emptying the history here means the size check after the next launch counts only the
		// picker.
		HSPUiLauncher.getInstance().closeAllView();
		// With no opponentmemberNo, the same URI yields a friend picker instead of the comparison.
		ContentViewContainer picker = launch("achievement.vs", "gameNo", "10001", "ownermemberNo", "1001");
		assertTrue(picker instanceof VsSelectFriendView);
		assertEquals(1, HSPUiLauncher.getInstance().getHistory().size());
		ListView friends = (ListView) picker.getView().findViewWithTag("hsp.social.list.layout.list");
		String friendRows = rows(picker, "hsp.social.list.layout.list");
		assertTrue(friendRows, friendRows.startsWith("Kenta | ") && friendRows.contains("\nMio | "));
		// Clicking the first friend's row opens the comparison with that friend as opponent.
		// Because the history stays at one entry, the comparison replaces the picker rather than
		// stacking on it.
		friends.getAdapter().getView(0, null, friends).findViewWithTag("hsp.social.list.row").performClick();
		await(() -> HSPUiLauncher.getInstance().getCurrentView() instanceof AchievementCompareView);
		ContentViewContainer compare = HSPUiLauncher.getInstance().getCurrentView();
		assertEquals("1002", compare.getUiUri().getParameter("opponentmemberNo"));
		assertEquals(1, HSPUiLauncher.getInstance().getHistory().size());
		// Only waits for the comparison list to load; its rows are not checked.
		rows(compare, "hsp.achievement.vs.listview");
	}

	@Test
	public void rankingListOpensDetailInGradeOrder() {
		ContentViewContainer view = launch("ranking.list", "gameNo", "10001", "memberNo", "1001");
		// A category where the member has no grade shows "-" in place of a rank and score.
		assertEquals("High Score | #2 | 5200\nHigh Score (week) | -\nLongest Combo | #2 | 12\n", rows(view, "hsp.ranking.listview"));
		ListView list = (ListView) view.getView().findViewWithTag("hsp.ranking.listview");
		// Position 0 is the first category, so the detail that opens is for that category.
		list.performItemClick(null, 0, 0);
		await(() -> HSPUiLauncher.getInstance().getCurrentView() instanceof RankingDetailView);
		ContentViewContainer detail = HSPUiLauncher.getInstance().getCurrentView();
		// The detail rows come back in grade order, #1 to #3.
		assertEquals("Kenta | #1 | 7300\nHana | #2 | 5200\nMio | #3 | 3100\n", rows(detail, "hsp.ranking.listview"));
		assertTrue(texts(detail.getView()).startsWith("High Score\n"));
	}

	@Test
	public void rankingVsShowsBothScoresAndNoneWithoutGrade() {
		// Each row gives the owner's grade and score (member 1003), then the opponent's (member
		// 1001); a member without a grade shows "-".
		ContentViewContainer view = launch("ranking.vs", "gameNo", "10001", "ownermemberNo", "1003", "opponentmemberNo", "1001");
		assertEquals("High Score | #3 3100 | #2 5200\nHigh Score (week) | - | -\nLongest Combo | - | #2 12\n",
				rows(view, "hsp.ranking.listview"));
		assertTrue(texts(view.getView()).startsWith("Mio vs Hana\n"));
	}
}
