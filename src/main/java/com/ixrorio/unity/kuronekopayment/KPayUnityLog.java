package com.ixrorio.unity.kuronekopayment;

import android.util.Log;

/**
 * 일반적인 로그 출력 클래스.
 */
final class KPayUnityLog {
	
	/** debug 여부. */
	static boolean debug = false;
	
	/** 로그를 출력하지 않을 때의 반환값. */
    static final int NUMBER_BYTE = 0;
    
	/** Instance 생성 금지.	 */
    private KPayUnityLog() {}

    /** v(verbose) log. */
	static int v(String tag, String msg) {
		// With debug off nothing is written and 0 is returned, standing in for the byte count
		// Log.v would give.
		return (debug) ? Log.v(tag, msg) : NUMBER_BYTE;
	}

    /** v(verbose) log. */
	static int v(String tag, String msg, Throwable tr) {
		return (debug) ? Log.v(tag, msg, tr) : NUMBER_BYTE;
	}

    /** d(debug) log. */
	static int d(String tag, String msg) {
		return (debug) ? Log.d(tag, msg) : NUMBER_BYTE;
	}

    /** d(debug) log. */
	static int d(String tag, String msg, Throwable tr) {
		return (debug) ? Log.d(tag, msg, tr) : NUMBER_BYTE;
	}

    /** i(info) log. */
	static int i(String tag, String msg) {
		return (debug) ? Log.i(tag, msg) : NUMBER_BYTE;
	}

    /** i(info) log. */
	static int i(String tag, String msg, Throwable tr) {
		return (debug) ? Log.i(tag, msg, tr) : NUMBER_BYTE;
	}

    /** w(warning) log. */
	static int w(String tag, String msg) {
		return (debug) ? Log.w(tag, msg) : NUMBER_BYTE;
	}

    /** w(warning) log. */
	static int w(String tag, String msg, Throwable tr) {
		return (debug) ? Log.w(tag, msg, tr) : NUMBER_BYTE;
	}

    /** w(warning) log. */
	static int w(String tag, Throwable tr) {
		return (debug) ? Log.w(tag, tr) : NUMBER_BYTE;
	}

    /** e(error) log. */
    static int e(String tag, String msg) {
    	// Errors are suppressed too when debug is off; KPBillingGameSecurity logs through Log
    	// directly, so its errors always appear.
    	return (debug) ? Log.e(tag, msg) : NUMBER_BYTE;
    }

    /** e(error) log. */
    static int e(String tag, String msg, Throwable tr) {
    	return (debug) ? Log.e(tag, msg, tr) : NUMBER_BYTE;
    }
}
