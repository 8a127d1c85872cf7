/*
 * Holds the process-wide SDK state that the other HSP classes read through getInstance(): the game
 * Activity, game number, locale, configuration and the logged-in member. createInstance must run
 * before any call that reaches getInstance(), such as HSPData.url; until then getInstance()
 * returns null. Logout and account mapping go to HSPSilosService, and the member is recorded here
 * through setMember. The account reset goes straight to the server through HSPData.
 */
package com.ixrorio.hsp;

import android.app.Activity;

import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.util.Log;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The HSP core: the game activity, the game number, the locale, the configuration (with the HSP
 * server address) and the logged-in member. A game's Activity creates it once with
 * {@link #createInstance}; every caller reads it through {@link #getInstance()} after that.
 */
public final class HSPCore {
	private static final String TAG = "HSPCore";

	/**
	 * volatile so that an instance set on one thread is seen by the threads that deliver server
	 * answers.
	 */
	private static volatile HSPCore sInstance;

	private final Activity mGameActivity;
	private final int mGameNo;
	private final Locale mLocale;
	private final HSPConfiguration mConfiguration;
	/**
	 * Written by setMember and read from other threads, hence volatile, like mMemberID.
	 */
	private volatile long mMemberNo;
	private volatile String mMemberID;

	private HSPCore(Activity gameActivity, int gameNo, Locale locale, HSPConfiguration configuration) {
		mGameActivity = gameActivity;
		mGameNo = gameNo;
		mLocale = locale;
		mConfiguration = configuration;
	}

	public static synchronized HSPCore createInstance(Activity gameActivity, int gameNo, Locale locale, String serverAddress) {
		Log.i(TAG, "createInstance(gameNo=" + gameNo + ", locale=" + locale + ", server=" + serverAddress + ")");
		// A second call replaces the earlier instance, with its member and configuration; anyone
		// holding the old object keeps it.
		sInstance = new HSPCore(gameActivity, gameNo, locale, new HSPConfiguration(serverAddress));
		return sInstance;
	}

	public static HSPCore getInstance() {
		return sInstance;
	}

	public Activity getGameActivity() {
		return mGameActivity;
	}

	public int getGameNo() {
		return mGameNo;
	}

	public Locale getLocale() {
		return mLocale;
	}

	public HSPConfiguration getConfiguration() {
		return mConfiguration;
	}

	/** 0 while no member is logged in. */
	public long getMemberNo() {
		return mMemberNo;
	}

	public String getMemberID() {
		return mMemberID;
	}

	/** Set by the login service when a login succeeds (0 and null when logged out). */
	public void setMember(long memberNo, String memberID) {
		mMemberNo = memberNo;
		mMemberID = memberID;
	}

	// ---- login state: logout, account reset and mapping to an account ----
	public interface HSPLogoutCB {
		void onLogout(HSPResult result);
	}

	public interface HSPResetAccountCB {
		void onReset(HSPResult result);
	}

	/**
	 * Resets the logged-in member's account on the server: the server forgets its device and linked
	 * accounts, so the next login gives a new member. The caller logs out after it.
	 */
	public void resetAccount(final HSPResetAccountCB callback) {
		// Sent without parameters, so the command names no member itself; the answer body is
		// dropped and only the result reaches the callback.
		HSPData.request("account.reset", null, HSPData.ANSWER, new HSPData.Done<JSONObject>() {
			public void done(JSONObject answer, HSPResult result) {
				callback.onReset(result);
			}
		});
	}

	public interface HSPRequestMappingToAccountCB {
		void onIdpIDMap(HSPResult result);
	}

	/** Logs the member out; the callback gets the result on the UI thread. */
	public void logout(HSPLogoutCB callback) {
		HSPSilosService.logout(callback);
	}

	/** Opens the page that maps the logged-in member to an Ixrorio account. */
	public void requestMappingToAccount(HSPRequestMappingToAccountCB callback) {
		requestMappingToAccount(HSPMappingType.IXRORIO, callback);
	}

	public void requestMappingToAccount(HSPMappingType mappingType, HSPRequestMappingToAccountCB callback) {
		HSPSilosService.requestMappingToAccount(mappingType, callback);
	}
	// ---- end login state ----

	/** The settings the game starts the core with. */
	public static final class HSPConfiguration {
		private final String mServerAddress;
		/**
		 * false until setUsePush is called.
		 */
		private boolean mUsePush;
		/**
		 * null until setPaymentPublicKey is called.
		 */
		private String mPaymentPublicKey;

		HSPConfiguration(String serverAddress) {
			mServerAddress = serverAddress;
		}

		/** The HSP server's base address, e.g. http://localhost:8080 */
		public String getServerAddress() {
			return mServerAddress;
		}

		public boolean isUsePush() {
			return mUsePush;
		}

		public void setUsePush(boolean usePush) {
			mUsePush = usePush;
		}

		/** The game's store publisher key (Base64 X.509) that purchases are verified with; none: no purchase verifies. */
		public String getPaymentPublicKey() {
			return mPaymentPublicKey;
		}

		public void setPaymentPublicKey(String paymentPublicKey) {
			mPaymentPublicKey = paymentPublicKey;
		}
	}
}
