/*
 * Extends HSPProfile's JSON with the logged-in member's own fields and the calls that change them.
 * Every setting goes through set, which sends a key and a value as "data.set". From inside the
 * reader, set then writes the value into the same JSON the getters read, so the local copy changes
 * only after the server accepted it and before the callback runs. The SMS calls use their own
 * commands, and a successful certification stores the phone number the same way.
 */
package com.ixrorio.hsp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member's own profile: what HSPProfile holds, the linked id, phone number and the
 * address-book setting, and the calls that change the member's settings on the HSP server (the
 * profile object follows each change that succeeds).
 */
public class HSPMyProfile extends HSPProfile {

	public interface HSPLoadMyProfileCB {
		void onMyProfileLoad(HSPMyProfile profile, HSPResult result);
	}

	public interface HSPReportGenderCB {
		void onReport(HSPResult result);
	}

	public interface HSPReportBirthDateCB {
		void onReport(HSPResult result);
	}

	public interface HSPConfirmToUseAddressbookCB {
		void onConfirm(HSPResult result);
	}

	public interface HSPConfirmToExposeOnlineCB {
		void onConfirm(HSPResult result);
	}

	public interface HSPConfirmToExposeAgeCB {
		void onConfirm(HSPResult result);
	}

	public interface HSPConfirmToExposeGenderCB {
		void onConfirm(HSPResult result);
	}

	public interface HSPConfirmToExposeIdpIDCB {
		void onConfirm(HSPResult result);
	}

	public interface HSPReportNicknameCB {
		void onReport(HSPResult result);
	}

	public interface HSPReportTodayWordsCB {
		void onReport(HSPResult result);
	}

	public interface HSPRequestSMSCertificationCB {
		void onRequest(HSPResult result);
	}

	public interface HSPCertifySMSCB {
		void onCertify(HSPResult result);
	}

	HSPMyProfile(JSONObject data) {
		super(data);
	}

	public static void loadMyProfile(final HSPLoadMyProfileCB cb) {
		// Sent without parameters; the whole answer becomes the new profile's JSON, so the
		// inherited getters and the ones below read the same object.
		HSPData.request("data.my", null, new HSPData.Reader<HSPMyProfile>() {
			public HSPMyProfile read(JSONObject answer) {
				return new HSPMyProfile(answer);
			}
		}, new HSPData.Done<HSPMyProfile>() {
			public void done(HSPMyProfile profile, HSPResult result) {
				cb.onMyProfileLoad(profile, result);
			}
		});
	}

	/** The id of the member's linked account, null when none is linked. */
	public String getIxrorioID() {
		// null rather than "" when the key is missing, like getPhoneNo.
		return mData.optString("ixrorioId", null);
	}

	public String getPhoneNo() {
		return mData.optString("phoneNo", null);
	}

	public boolean useAddressBook() {
		return mData.optBoolean("useAddressBook");
	}

	/**
	 * The enum name minus its prefix is sent, so HSP_GENDER_FEMALE goes as "FEMALE", the code that
	 * HSPDetailedProfile.getGender reads back.
	 */
	public void reportGender(HSPDetailedProfile.HSPGender gender, final HSPReportGenderCB cb) {
		set("gender", gender.name().substring("HSP_GENDER_".length()), new Setting() {
			public void onSet(HSPResult result) {
				cb.onReport(result);
			}
		});
	}

	/** month is 1 to 12. */
	public void reportBirthDate(int year, int month, int day, final HSPReportBirthDateCB cb) {
		set("birthDate", String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month, day), new Setting() {
			// The date goes to the server, and into the local "birthDate" key, as zero-padded
			// text: 1990, 3, 7 gives "1990-03-07"; Locale.US keeps the digits ASCII whatever the
			// device locale.
			public void onSet(HSPResult result) {
				cb.onReport(result);
			}
		});
	}

	public void confirmToUseAddressbook(boolean use, final HSPConfirmToUseAddressbookCB cb) {
		set("useAddressBook", use, new Setting() {
			public void onSet(HSPResult result) {
				cb.onConfirm(result);
			}
		});
	}

	public void confirmToExposeOnline(boolean expose, final HSPConfirmToExposeOnlineCB cb) {
		set("exposeOnline", expose, new Setting() {
			public void onSet(HSPResult result) {
				cb.onConfirm(result);
			}
		});
	}

	public void confirmToExposeAge(boolean expose, final HSPConfirmToExposeAgeCB cb) {
		set("exposeAge", expose, new Setting() {
			public void onSet(HSPResult result) {
				cb.onConfirm(result);
			}
		});
	}

	public void confirmToExposeGender(boolean expose, final HSPConfirmToExposeGenderCB cb) {
		set("exposeGender", expose, new Setting() {
			public void onSet(HSPResult result) {
				cb.onConfirm(result);
			}
		});
	}

	public void confirmToExposeIdpID(HSPDetailedProfile.HSPIDPCode idpCode, boolean expose, final HSPConfirmToExposeIdpIDCB cb) {
		set("exposeIdp." + idpCode.getName(), expose, new Setting() {
			// The key carries a dot, such as "exposeIdp.twitter", so set sends it but leaves the
			// local JSON unchanged; only the server keeps this setting.
			public void onSet(HSPResult result) {
				cb.onConfirm(result);
			}
		});
	}

	public void reportNickname(String nickname, final HSPReportNicknameCB cb) {
		set("nickname", nickname, new Setting() {
			// A null nickname goes out with no "value" entry; if the server accepts it, the local
			// key is removed and getNickname then gives "".
			public void onSet(HSPResult result) {
				cb.onReport(result);
			}
		});
	}

	public void reportTodayWords(String todayWords, final HSPReportTodayWordsCB cb) {
		set("todayWords", todayWords, new Setting() {
			public void onSet(HSPResult result) {
				cb.onReport(result);
			}
		});
	}

	/** Asks the server to send a certification code to phoneNo by SMS. */
	public void requestSMSCertification(String phoneNo, final HSPRequestSMSCertificationCB cb) {
		// Only the result is passed on; the code itself arrives by SMS and goes to certifySMS.
		HSPData.request("profile.sms.request", HSPData.params("phoneNo", phoneNo), HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				cb.onRequest(result);
			}
		});
	}

	/** Sends the code that came by SMS; the right code makes phoneNo the member's phone number. */
	public void certifySMS(final String phoneNo, String code, final HSPCertifySMSCB cb) {
		HSPData.request("profile.sms.certify", HSPData.params("phoneNo", phoneNo, "code", code), new HSPData.Reader<JSONObject>() {
			public JSONObject read(JSONObject answer) throws JSONException {
				// Put inside the reader, so the number is stored only when the server accepted the
				// code; getPhoneNo returns it from then on.
				mData.put("phoneNo", phoneNo);
				return answer;
			}
		}, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				cb.onCertify(result);
			}
		});
	}

	interface Setting {
		void onSet(HSPResult result);
	}

	/** Sends one setting of the member to the server and keeps it here when the server took it. */
	void set(final String key, final Object value, final Setting cb) {
		HSPData.request("data.set", HSPData.params("key", key, "value", value), new HSPData.Reader<JSONObject>() {
			public JSONObject read(JSONObject answer) throws JSONException {
				// Dotted keys name nested settings such as "exposeIdp.twitter"; putting one here
				// would add a flat key that no getter reads, so those go only to the server.
				if (!key.contains(".")) {
					// The value is stored as given: a Boolean for the confirm calls and a String
					// for the rest, which the getters' optBoolean and optString read back.
					mData.put(key, value);
				}
				return answer;
			}
		}, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				cb.onSet(result);
			}
		});
	}
}
