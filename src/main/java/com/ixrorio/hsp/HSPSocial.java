/*
 * Turns each social query or change into one HSPData.request. List queries go to data.social.list
 * with a "list" parameter naming the relation, and changes go to data.social.change with a
 * "change" verb. The e-mail search and the SMS use their own commands. Each call pairs a Reader,
 * which turns the JSON answer into a typed value, with a Done adapter that forwards that value and
 * the HSPResult to the caller's callback. The shared readers hold no state, so every call reuses
 * them, and nothing else is kept between calls.
 */
package com.ixrorio.hsp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in member's relations on the HSP server: the members followed and blocked (following
 * and blocking a member exclude each other), followers, recommended members, searches by nickname
 * and phone number, and the recommending SMS.
 */
public final class HSPSocial {

	/** A list of member numbers, in the server's order. */
	public interface HSPQueryMembersCB {
		void onMembersReceive(List<Long> memberNos, HSPResult result);
	}

	public interface HSPQueryFollowingMembersCB extends HSPQueryMembersCB {
	}

	public interface HSPQueryFollowingMemberIDsCB {
		/** idpIds.get(i) is the provider's ID of memberNos.get(i). */
		void onMemberIDsReceive(List<Long> memberNos, List<String> idpIds, HSPResult result);
	}

	public interface HSPQueryFollowingMemberCountCB {
		void onMemberCountReceive(int count, HSPResult result);
	}

	public interface HSPQueryBlockingMemberCountCB {
		void onMemberCountReceive(int count, HSPResult result);
	}

	public interface HSPQueryMembersByPhoneNosCB {
		/** phone number → member number, for the numbers that belong to a member. */
		void onMembersReceive(Map<String, Long> members, HSPResult result);
	}

	public interface HSPFollowMembersCB {
		void onMembersFollow(List<Long> memberNos, HSPResult result);
	}

	public interface HSPBlockMembersCB {
		void onMembersBlock(List<Long> memberNos, HSPResult result);
	}

	public interface HSPUnblockMembersCB {
		void onMembersUnblock(HSPResult result);
	}

	public interface HSPSendRecommendingSMSCB {
		void onSMSSend(HSPResult result);
	}

	/**
	 * Private constructor: the class holds only static calls and is never instantiated.
	 */
	private HSPSocial() {
	}

	public static void queryFollowingMembers(int start, int count, HSPQueryFollowingMembersCB cb) {
		members("following", start, count, cb);
	}

	/** Members who follow me. */
	public static void queryFollowerMembers(int start, int count, HSPQueryMembersCB cb) {
		members("followers", start, count, cb);
	}

	public static void queryBlockingMembers(int start, int count, HSPQueryMembersCB cb) {
		members("blocking", start, count, cb);
	}

	/** Members I neither follow nor block. */
	public static void queryRecommendedMembers(int start, int count, HSPQueryMembersCB cb) {
		members("recommended", start, count, cb);
	}

	/** Members whose nickname holds the text (any case). */
	public static void queryMembersByNickname(String nickname, int start, int count, HSPQueryMembersCB cb) {
		// Unlike the other list queries, this one adds a "nickname" parameter, so it cannot go
		// through members(). Its answer is still read by MEMBER_NOS.
		list(HSPData.params("list", "nickname", "nickname", nickname, "start", start, "count", count), MEMBER_NOS, received(cb));
	}

	public static void queryMembersByPhoneNos(List<String> phoneNos, HSPQueryMembersByPhoneNosCB cb) {
		// byKey pairs the answer's phoneNos array with its memberNos array by position. The map
		// therefore holds only the numbers the answer lists.
		list(HSPData.params("list", "phone", "phoneNos", phoneNos), byKey("phoneNos"), received(cb));
	}

	/** Members by the e-mail addresses they registered (the address book's form in Japan). */
	public static void queryMembersByEmails(List<String> emails, HSPQueryMembersByPhoneNosCB cb) {
		// Uses the social.email command instead of data.social.list but reuses the phone-number
		// callback type. Its map is keyed by e-mail address through byKey("emails").
		HSPData.request("social.email", HSPData.params("emails", emails), byKey("emails"), received(cb));
	}

	/** The followed members who linked the provider, with their IDs there. */
	public static void queryFollowingMemberIDs(HSPDetailedProfile.HSPIDPCode idpCode, int start, int count, final HSPQueryFollowingMemberIDsCB cb) {
		// A Reader yields one value, so both lists travel in one array. Index 0 holds the member
		// numbers and index 1 the provider IDs, and both are read in the same position order.
		list(HSPData.params("list", "following", "idp", idpCode.getName(), "start", start, "count", count), new HSPData.Reader<List<?>[]>() {
			public List<?>[] read(JSONObject answer) throws JSONException {
				List<String> ids = new ArrayList<String>();
				for (int i = 0; i < answer.getJSONArray("idpIds").length(); i++) {
					ids.add(answer.getJSONArray("idpIds").getString(i));
				}
				return new List<?>[] { HSPData.longs(answer.getJSONArray("memberNos")), ids };
			}
		}, new HSPData.Done<List<?>[]>() {
			@SuppressWarnings("unchecked")
			public void done(List<?>[] lists, HSPResult result) {
				// When no value was read, lists is null, and both lists reach the callback as null
				// instead of failing on lists[0].
				cb.onMemberIDsReceive(lists == null ? null : (List<Long>) lists[0], lists == null ? null : (List<String>) lists[1], result);
			}
		});
	}

	public static void queryFollowingMemberCount(final HSPQueryFollowingMemberCountCB cb) {
		list(HSPData.params("list", "following", "count", 0), COUNT, new HSPData.Done<Integer>() {
			public void done(Integer count, HSPResult result) {
				// A null count reaches the callback as 0, so callers must check the result to tell
				// a failure from an empty relation.
				cb.onMemberCountReceive(count == null ? 0 : count, result);
			}
		});
	}

	public static void queryBlockingMemberCount(final HSPQueryBlockingMemberCountCB cb) {
		list(HSPData.params("list", "blocking", "count", 0), COUNT, new HSPData.Done<Integer>() {
			public void done(Integer count, HSPResult result) {
				cb.onMemberCountReceive(count == null ? 0 : count, result);
			}
		});
	}

	public static void followMembers(List<Long> memberNos, final HSPFollowMembersCB cb) {
		// The callback gets the member numbers that the answer lists (read by MEMBER_NOS), not the
		// list that was passed in.
		change("follow", memberNos, new HSPData.Done<List<Long>>() {
			public void done(List<Long> changed, HSPResult result) {
				cb.onMembersFollow(changed, result);
			}
		});
	}

	public static void blockMembers(List<Long> memberNos, final HSPBlockMembersCB cb) {
		change("block", memberNos, new HSPData.Done<List<Long>>() {
			public void done(List<Long> changed, HSPResult result) {
				cb.onMembersBlock(changed, result);
			}
		});
	}

	public static void unblockMembers(List<Long> memberNos, final HSPUnblockMembersCB cb) {
		change("unblock", memberNos, new HSPData.Done<List<Long>>() {
			public void done(List<Long> changed, HSPResult result) {
				// The changed list that was read is dropped; the unblock callback receives only
				// the result.
				cb.onMembersUnblock(result);
			}
		});
	}

	/** Sends the recommending SMS for this game from my number to the contact. */
	public static void sendRecommendingSMS(String senderPhoneNo, String receiverPhoneNo, String receiverName, final HSPSendRecommendingSMSCB cb) {
		// HSPData.ANSWER reads the whole answer object, which is then ignored; only the result
		// reaches the callback.
		HSPData.request("data.social.sms", HSPData.params("from", senderPhoneNo, "to", receiverPhoneNo, "name", receiverName), HSPData.ANSWER,
				new HSPData.Done<JSONObject>() {
					public void done(JSONObject answer, HSPResult result) {
						cb.onSMSSend(result);
					}
				});
	}

	/**
	 * Shared by the four relation queries. list names the relation (following, followers, blocking
	 * or recommended), and start and count select the page.
	 */
	private static void members(String list, int start, int count, HSPQueryMembersCB cb) {
		list(HSPData.params("list", list, "start", start, "count", count), MEMBER_NOS, received(cb));
	}

	/**
	 * Reads the answer's memberNos array into a list of longs. It is shared by every member list
	 * query and by change().
	 */
	private static final HSPData.Reader<List<Long>> MEMBER_NOS = new HSPData.Reader<List<Long>>() {
		public List<Long> read(JSONObject answer) throws JSONException {
			return HSPData.longs(answer.getJSONArray("memberNos"));
		}
	};

	/**
	 * org.json's getInt throws JSONException when count is missing or not a number.
	 */
	private static final HSPData.Reader<Integer> COUNT = new HSPData.Reader<Integer>() {
		public Integer read(JSONObject answer) throws JSONException {
			return answer.getInt("count");
		}
	};

	/**
	 * There are two overloads because the member-list and the phone-map callbacks have different
	 * types; each one only forwards the value and the result.
	 */
	private static HSPData.Done<List<Long>> received(final HSPQueryMembersCB cb) {
		return new HSPData.Done<List<Long>>() {
			public void done(List<Long> memberNos, HSPResult result) {
				cb.onMembersReceive(memberNos, result);
			}
		};
	}

	private static HSPData.Done<Map<String, Long>> received(final HSPQueryMembersByPhoneNosCB cb) {
		return new HSPData.Done<Map<String, Long>>() {
			public void done(Map<String, Long> members, HSPResult result) {
				cb.onMembersReceive(members, result);
			}
		};
	}

	/** Reads the answer's member numbers by the key found at the same place in its array keys. */
	private static HSPData.Reader<Map<String, Long>> byKey(final String keys) {
		return new HSPData.Reader<Map<String, Long>>() {
			public Map<String, Long> read(JSONObject answer) throws JSONException {
				Map<String, Long> members = new HashMap<String, Long>();
				// Position i of the keys array names the member at position i of memberNos, so a
				// keys array shorter than memberNos makes getString throw JSONException. Example:
				// phoneNos [a, b] with memberNos [5, 7] gives {a=5, b=7}, and a repeated key keeps
				// the later member number.
				for (int i = 0; i < answer.getJSONArray("memberNos").length(); i++) {
					members.put(answer.getJSONArray(keys).getString(i), answer.getJSONArray("memberNos").getLong(i));
				}
				return members;
			}
		};
	}

	/**
	 * Every list query goes through here, so the command name is written in one place.
	 */
	private static <T> void list(JSONObject params, HSPData.Reader<T> reader, HSPData.Done<T> done) {
		HSPData.request("data.social.list", params, reader, done);
	}

	/**
	 * change is the verb follow, block or unblock. The member numbers in the answer are read back
	 * for the callback.
	 */
	private static void change(String change, List<Long> memberNos, HSPData.Done<List<Long>> done) {
		HSPData.request("data.social.change", HSPData.params("change", change, "memberNos", memberNos), MEMBER_NOS, done);
	}
}
