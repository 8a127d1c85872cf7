/*
 * Stand-in for the HSP platform server's JP coin service (part of the HSP stand-in server, see
 * HspServer): coin balances per member and coin type in four charge balances, charges that add to
 * the balance their payment gateway names, uses that take from the balances in order (a use past
 * the total answers status USE_PAST_BALANCE), and charge and use histories by date range, newest
 * first, in pages. Seeded from coin.json, whose "operations" are replayed at start.
 */
package stubs.hsp;

import com.ixrorio.hsp.xdr.XdrCodec;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioChargeCoin;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetCoinBalance;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetStrmChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetUseCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioUseCoin;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioChargeCoin;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetCoinBalance;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetStrmChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetUseCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioUseCoin;
import com.ixrorio.hsp.xdr.hsp13.response.JpIxrorioChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.JpIxrorioUseCoinHistory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CoinArea implements HspServer.Area {
	public static final int USE_PAST_BALANCE = 2001;
	public static final int NOT_POSITIVE_AMOUNT = 2002;
	private static final long DAY = 24L * 3600 * 1000;

	private final Map<String, long[]> mBalances = new HashMap<String, long[]>();
	private final List<Object[]> mCharges = new ArrayList<Object[]>(); // key, row, payDttm, pgId, itemId
	private final List<Object[]> mUses = new ArrayList<Object[]>();
	private final Map<String, Integer> mPgBalances = new HashMap<String, Integer>();
	private String mCurrency;
	private int mShortTermDays;
	private int mPaySeq;

	public synchronized void start(HspServer server, JSONObject seed) throws Exception {
		mCurrency = seed.getString("currency");
		mShortTermDays = seed.getInt("shortTermDays");
		JSONObject pg = seed.getJSONObject("pgBalances");
		for (java.util.Iterator<String> it = pg.keys(); it.hasNext();) {
			String id = it.next();
			mPgBalances.put(id, pg.getInt(id));
		}
		JSONArray ops = seed.getJSONArray("operations");
		for (int i = 0; i < ops.length(); i++) {
			JSONObject op = ops.getJSONObject(i);
			Date when = new Date(System.currentTimeMillis() - op.getLong("daysAgo") * DAY);
			if (op.has("pgId")) {
				ReqJpIxrorioChargeCoin req = new ReqJpIxrorioChargeCoin();
				req.memberNo = op.getLong("memberNo");
				req.coinType = op.getString("coinType");
				req.pgId = op.getString("pgId");
				req.payAmt = op.getInt("amount");
				req.title = op.getString("title");
				charge(req, new AnsJpIxrorioChargeCoin(), when);
			} else {
				ReqJpIxrorioUseCoin req = new ReqJpIxrorioUseCoin();
				req.memberNo = op.getLong("memberNo");
				req.coinType = op.getString("coinType");
				req.cpId = op.getString("cpId");
				req.itemId = op.getString("itemId");
				req.useAmt = op.getInt("amount");
				req.title = op.getString("title");
				use(req, new AnsJpIxrorioUseCoin(), when);
			}
		}
		server.mashup(ReqJpIxrorioGetCoinBalance.class, AnsJpIxrorioGetCoinBalance.class, (req, ans) -> {
			long[] bal = balances(req.memberNo, req.coinType);
			ans.chrg1Bal = bal[0];
			ans.chrg2Bal = bal[1];
			ans.chrg3Bal = bal[2];
			ans.chrg4Bal = bal[3];
			ans.totBal = bal[0] + bal[1] + bal[2] + bal[3];
			ans.reserved = req.reserved;
		});
		server.mashup(ReqJpIxrorioChargeCoin.class, AnsJpIxrorioChargeCoin.class, (req, ans) -> charge(req, ans, new Date()));
		server.mashup(ReqJpIxrorioUseCoin.class, AnsJpIxrorioUseCoin.class, (req, ans) -> use(req, ans, new Date()));
		server.mashup(ReqJpIxrorioGetChargeCoinHistory.class, AnsJpIxrorioGetChargeCoinHistory.class, (req, ans) -> {
			ans.historyList = page(mCharges, req.memberNo, req.coinType, req.stDt, req.edDt, 0, req.excludePgIds, null, req.pageNo, req.pageSize);
			ans.reserved = req.reserved;
		});
		server.mashup(ReqJpIxrorioGetStrmChargeCoinHistory.class, AnsJpIxrorioGetStrmChargeCoinHistory.class, (req, ans) -> {
			ans.historyList = page(mCharges, req.memberNo, req.coinType, req.stDt, req.edDt, mShortTermDays, req.excludePgIds, null,
					req.pageNo, req.pageSize);
			ans.reserved = req.reserved;
		});
		server.mashup(ReqJpIxrorioGetUseCoinHistory.class, AnsJpIxrorioGetUseCoinHistory.class, (req, ans) -> {
			ans.historyList = page(mUses, req.memberNo, req.coinType, req.stDt, req.edDt, 0, null, req.itemId, req.pageNo, req.pageSize);
			ans.reserved = req.reserved;
		});
	}

	private long[] balances(long memberNo, String coinType) {
		long[] bal = mBalances.get(memberNo + "/" + coinType);
		if (bal == null) {
			bal = new long[4];
			mBalances.put(memberNo + "/" + coinType, bal);
		}
		return bal;
	}

	private synchronized void charge(ReqJpIxrorioChargeCoin req, AnsJpIxrorioChargeCoin ans, Date when) {
		if (req.payAmt <= 0) {
			throw new HspServer.Status(NOT_POSITIVE_AMOUNT, "amount");
		}
		long[] bal = balances(req.memberNo, req.coinType);
		long[] amt = new long[4];
		Integer index = mPgBalances.get(req.pgId);
		amt[index == null ? 0 : index - 1] = req.payAmt;
		add(bal, amt, 1);
		JpIxrorioChargeCoinHistory row = new JpIxrorioChargeCoinHistory();
		row.paySeq = ans.rtnPaySeq = Integer.toString(++mPaySeq);
		row.pkgSeq = row.paySeq;
		row.coinBal = bal[0] + bal[1] + bal[2] + bal[3];
		row.chrg1Bal = ans.chrg1Bal = bal[0];
		row.chrg2Bal = ans.chrg2Bal = bal[1];
		row.chrg3Bal = ans.chrg3Bal = bal[2];
		row.chrg4Bal = ans.chrg4Bal = bal[3];
		row.chrg1Amt = ans.chrg1Amt = amt[0];
		row.chrg2Amt = ans.chrg2Amt = amt[1];
		row.chrg3Amt = ans.chrg3Amt = amt[2];
		row.chrg4Amt = ans.chrg4Amt = amt[3];
		row.pgId = req.pgId;
		row.memo = req.memo;
		row.mgrId = req.mgrId;
		row.title = req.title;
		row.location = req.location;
		row.currency = mCurrency;
		row.cancelFg = "N";
		row.payDttm = row.authDttm = new SimpleDateFormat("yyyyMMddHHmmss").format(when);
		row.authNo = "A" + row.paySeq;
		row.reserved = req.reserved;
		ans.rtnCd = "0";
		ans.reserved = req.reserved;
		mCharges.add(new Object[] { req.memberNo + "/" + req.coinType, row, row.payDttm, row.pgId, null });
	}

	private synchronized void use(ReqJpIxrorioUseCoin req, AnsJpIxrorioUseCoin ans, Date when) {
		if (req.useAmt <= 0) {
			throw new HspServer.Status(NOT_POSITIVE_AMOUNT, "amount");
		}
		long[] bal = balances(req.memberNo, req.coinType);
		if (bal[0] + bal[1] + bal[2] + bal[3] < req.useAmt) {
			throw new HspServer.Status(USE_PAST_BALANCE, "balance");
		}
		long[] amt = new long[4];
		long rest = req.useAmt;
		for (int i = 0; i < 4; i++) {
			amt[i] = Math.min(rest, bal[i]);
			rest -= amt[i];
		}
		add(bal, amt, -1);
		JpIxrorioUseCoinHistory row = new JpIxrorioUseCoinHistory();
		row.paySeq = ans.rtnPaySeq = Integer.toString(++mPaySeq);
		row.trType = "USE";
		row.payAmt = req.useAmt;
		row.coinBal = bal[0] + bal[1] + bal[2] + bal[3];
		row.chrg1Bal = ans.chrg1Bal = bal[0];
		row.chrg2Bal = ans.chrg2Bal = bal[1];
		row.chrg3Bal = ans.chrg3Bal = bal[2];
		row.chrg4Bal = ans.chrg4Bal = bal[3];
		ans.chrg1Amt = amt[0];
		ans.chrg2Amt = amt[1];
		ans.chrg3Amt = amt[2];
		ans.chrg4Amt = amt[3];
		row.cpId = req.cpId;
		row.itemId = req.itemId;
		row.memo = req.memo;
		row.mgrId = req.mgrId;
		row.title = req.title;
		row.cancelFg = "N";
		row.reqDocno = req.chkDup;
		row.payDttm = new SimpleDateFormat("yyyyMMddHHmmss").format(when);
		row.reserved = req.reserved;
		ans.rtnCd = "0";
		ans.reserved = req.reserved;
		mUses.add(new Object[] { req.memberNo + "/" + req.coinType, row, row.payDttm, null, row.itemId });
	}

	private static void add(long[] bal, long[] amt, int sign) {
		for (int i = 0; i < 4; i++) {
			bal[i] += sign * amt[i];
		}
	}

	/**
	 * The rows of one member and coin type whose day is within stDt..edDt (yyyyMMdd, either may be
	 * empty) and, when lastDays is not 0, within the last days; newest first, page pageNo (from 1)
	 * of pageSize rows (0: all), each row carrying the page's row count and the total.
	 */
	@SuppressWarnings("unchecked")
	private synchronized <T> List<T> page(List<Object[]> rows, long memberNo, String coinType, String stDt, String edDt, int lastDays,
			String excludePgIds, String itemId, int pageNo, int pageSize) throws ReflectiveOperationException {
		String since = lastDays == 0 ? "" : new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - lastDays * DAY));
		List<String> excluded = excludePgIds == null ? new ArrayList<String>() : Arrays.asList(excludePgIds.split(","));
		List<T> found = new ArrayList<T>();
		for (int i = rows.size() - 1; i >= 0; i--) {
			Object[] r = rows.get(i);
			String day = ((String) r[2]).substring(0, 8);
			if (r[0].equals(memberNo + "/" + coinType) && day.compareTo(since) >= 0
					&& (stDt == null || stDt.isEmpty() || day.compareTo(stDt) >= 0)
					&& (edDt == null || edDt.isEmpty() || day.compareTo(edDt) <= 0)
					&& !excluded.contains(r[3]) && (itemId == null || itemId.isEmpty() || itemId.equals(r[4]))) {
				T copy = (T) r[1].getClass().getDeclaredConstructor().newInstance();
				XdrCodec.decode(XdrCodec.encode(r[1]), copy);
				found.add(copy);
			}
		}
		int from = pageSize <= 0 ? 0 : Math.min(found.size(), (Math.max(pageNo, 1) - 1) * pageSize);
		int to = pageSize <= 0 ? found.size() : Math.min(found.size(), from + pageSize);
		List<T> page = found.subList(from, to);
		for (T row : page) {
			if (row instanceof JpIxrorioChargeCoinHistory) {
				((JpIxrorioChargeCoinHistory) row).rowCnt = page.size();
				((JpIxrorioChargeCoinHistory) row).totalCnt = found.size();
			} else {
				((JpIxrorioUseCoinHistory) row).rowCnt = page.size();
				((JpIxrorioUseCoinHistory) row).totalCnt = found.size();
			}
		}
		return page;
	}
}
