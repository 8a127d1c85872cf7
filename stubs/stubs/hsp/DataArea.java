/*
 * Stand-in for the HSP platform server's member data (part of the HSP stand-in server, see
 * HspServer): members and their profiles, privacy flags, follow and block
 * lists, games and the games each member played, achievements, rankings and scores, all held in
 * memory, seeded from data.json and changed by requests. The caller is the member in the
 * transport's header; a caller the seed does not hold gets an empty profile. A request from a
 * member in a game marks that game as the member's current and most recent one. A member's linked
 * IdP IDs are LoginArea's account mappings. Photos, game
 * and achievement icons are the placeholder pictures data-*.png beside this file.
 */
package stubs.hsp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataArea implements HspServer.Area {
	public static final int NO_MEMBER = 3001;
	public static final int NOT_ALLOWED = 3002;
	private static final long DAY = 24L * 3600 * 1000;

	private static DataArea sLast;

	private final Map<Long, JSONObject> mMembers = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, Set<Long>> mFollows = new HashMap<Long, Set<Long>>();
	private final Map<Long, Set<Long>> mBlocks = new HashMap<Long, Set<Long>>();
	private final Map<Integer, JSONObject> mGames = new LinkedHashMap<Integer, JSONObject>();
	private final List<JSONObject> mAchievements = new ArrayList<JSONObject>();
	private final List<JSONObject> mRankings = new ArrayList<JSONObject>();
	/** "game/factor/period" → member → score */
	private final Map<String, Map<Long, Long>> mScores = new HashMap<String, Map<Long, Long>>();
	/** Recommending SMS sent, each {from, to, name}. */
	public final List<JSONObject> sms = new ArrayList<JSONObject>();

	/** The area of the server started last (tests read and seed its state). */
	public static DataArea get() {
		return sLast;
	}

	public synchronized void start(HspServer server, JSONObject seed) throws Exception {
		sLast = this;
		JSONArray games = seed.getJSONArray("games");
		for (int i = 0; i < games.length(); i++) {
			mGames.put(games.getJSONObject(i).getInt("gameNo"), games.getJSONObject(i));
		}
		JSONArray members = seed.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			long no = m.getLong("memberNo");
			mMembers.put(no, m);
			mFollows.put(no, longs(m.remove("follows")));
			mBlocks.put(no, longs(m.remove("blocks")));
			JSONArray recent = m.optJSONArray("recent");
			for (int j = 0; recent != null && j < recent.length(); j++) {
				JSONObject r = recent.getJSONObject(j);
				r.put("date", System.currentTimeMillis() - r.getLong("daysAgo") * DAY);
			}
		}
		JSONArray achievements = seed.getJSONArray("achievements");
		for (int i = 0; i < achievements.length(); i++) {
			mAchievements.add(achievements.getJSONObject(i));
		}
		JSONArray rankings = seed.getJSONArray("rankings");
		for (int i = 0; i < rankings.length(); i++) {
			JSONObject r = rankings.getJSONObject(i);
			mRankings.add(r);
			JSONObject scores = r.getJSONObject("scores");
			for (Iterator<String> it = scores.keys(); it.hasNext();) {
				String member = it.next();
				setScore(r.getInt("gameNo"), r.getInt("factor"), r.getString("period"), Long.parseLong(member), scores.getLong(member));
			}
		}
		final byte[][] images = new byte[4][];
		String[] names = { "photo", "game", "on", "off" };
		for (int i = 0; i < 4; i++) {
			images[i] = Files.readAllBytes(new File(System.getProperty(HspServer.DATA_PROPERTY, "stubs/stubs/hsp"), "data-" + names[i] + ".png").toPath());
		}
		server.http("/data/image/", ex -> {
			String kind = ex.getRequestURI().getPath().split("/")[3];
			int i = java.util.Arrays.asList(names).indexOf(kind);
			HspServer.reply(ex, i < 0 ? 404 : 200, i < 0 ? new byte[0] : images[i]);
		});

		server.json("data.profiles", call -> {
			JSONArray out = new JSONArray();
			for (long no : list(call.body.getJSONArray("memberNos"))) {
				out.put(profile(member(call, no)));
			}
			return new JSONObject().put("profiles", out);
		});
		server.json("data.currentgames", call -> {
			JSONObject out = new JSONObject();
			for (long no : list(call.body.getJSONArray("memberNos"))) {
				JSONObject m = member(call, no);
				if (m.optInt("currentGameNo") > 0) {
					out.put(Long.toString(no), m.getInt("currentGameNo"));
				}
			}
			return new JSONObject().put("gameNos", out);
		});
		server.json("data.detail", call -> {
			long no = call.body.getLong("memberNo");
			JSONObject m = member(call, no);
			JSONObject out = new JSONObject().put("memberNo", no).put("age", age(m.optString("birthDate")))
					.put("relation", mBlocks.get(call.memberNo).contains(no) ? "BLOCK" : mFollows.get(call.memberNo).contains(no) ? "FOLLOW" : "NONE");
			for (String key : new String[] { "gender", "exposeAge", "exposeGender", "todayWords", "exposeIdp", "phoneNo" }) {
				out.putOpt(key, m.opt(key));
			}
			JSONObject data = m.optJSONObject("gameUserData");
			return out.put("idp", LoginArea.get().idp(no)).putOpt("gameUserData", data == null ? null : data.opt(Integer.toString(call.gameNo)));
		});
		server.json("data.my", call -> {
			JSONObject m = member(call, call.memberNo);
			return profile(m).put("ixrorioId", m.opt("ixrorioId")).put("phoneNo", m.opt("phoneNo"))
					.put("useAddressBook", m.optBoolean("useAddressBook"));
		});
		server.json("data.set", call -> {
			JSONObject m = member(call, call.memberNo);
			String key = call.body.getString("key");
			if (key.startsWith("exposeIdp.")) {
				m.put("exposeIdp", m.optJSONObject("exposeIdp") == null ? new JSONObject() : m.getJSONObject("exposeIdp"));
				m.getJSONObject("exposeIdp").put(key.substring(10), call.body.get("value"));
			} else if (key.matches("nickname|todayWords|phoneNo|gender|birthDate|exposeOnline|exposeAge|exposeGender|useAddressBook|usePush")) {
				m.put(key, call.body.get("value"));
			} else {
				throw new HspServer.Status(NOT_ALLOWED, key);
			}
			return null;
		});
		server.json("data.games", call -> {
			JSONArray out = new JSONArray();
			JSONArray nos = call.body.getJSONArray("gameNos");
			for (int i = 0; i < nos.length(); i++) {
				if (game(nos.getInt(i)) != null) {
					out.put(game(nos.getInt(i)));
				}
			}
			return new JSONObject().put("games", out);
		});
		server.json("data.recentgames", call -> {
			JSONObject m = member(call, call.body.getLong("memberNo"));
			JSONArray recent = new JSONArray();
			Set<Integer> played = new LinkedHashSet<Integer>();
			JSONArray rows = m.optJSONArray("recent");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				played.add(r.getInt("gameNo"));
				recent.put(new JSONObject().put("game", game(r.getInt("gameNo"))).put("date", r.getLong("date")));
			}
			JSONArray recommend = new JSONArray();
			for (JSONObject g : mGames.values()) {
				if (g.optBoolean("recommended") && !played.contains(g.getInt("gameNo"))) {
					recommend.put(new JSONObject().put("game", game(g.getInt("gameNo"))));
				}
			}
			return new JSONObject().put("recent", recent).put("recommend", recommend);
		});
		server.json("data.achievements", call -> {
			int gameNo = call.body.getInt("gameNo");
			JSONArray achieved = member(call, call.body.getLong("memberNo")).optJSONArray("achieved");
			Set<Integer> ids = new LinkedHashSet<Integer>();
			for (int i = 0; achieved != null && i < achieved.length(); i++) {
				ids.add(achieved.getInt(i));
			}
			JSONArray out = new JSONArray();
			for (JSONObject a : mAchievements) {
				if (a.getInt("gameNo") == gameNo) {
					out.put(new JSONObject(a.toString()).put("achieved", ids.contains(a.getInt("id")))
							.put("achievedIcon", "data/image/on/" + a.getInt("id")).put("unachievedIcon", "data/image/off/" + a.getInt("id")));
				}
			}
			return new JSONObject().put("achievements", out);
		});
		server.json("data.rankings", call -> {
			int gameNo = call.body.getInt("gameNo");
			JSONArray out = new JSONArray();
			JSONObject answer = new JSONObject().put("repFactor", -1);
			for (JSONObject r : mRankings) {
				if (r.getInt("gameNo") == gameNo) {
					out.put(new JSONObject().put("factor", r.getInt("factor")).put("period", r.getString("period")).put("name", r.getString("name")));
					if (r.optBoolean("rep")) {
						answer.put("repFactor", r.getInt("factor")).put("repPeriod", r.getString("period"));
					}
				}
			}
			return answer.put("rankings", out);
		});
		server.json("data.scores", call -> {
			int gameNo = call.body.getInt("gameNo");
			long memberNo = call.body.optLong("memberNo");
			JSONArray keys = call.body.getJSONArray("keys");
			JSONArray out = new JSONArray();
			for (int i = 0; i < keys.length(); i++) {
				JSONObject key = keys.getJSONObject(i);
				Map<Long, Long> scores = scores(gameNo, key.getInt("factor"), key.getString("period"));
				List<Long> ranked = new ArrayList<Long>(scores.keySet());
				ranked.sort((a, b) -> Long.compare(scores.get(b), scores.get(a)));
				int start = call.body.optInt("start"), count = call.body.optInt("count", ranked.size());
				for (int j = start; j < ranked.size() && j < start + count; j++) {
					long no = ranked.get(j);
					if (memberNo == 0 || no == memberNo) {
						int grade = 1;
						while (grade <= j && scores.get(ranked.get(grade - 1)) > scores.get(no)) {
							grade++;
						}
						out.put(new JSONObject(key.toString()).put("memberNo", no).put("score", scores.get(no)).put("grade", grade));
					}
				}
			}
			return new JSONObject().put("scores", out);
		});
		server.json("data.social.list", call -> {
			member(call, call.memberNo);
			String list = call.body.getString("list");
			List<Long> nos = new ArrayList<Long>();
			if (list.equals("following")) {
				nos.addAll(mFollows.get(call.memberNo));
			} else if (list.equals("blocking")) {
				nos.addAll(mBlocks.get(call.memberNo));
			} else {
				for (JSONObject m : mMembers.values()) {
					long no = m.getLong("memberNo");
					boolean known = no == call.memberNo || mFollows.get(call.memberNo).contains(no) || mBlocks.get(call.memberNo).contains(no);
					if (list.equals("followers") ? mFollows.get(no).contains(call.memberNo)
							: list.equals("recommended") ? !known
							: list.equals("nickname") ? m.optString("nickname").toLowerCase().contains(call.body.getString("nickname").toLowerCase())
							: list.equals("phone") && m.has("phoneNo") && phones(call.body.getJSONArray("phoneNos")).contains(m.getString("phoneNo"))) {
						nos.add(no);
					}
				}
			}
			String idp = call.body.optString("idp", null);
			JSONArray out = new JSONArray(), ids = new JSONArray(), phones = new JSONArray();
			int start = call.body.optInt("start"), count = call.body.optInt("count", nos.size());
			for (long no : nos) {
				String id = idp == null ? null : LoginArea.get().idp(no).optString(idp, null);
				if ((idp == null || id != null) && start-- <= 0 && count-- > 0) {
					out.put(no);
					ids.put(id);
					phones.put(member(call, no).opt("phoneNo"));
				}
			}
			return new JSONObject().put("memberNos", out).put("idpIds", ids).put("phoneNos", phones).put("count", nos.size());
		});
		server.json("data.social.change", call -> {
			member(call, call.memberNo);
			String change = call.body.getString("change");
			JSONArray out = new JSONArray();
			for (long no : list(call.body.getJSONArray("memberNos"))) {
				member(call, no);
				if (no == call.memberNo) {
					throw new HspServer.Status(NOT_ALLOWED, "self");
				}
				// following and blocking exclude each other
				mBlocks.get(call.memberNo).remove(no);
				if (change.equals("follow")) {
					mFollows.get(call.memberNo).add(no);
				} else if (change.equals("block")) {
					mFollows.get(call.memberNo).remove(no);
					mBlocks.get(call.memberNo).add(no);
				}
				out.put(no);
			}
			return new JSONObject().put("memberNos", out);
		});
		server.json("data.social.sms", call -> {
			sms.add(call.body);
			return null;
		});
	}

	/** The member's state (its seed object, changed by requests), or null. */
	public synchronized JSONObject member(long memberNo) {
		return mMembers.get(memberNo);
	}

	/** Who memberNo follows (true) or blocks (false); the live set. */
	public synchronized Set<Long> relations(long memberNo, boolean follows) {
		return (follows ? mFollows : mBlocks).get(memberNo);
	}

	public synchronized void setScore(int gameNo, int factor, String period, long memberNo, long score) {
		scores(gameNo, factor, period).put(memberNo, score);
	}

	private Map<Long, Long> scores(int gameNo, int factor, String period) {
		String key = gameNo + "/" + factor + "/" + period;
		if (!mScores.containsKey(key)) {
			mScores.put(key, new HashMap<Long, Long>());
		}
		return mScores.get(key);
	}

	/** The member asked for; the caller is created when the seed does not hold it and marked as playing. */
	private synchronized JSONObject member(HspServer.Call call, long no) throws Exception {
		if (call.memberNo != 0 && !mMembers.containsKey(call.memberNo)) {
			mMembers.put(call.memberNo, new JSONObject().put("memberNo", call.memberNo).put("nickname", "").put("exposeOnline", true));
			mFollows.put(call.memberNo, new LinkedHashSet<Long>());
			mBlocks.put(call.memberNo, new LinkedHashSet<Long>());
		}
		JSONObject me = mMembers.get(call.memberNo);
		if (me != null && call.gameNo > 0 && me.optInt("currentGameNo") != call.gameNo) {
			me.put("currentGameNo", call.gameNo);
			JSONArray recent = new JSONArray().put(new JSONObject().put("gameNo", call.gameNo).put("date", System.currentTimeMillis()));
			JSONArray old = me.optJSONArray("recent");
			for (int i = 0; old != null && i < old.length(); i++) {
				if (old.getJSONObject(i).getInt("gameNo") != call.gameNo) {
					recent.put(old.get(i));
				}
			}
			me.put("recent", recent);
		}
		JSONObject m = mMembers.get(no);
		if (m == null) {
			throw new HspServer.Status(NO_MEMBER, "no member " + no);
		}
		return m;
	}

	private JSONObject profile(JSONObject m) throws Exception {
		JSONArray recent = m.optJSONArray("recent");
		return new JSONObject().put("memberNo", m.getLong("memberNo")).put("nickname", m.optString("nickname"))
				.put("exposeOnline", m.optBoolean("exposeOnline")).putOpt("lastLogin", m.has("lastLoginDaysAgo") ? System.currentTimeMillis() - m.getLong("lastLoginDaysAgo") * DAY : null)
				.put("recentGameNo", recent == null || recent.length() == 0 ? 0 : recent.getJSONObject(0).getInt("gameNo"))
				.putOpt("image", m.optBoolean("photo") ? "data/image/photo/" + m.getLong("memberNo") : null);
	}

	private JSONObject game(int gameNo) throws Exception {
		JSONObject g = mGames.get(gameNo);
		return g == null ? null : new JSONObject(g.toString()).put("icon", "data/image/game/" + gameNo);
	}

	private static int age(String birthDate) throws Exception {
		if (birthDate.isEmpty()) {
			return 0;
		}
		Calendar birth = new GregorianCalendar();
		birth.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthDate));
		Calendar today = new GregorianCalendar();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		boolean before = today.get(Calendar.MONTH) * 32 + today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.MONTH) * 32 + birth.get(Calendar.DAY_OF_MONTH);
		return before ? age - 1 : age;
	}

	private static List<Long> list(JSONArray array) throws Exception {
		List<Long> out = new ArrayList<Long>();
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.getLong(i));
		}
		return out;
	}

	private static Set<String> phones(JSONArray array) throws Exception {
		Set<String> out = new java.util.HashSet<String>();
		for (int i = 0; i < array.length(); i++) {
			out.add(array.getString(i));
		}
		return out;
	}

	private static Set<Long> longs(Object array) throws Exception {
		return new LinkedHashSet<Long>(list((JSONArray) array));
	}
}
