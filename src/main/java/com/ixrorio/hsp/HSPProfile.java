/*
 * Wraps one member's profile JSON and loads profiles, the games members play now and the detailed
 * profile. Loads go through HSPData.request with a reader that turns the answer into objects. The
 * getters read the JSON on every call, with defaults for missing keys, and the image calls pass
 * the "image" path to HSPData. mData is package-visible so HSPMyProfile can read and update the
 * same object.
 */
package com.ixrorio.hsp;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A member's profile as the HSP server gives it: number, nickname, online exposure, the game
 * played most recently, last login and photo; the detailed profile is loaded from it.
 */
public class HSPProfile {
	/**
	 * Shared with HSPMyProfile, whose successful settings write into it; final fixes only the
	 * reference, not the content.
	 */
	final JSONObject mData;

	public interface HSPLoadProfilesCB {
		void onProfilesLoad(List<HSPProfile> profiles, HSPResult result);
	}

	public interface HSPQueryCurrentGameNosCB {
		/** gameNoMap holds the game each member of the list plays now; members not playing are left out. */
		void onCurrentGameNosReceive(Map<Long, Integer> gameNoMap, HSPResult result);
	}

	public interface HSPDownloadProfileImageCB {
		/** image is null when the member has no photo. */
		void onProfileImageDownload(Bitmap image, HSPResult result);
	}

	public interface HSPLoadDetailedProfileCB {
		void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result);
	}

	HSPProfile(JSONObject data) {
		mData = data;
	}

	/** The profiles of the members, in their order; an unknown member fails the call. */
	public static void loadProfiles(List<Long> memberNos, final HSPLoadProfilesCB cb) {
		// Member numbers go as a JSON array. Each entry of the answer's "profiles" becomes one
		// profile, and a missing array or a non-object entry fails the whole call with a null
		// list.
		HSPData.request("data.profiles", HSPData.params("memberNos", memberNos), new HSPData.Reader<List<HSPProfile>>() {
			public List<HSPProfile> read(JSONObject answer) throws JSONException {
				List<HSPProfile> profiles = new ArrayList<HSPProfile>();
				JSONArray array = answer.getJSONArray("profiles");
				for (int i = 0; i < array.length(); i++) {
					profiles.add(new HSPProfile(array.getJSONObject(i)));
				}
				return profiles;
			}
		}, new HSPData.Done<List<HSPProfile>>() {
			public void done(List<HSPProfile> profiles, HSPResult result) {
				cb.onProfilesLoad(profiles, result);
			}
		});
	}

	public static void queryCurrentGameNos(List<Long> memberNos, final HSPQueryCurrentGameNosCB cb) {
		HSPData.request("data.currentgames", HSPData.params("memberNos", memberNos), new HSPData.Reader<Map<Long, Integer>>() {
			public Map<Long, Integer> read(JSONObject answer) throws JSONException {
				Map<Long, Integer> map = new HashMap<Long, Integer>();
				JSONObject gameNos = answer.getJSONObject("gameNos");
				// JSON keys are strings, so each member number is parsed back:
				// {"gameNos":{"1001":5}} gives 1001L mapped to 5.
				for (Iterator<String> it = gameNos.keys(); it.hasNext();) {
					String memberNo = it.next();
					map.put(Long.parseLong(memberNo), gameNos.getInt(memberNo));
				}
				return map;
			}
		}, new HSPData.Done<Map<Long, Integer>>() {
			public void done(Map<Long, Integer> gameNoMap, HSPResult result) {
				cb.onCurrentGameNosReceive(gameNoMap, result);
			}
		});
	}

	public long getMemberNo() {
		return mData.optLong("memberNo");
	}

	public String getNickname() {
		return mData.optString("nickname");
	}

	public boolean isOnlineExposed() {
		return mData.optBoolean("exposeOnline");
	}

	/** 0 when the member played no game. */
	public int getRecentPlayedGameNo() {
		return mData.optInt("recentGameNo");
	}

	/** null when the server knows no last login. */
	public Date getLastLoginDate() {
		// has() tells a missing key apart from 0; the value is taken as milliseconds since the
		// epoch, as Date(long) expects.
		return mData.has("lastLogin") ? new Date(mData.optLong("lastLogin")) : null;
	}

	/** null when the member has no photo (the same picture serves both sizes). */
	public String getProfileImageURL(boolean thumbnail) {
		return HSPData.url(mData.optString("image", null));
	}

	public void downloadProfileImage(boolean thumbnail, final HSPDownloadProfileImageCB cb) {
		// A missing "image" path gives a null image and success, with no request.
		HSPData.image(mData.optString("image", null), new HSPData.Done<Bitmap>() {
			public void done(Bitmap image, HSPResult result) {
				cb.onProfileImageDownload(image, result);
			}
		});
	}

	public void loadDetailedProfile(final HSPLoadDetailedProfileCB cb) {
		// Asks by this profile's member number; the whole answer becomes the detailed profile's
		// JSON.
		HSPData.request("data.detail", HSPData.params("memberNo", getMemberNo()), new HSPData.Reader<HSPDetailedProfile>() {
			public HSPDetailedProfile read(JSONObject answer) {
				return new HSPDetailedProfile(answer);
			}
		}, new HSPData.Done<HSPDetailedProfile>() {
			public void done(HSPDetailedProfile detailedProfile, HSPResult result) {
				cb.onDetailedProfileLoad(detailedProfile, result);
			}
		});
	}
}
