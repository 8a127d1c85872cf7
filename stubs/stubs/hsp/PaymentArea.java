/*
 * Stand-in for the HSP platform server's payment product service (part of the HSP stand-in server,
 * see HspServer): the payment products of each game, with the items each gives, seeded from
 * payment.json ("products" per game number; dates as ISO instants, answered as epoch milliseconds).
 * "payment.productinfos" answers the calling game's products.
 */
package stubs.hsp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class PaymentArea implements HspServer.Area {
	private final Map<Integer, JSONArray> mProducts = new HashMap<Integer, JSONArray>();

	public synchronized void start(HspServer server, JSONObject seed) throws Exception {
		JSONObject games = seed.getJSONObject("games");
		for (java.util.Iterator<String> it = games.keys(); it.hasNext();) {
			String gameNo = it.next();
			JSONArray products = games.getJSONArray(gameNo);
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				for (String date : new String[] {"validStartDate", "validEndDate"}) {
					if (p.has(date)) {
						p.put(date, Instant.parse(p.getString(date)).toEpochMilli());
					}
				}
			}
			mProducts.put(Integer.valueOf(gameNo), products);
		}
		server.json("payment.productinfos", call -> answer(call.gameNo));
	}

	private synchronized JSONObject answer(int gameNo) throws Exception {
		JSONArray products = mProducts.get(gameNo);
		return new JSONObject().put("products", products != null ? products : new JSONArray());
	}
}
