/*
 * All three getters go through load(). load() is synchronized, so concurrent callers wait for one
 * fetch instead of sending several. The answer is cached together with the server address it came
 * from and is fetched again when the configured address changes. Each getter builds a new result
 * from the cached JSON on every call, so callers may change what they get without touching the
 * cache.
 */
package com.ixrorio.hsp.auth.lnc;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.MutexLock;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The game's LNC info from the HSP server (command login.lnc): the identity providers' keys and
 * the login page addresses. It is fetched on first use and kept; a failed fetch is tried again
 * on the next use.
 */
public final class LncInfoManager {
	private static final String TAG = "LncInfoManager";
	private static JSONObject sInfo;
	private static String sInfoServer;

	public static LncIdpInfo getIdpInfo(String provider) {
		// A missing idps object or an unknown provider leaves idp null, which gives an instance
		// whose fields are all null.
		JSONObject idp = load().optJSONObject("idps");
		idp = idp == null ? null : idp.optJSONObject(provider);
		if (idp == null) {
			return new LncIdpInfo(null, null, null, null);
		}
		// optString with a null fallback keeps an absent key as null instead of the empty string.
		return new LncIdpInfo(idp.optString("id", null), idp.optString("secret", null),
				idp.optString("clientId", null), idp.optString("reserved", null));
	}

	public static Map<String, String> getLoginUrlMap() {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject urls = load().optJSONObject("loginUrls");
		if (urls != null) {
			for (Iterator<String> keys = urls.keys(); keys.hasNext();) {
				String key = keys.next();
				// Entries are copied into a new HashMap, so its order need not follow the JSON
				// object's.
				map.put(key, urls.optString(key, null));
			}
		}
		return map;
	}

	/** The providers the login info holds keys for, in its order. */
	public static List<String> getIdpNames() {
		List<String> names = new ArrayList<String>();
		JSONObject idps = load().optJSONObject("idps");
		// A missing idps object gives an empty iterator, so the result is an empty list rather
		// than null.
		for (Iterator<String> keys = idps == null ? Collections.<String>emptyIterator() : idps.keys(); keys.hasNext();) {
			names.add(keys.next());
		}
		return names;
	}

	/** Fetches the info once per server; waits for its answer, on whatever thread it is called. */
	private static synchronized JSONObject load() {
		String server = HSPCore.getInstance().getConfiguration().getServerAddress();
		if (sInfo != null && server.equals(sInfoServer)) {
			return sInfo;
		}
		// The callback stores the answer in the one-slot array and then unlocks, while this thread
		// waits at lock(). The answer slot is therefore filled before the wait ends.
		final MutexLock waitLock = MutexLock.createLock();
		final JSONObject[] answer = new JSONObject[1];
		HSPTransport.requestJson("login.lnc", null, false, new HSPTransport.HSPJsonCB() {
			public void onReceive(HSPResult result, JSONObject info) {
				answer[0] = info;
				if (info == null) {
					Log.w(TAG, "lnc info failed: " + result);
				}
				waitLock.unlock();
			}
		});
		// load() holds the class lock while it waits, so other callers of the getters block here
		// too until the answer arrives.
		waitLock.lock();
		// A failed fetch stores null, so the cache check above misses and the next call sends the
		// request again.
		sInfo = answer[0];
		sInfoServer = server;
		// Callers never receive null: while nothing is cached they get a fresh empty object, and
		// the getters return empty results.
		return sInfo != null ? sInfo : new JSONObject();
	}
}
