package com.ixrorio.hsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.hsp.DataArea;

/** The data calls against the stand-in server's seed (data.json), as member 1001. */
public class HSPDataTest extends HspTestBase {

	@Test
	public void profilesCurrentGamesAndImages() {
		HSPCore.getInstance().setMember(1001, "hana");
		AtomicReference<List<HSPProfile>> profiles = new AtomicReference<>();
		HSPProfile.loadProfiles(Arrays.asList(1002L, 1004L), (list, result) -> profiles.set(list));
		assertEquals("Kenta", await(profiles).get(0).getNickname());
		AtomicReference<Object> image = new AtomicReference<>();
		profiles.get().get(0).downloadProfileImage(true, (bitmap, result) -> image.set(bitmap));
		assertEquals(24, ((android.graphics.Bitmap) await(image)).getWidth());
		AtomicReference<Map<Long, Integer>> games = new AtomicReference<>();
		HSPProfile.queryCurrentGameNos(Arrays.asList(1001L, 1002L, 1004L), (map, result) -> games.set(map));
		assertEquals("{1001=10001, 1002=10002}", new java.util.TreeMap<>(await(games)).toString());
		AtomicReference<HSPResult> failed = new AtomicReference<>();
		HSPProfile.loadProfiles(Arrays.asList(9999L), (list, result) -> failed.set(result));
		assertEquals(DataArea.NO_MEMBER, await(failed).getCode());
	}

	@Test
	public void followAndBlockExcludeEachOther() {
		HSPCore.getInstance().setMember(1001, "hana");
		AtomicReference<List<Long>> done = new AtomicReference<>();
		HSPSocial.blockMembers(Arrays.asList(1002L), (list, result) -> done.set(list));
		await(done);
		assertFalse(DataArea.get().relations(1001, true).contains(1002L));
		done.set(null);
		HSPSocial.followMembers(Arrays.asList(1002L), (list, result) -> done.set(list));
		await(done);
		assertTrue(DataArea.get().relations(1001, true).contains(1002L));
		assertEquals("[1005]", DataArea.get().relations(1001, false).toString());
		AtomicReference<Integer> count = new AtomicReference<>();
		HSPSocial.queryFollowingMemberCount((n, result) -> count.set(n));
		assertEquals(2, (int) await(count));
	}

	@Test
	public void scoresAreGradedBestFirst() {
		HSPCore.getInstance().setMember(1001, "hana");
		DataArea.get().setScore(GAME_NO, 1, "TOTAL", 1004, 7300);
		AtomicReference<List<HSPScore>> scores = new AtomicReference<>();
		HSPRanking.queryRankingScores(GAME_NO, HSPRanking.HSPRankingKey.getRankingKey(1, HSPRanking.HSPRankingPeriod.HSP_RANKINGPERIOD_TOTAL), 0, 10,
				(list, result) -> scores.set(list));
		StringBuilder grades = new StringBuilder();
		for (HSPScore s : await(scores)) {
			grades.append(s.getMemberNo()).append(':').append(s.getGrade()).append(' ');
		}
		assertEquals("1002:1 1004:1 1001:3 1003:4 ", grades.toString());
		AtomicReference<HSPDetailedProfile> detail = new AtomicReference<>();
		AtomicReference<List<HSPProfile>> profiles = new AtomicReference<>();
		HSPProfile.loadProfiles(Arrays.asList(1005L), (list, result) -> profiles.set(list));
		await(profiles).get(0).loadDetailedProfile((d, result) -> detail.set(d));
		assertEquals(HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_BLOCK, await(detail).getRelationTypeFromMe());
		assertNotNull(detail.get());
	}
}
