/*
 * Stand-in for the HSP platform server's phone number certification (part of the HSP stand-in
 * server, see HspServer): a request makes a random code of the seed's "codeLength" digits for the
 * member and number and "sends" it by SMS (printed, and kept in sent for a test to read); the right
 * code makes the number the member's phone number in DataArea, a wrong one answers WRONG_CODE.
 * An account reset makes LoginArea forget the member's device and linked accounts. Seeded from
 * myprofile.json.
 */
package stubs.hsp;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyProfileArea implements HspServer.Area {
	public static final int WRONG_CODE = 4001;
	public static final int NO_PHONE_NUMBER = 4002;

	private static MyProfileArea sLast;

	/** SMS sent, each {to, code}. */
	public final List<JSONObject> sent = new ArrayList<JSONObject>();
	/** member → {phoneNo, code} waiting for the code */
	private final Map<Long, JSONObject> mPending = new HashMap<Long, JSONObject>();
	private final SecureRandom mRandom = new SecureRandom();

	/** The area of the server started last (tests read what it sent). */
	public static MyProfileArea get() {
		return sLast;
	}

	public void start(HspServer server, JSONObject seed) throws Exception {
		sLast = this;
		final int codeLength = seed.getInt("codeLength");
		server.json("profile.sms.request", call -> {
			String phoneNo = call.body.optString("phoneNo").trim();
			if (phoneNo.isEmpty()) {
				throw new HspServer.Status(NO_PHONE_NUMBER, "no phone number");
			}
			StringBuilder code = new StringBuilder();
			while (code.length() < codeLength) {
				code.append(mRandom.nextInt(10));
			}
			JSONObject sms = new JSONObject().put("to", phoneNo).put("code", code.toString());
			synchronized (this) {
				mPending.put(call.memberNo, new JSONObject().put("phoneNo", phoneNo).put("code", code.toString()));
				sent.add(sms);
			}
			System.out.println("[HSP stand-in] SMS to " + phoneNo + ": certification code " + code);
			return null;
		});
		server.json("profile.sms.certify", call -> {
			JSONObject pending;
			synchronized (this) {
				pending = mPending.get(call.memberNo);
				if (pending == null || !pending.getString("phoneNo").equals(call.body.optString("phoneNo"))
						|| !pending.getString("code").equals(call.body.optString("code"))) {
					throw new HspServer.Status(WRONG_CODE, "wrong code");
				}
				mPending.remove(call.memberNo);
			}
			DataArea.get().member(call.memberNo).put("phoneNo", pending.getString("phoneNo"));
			return null;
		});
		server.json("account.reset", call -> {
			if (call.memberNo == 0) {
				throw new HspServer.Status(LoginArea.NOT_LOGGED_IN, "no member is logged in");
			}
			LoginArea.get().forget(call.memberNo);
			return null;
		});
	}
}
