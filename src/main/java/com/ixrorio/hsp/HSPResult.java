/*
 * Immutable value that callers can build only through the static factories, since the constructor
 * is private. Callers test isSuccess or getCode and may log toString, which prints a missing
 * message as "null".
 */
package com.ixrorio.hsp;

/**
 * The outcome of an HSP call: a code, the domain that gave it and a message. Code 0 is success.
 */
public final class HSPResult {
	private final String mDomain;
	private final int mCode;
	private final String mMessage;

	private HSPResult(String domain, int code, String message) {
		mDomain = domain;
		mCode = code;
		mMessage = message;
	}

	public static HSPResult getResult(String domain, int code) {
		return new HSPResult(domain, code, null);
	}

	public static HSPResult getResult(String domain, int code, String message) {
		return new HSPResult(domain, code, message);
	}

	public static HSPResult getSuccessResult(String domain) {
		return new HSPResult(domain, 0, null);
	}

	/**
	 * Success depends on the code alone: code 0 succeeds in any domain, and every other code,
	 * negative or positive, fails.
	 */
	public boolean isSuccess() {
		return mCode == 0;
	}

	public int getCode() {
		return mCode;
	}

	public String getDomain() {
		return mDomain;
	}

	@Override
	public String toString() {
		return "HSPResult [domain=" + mDomain + ", code=" + mCode + ", message=" + mMessage + "]";
	}
}
