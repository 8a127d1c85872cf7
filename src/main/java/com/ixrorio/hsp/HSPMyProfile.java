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

	HSPMyProfile(JSONObject data) {
		super(data);
	}

	public static void loadMyProfile(HSPLoadMyProfileCB cb) {
		HSPData.request("data.my", null, HSPMyProfile::new, cb::onMyProfileLoad);
	}

	/** The id of the member's linked account, null when none is linked. */
	public String getIxrorioID() {
		return mData.optString("ixrorioId", null);
	}

	public String getPhoneNo() {
		return mData.optString("phoneNo", null);
	}

	public boolean useAddressBook() {
		return mData.optBoolean("useAddressBook");
	}

	public void reportGender(HSPDetailedProfile.HSPGender gender, HSPReportGenderCB cb) {
		set("gender", gender.name().substring("HSP_GENDER_".length()), cb::onReport);
	}

	/** month is 1 to 12. */
	public void reportBirthDate(int year, int month, int day, HSPReportBirthDateCB cb) {
		set("birthDate", String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month, day), cb::onReport);
	}

	public void confirmToUseAddressbook(boolean use, HSPConfirmToUseAddressbookCB cb) {
		set("useAddressBook", use, cb::onConfirm);
	}

	public void confirmToExposeOnline(boolean expose, HSPConfirmToExposeOnlineCB cb) {
		set("exposeOnline", expose, cb::onConfirm);
	}

	public void confirmToExposeAge(boolean expose, HSPConfirmToExposeAgeCB cb) {
		set("exposeAge", expose, cb::onConfirm);
	}

	public void confirmToExposeGender(boolean expose, HSPConfirmToExposeGenderCB cb) {
		set("exposeGender", expose, cb::onConfirm);
	}

	public void confirmToExposeIdpID(HSPDetailedProfile.HSPIDPCode idpCode, boolean expose, HSPConfirmToExposeIdpIDCB cb) {
		set("exposeIdp." + idpCode.getName(), expose, cb::onConfirm);
	}

	interface Setting {
		void onSet(HSPResult result);
	}

	/** Sends one setting of the member to the server and keeps it here when the server took it. */
	void set(final String key, final Object value, final Setting cb) {
		HSPData.request("data.set", HSPData.params("key", key, "value", value), answer -> {
			if (!key.contains(".")) {
				mData.put(key, value);
			}
			return answer;
		}, (answer, result) -> cb.onSet(result));
	}
}
