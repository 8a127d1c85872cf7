/*
 * Exercises the HSPCoinJp client against the test server: balance queries, charging, spending and
 * the two history queries. Each call answers through a callback whose values the test captures in
 * an AtomicReference and waits on with await. The coin helper wraps a charge or a use into one
 * call, returning the HSPCoinData and leaving the HSPResult in the caller's reference. The last
 * test stops the server and recreates HSPCore on the same address, to check that every callback is
 * still called with empty data and a failed result.
 */
package com.ixrorio.hsp.coin.jp;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HSPCoinJpTest extends HspTestBase {
	/**
	 * Sends a charge request when charge is true and a use request otherwise. pgOrItem is the
	 * payment gateway id for a charge and the item id for a use. The callback stores the result in
	 * the caller's reference and the data in a local one, and the data is returned once
	 * await(data) yields it.
	 */
	private static HSPCoinJp.HSPCoinData coin(boolean charge, long memberNo, String pgOrItem, int amount, AtomicReference<HSPResult> result) {
		AtomicReference<HSPCoinJp.HSPCoinData> data = new AtomicReference<>();
		HSPCoinJp.HSPCoinCB cb = (retData, res) -> {
			result.set(res);
			data.set(retData);
		};
		if (charge) {
			HSPCoinJp.requestChargeCoin(new HSPCoinJp.HSPChargeCoinData("app", memberNo, pgOrItem, "JCOIN", amount, "JP", "t", "m", "s", "N", "r"), cb);
		} else {
			HSPCoinJp.requestUseCoin(new HSPCoinJp.HSPUseCoinData("app", memberNo, "JCOIN", "CP01", pgOrItem, amount, "JP", "t", "m", "s", "d1", "r"), cb);
		}
		return await(data);
	}

	@Test
	public void queryCoinBalanceGivesServerBalances() {
		AtomicReference<String> got = new AtomicReference<>();
		HSPCoinJp.queryCoinBalance("app", 1001, "JCOIN", "x",
				(b1, b2, b3, b4, tot, reserved, result) -> got.set(b1 + " " + b2 + " " + b3 + " " + b4 + " " + tot + " " + reserved + " " + result.isSuccess()));
		// Member 1001's seed balances: b1 700 plus b2 100 gives the total 800, and reserved comes
		// back as the x that was sent.
		assertEquals("700 100 0 0 800 x true", await(got));
	}

	@Test
	public void chargeAndUseMapTheAnswerAndAFailedStatus() {
		AtomicReference<HSPResult> result = new AtomicReference<>();
		HSPCoinJp.HSPCoinData charged = coin(true, 1002, "GOOGLE", 500, result);
		assertTrue(result.get().isSuccess());
		// Charging 500 through GOOGLE shows up as chrg1Amt 500, and the request's reserved value r
		// is echoed back.
		assertEquals("500 r", charged.getChrg1Amt() + " " + charged.getReserved());
		HSPCoinJp.HSPCoinData refused = coin(false, 1002, "potion", 100000, result);   // more than the balance
		// A refusal is reported through the result's domain and code. The data handed to the
		// callback then matches a default-constructed HSPCoinData, compared by toString.
		assertEquals("MASHUP 2001", result.get().getDomain() + " " + result.get().getCode());
		assertEquals(new HSPCoinJp.HSPCoinData().toString(), refused.toString());
	}

	@Test
	public void historiesMapTheServersRows() {
		AtomicReference<List<String>> full = new AtomicReference<>();
		AtomicReference<List<String>> shortTerm = new AtomicReference<>();
		AtomicReference<List<String>> uses = new AtomicReference<>();
		HSPCoinJp.HSPChargeCoinHistoryData query = new HSPCoinJp.HSPChargeCoinHistoryData("app", 1001, "JCOIN", "", "", 1, 10, null, null);
		HSPCoinJp.queryChargeCoinHistory(false, query, (list, reserved, result) -> full.set(charges(list)));
		// The boolean selects the short-term history. That list is expected to hold a BONUS charge
		// of 100 that leaves a balance of 1100.
		HSPCoinJp.queryChargeCoinHistory(true, query, (list, reserved, result) -> shortTerm.set(charges(list)));
		HSPCoinJp.queryUseCoinHistory(new HSPCoinJp.HSPUseCoinHistoryData("app", 1001, "JCOIN", "", "", 1, 10, null, null), (list, reserved, result) -> {
			List<String> rows = new ArrayList<>();
			for (HSPCoinJp.HSPUseCoinHistory h : list) {
				rows.add(h.getItemId() + " " + h.getPayAmt() + " " + h.getCoinBal());
			}
			uses.set(rows);
		});
		// Each row reads gateway, total charged and balance after, for example a GOOGLE charge of
		// 1000 leaving 1000. The whole list is passed as the failure message so that a miss shows
		// every row.
		assertTrue(await(full).toString(), full.get().contains("GOOGLE 1000 1000"));
		assertTrue(await(shortTerm).toString(), shortTerm.get().contains("BONUS 100 1100"));
		assertTrue(await(uses).toString(), uses.get().contains("sword 300 800"));
	}

	/**
	 * Adds both charge amounts of a row, so for example chrg1Amt 900 and chrg2Amt 100 read as
	 * 1000.
	 */
	private static List<String> charges(List<HSPCoinJp.HSPChargeCoinHistory> list) {
		List<String> rows = new ArrayList<>();
		for (HSPCoinJp.HSPChargeCoinHistory h : list) {
			rows.add(h.getPgId() + " " + (h.getChrg1Amt() + h.getChrg2Amt()) + " " + h.getCoinBal());
		}
		return rows;
	}

	@Test
	public void unreachableServerFailsEveryCallback() {
		String address = server.getAddress();
		server.stop();
		// Recreates the core on the stopped server's address so that every later call fails to
		// connect.
		HSPCore.createInstance(activity, GAME_NO, Locale.JAPAN, address);
		AtomicReference<String> balance = new AtomicReference<>();
		HSPCoinJp.queryCoinBalance("app", 1001, "JCOIN", "x",
				(b1, b2, b3, b4, tot, reserved, result) -> balance.set(b1 + b2 + b3 + b4 + tot + " " + reserved + " " + result.isSuccess()));
		assertEquals("0 null false", await(balance));
		AtomicReference<HSPResult> result = new AtomicReference<>();
		assertEquals(new HSPCoinJp.HSPCoinData().toString(), coin(true, 1001, "GOOGLE", 1, result).toString());
		assertTrue(!result.get().isSuccess());
		AtomicReference<String> history = new AtomicReference<>();
		HSPCoinJp.queryChargeCoinHistory(true, new HSPCoinJp.HSPChargeCoinHistoryData(),
				(list, reserved, res) -> history.set(list + " " + reserved + " " + res.isSuccess()));
		// On a transport failure the history list and reserved value both arrive as null.
		assertEquals("null null false", await(history));
		history.set(null);
		HSPCoinJp.queryUseCoinHistory(new HSPCoinJp.HSPUseCoinHistoryData(), (list, reserved, res) -> history.set(list + " " + reserved + " " + res.getDomain()));
		// The use-history failure is reported in the HSPTRANSPORT domain.
		assertEquals("null null HSPTRANSPORT", await(history));
		// A use that fails to reach the server returns data without a return code.
		assertNull(coin(false, 1001, "x", 1, result).getRtnCd());
	}
}
