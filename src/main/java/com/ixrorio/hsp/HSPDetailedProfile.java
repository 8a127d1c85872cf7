/*
 * Wraps the server's JSON for one member's detailed profile, as HSPProfile.loadDetailedProfile
 * builds it. Each getter reads that JSON on every call, with a default for a missing key.
 * Enum-valued fields are stored as short codes that the getters join to the enum prefix. The
 * address-book lookup takes the phone number from the same JSON but asks this device's contacts,
 * not the server.
 */
package com.ixrorio.hsp;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixrorio.hsp.util.Log;

import org.json.JSONObject;

/**
 * The rest of a member's profile: gender and age with their exposure, today's words, the linked
 * IdP IDs with their exposure, the member's data in this game, and the relation of the logged-in
 * member to this one.
 */
public class HSPDetailedProfile {
	private static final String TAG = "HSPDetailedProfile";
	private final JSONObject mData;

	public enum HSPGender {
		HSP_GENDER_UNKNOWN, HSP_GENDER_MALE, HSP_GENDER_FEMALE
	}

	/** The identity providers a member can link. */
	public enum HSPIDPCode {
		HSP_IDP_TWITTER("twitter"), HSP_IDP_FACEBOOK("facebook");

		/**
		 * The key of this provider in the profile's "idp" and "exposeIdp" objects, and in the
		 * setting names that HSPMyProfile sends.
		 */
		private final String mName;

		HSPIDPCode(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	/** What the logged-in member does with this member. */
	public enum HSPRelationType {
		HSP_RELATIONTYPE_NONE, HSP_RELATIONTYPE_FOLLOW, HSP_RELATIONTYPE_BLOCK
	}

	public interface HSPLoadNameInAddressBookCB {
		/** name is null when no contact of this device has the member's phone number. */
		void onNameLoad(String name, HSPResult result);
	}

	HSPDetailedProfile(JSONObject data) {
		mData = data;
	}

	public HSPGender getGender() {
		// "MALE" gives HSP_GENDER_MALE and a missing key gives HSP_GENDER_UNKNOWN; a code outside
		// the three makes valueOf throw IllegalArgumentException.
		return HSPGender.valueOf("HSP_GENDER_" + mData.optString("gender", "UNKNOWN"));
	}

	public boolean isGenderExposed() {
		return mData.optBoolean("exposeGender");
	}

	/** 0 when the birth date is unknown. */
	public int getAge() {
		return mData.optInt("age");
	}

	public boolean isAgeExposed() {
		return mData.optBoolean("exposeAge");
	}

	public String getTodayWords() {
		return mData.optString("todayWords");
	}

	/** The member's data in this game (null when there is none). */
	public String getGameUserData() {
		return mData.optString("gameUserData", null);
	}

	/** The member's ID at the provider, null when not linked. */
	public String getIdpID(HSPIDPCode idpCode) {
		JSONObject ids = mData.optJSONObject("idp");
		// Reads the nested map of provider to ID: {"idp":{"twitter":"abc"}} gives "abc" for
		// HSP_IDP_TWITTER.
		return ids == null ? null : ids.optString(idpCode.getName(), null);
	}

	public boolean isIdpIDExposed(HSPIDPCode idpCode) {
		JSONObject exposed = mData.optJSONObject("exposeIdp");
		// No "exposeIdp" object, or no entry for the provider, counts as not exposed.
		return exposed != null && exposed.optBoolean(idpCode.getName());
	}

	public HSPRelationType getRelationTypeFromMe() {
		// Same mapping as getGender: "FOLLOW" gives HSP_RELATIONTYPE_FOLLOW, and a missing key
		// gives NONE.
		return HSPRelationType.valueOf("HSP_RELATIONTYPE_" + mData.optString("relation", "NONE"));
	}

	/** Looks the member's phone number up in this device's contacts. */
	public void loadNameInAddressBook(HSPLoadNameInAddressBookCB cb) {
		String phoneNo = mData.optString("phoneNo", null);
		String name = null;
		if (phoneNo != null) {
			Cursor cursor = null;
			try {
				// Runs synchronously on the calling thread. The number is URI-encoded so that
				// characters such as '+' and '#' stay in the path, and PhoneLookup matches it
				// against the contacts' numbers.
				cursor = HSPCore.getInstance().getGameActivity().getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo)),
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} catch (RuntimeException e) {
				// The contacts query can throw, for example a SecurityException without the
				// contacts permission; it is logged and the name stays null.
				Log.w(TAG, "contacts not readable: " + e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// The callback always gets success here, so only a null name tells that nothing was found.
		cb.onNameLoad(name, HSPResult.getSuccessResult(HSPData.DOMAIN));
	}
}
