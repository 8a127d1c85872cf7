/*
 * Stand-in for the HSP platform server's e-mail lookup of members (part of the HSP stand-in
 * server, see HspServer): the e-mail address each member registered, seeded from social.json, and
 * the members found by the addresses of a Japanese address book (social.email).
 */
package stubs.hsp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SocialArea implements HspServer.Area {
	private final Map<String, Long> mEmails = new HashMap<String, Long>();

	public synchronized void start(HspServer server, JSONObject seed) throws Exception {
		JSONObject emails = seed.getJSONObject("emails");
		for (Iterator<String> it = emails.keys(); it.hasNext();) {
			String email = it.next();
			mEmails.put(email, emails.getLong(email));
		}
		server.json("social.email", call -> {
			JSONArray asked = call.body.getJSONArray("emails"), found = new JSONArray(), memberNos = new JSONArray();
			for (int i = 0; i < asked.length(); i++) {
				Long memberNo = mEmails.get(asked.getString(i).toLowerCase());
				if (memberNo != null) {
					found.put(asked.getString(i));
					memberNos.put(memberNo);
				}
			}
			return new JSONObject().put("emails", found).put("memberNos", memberNos);
		});
	}
}
