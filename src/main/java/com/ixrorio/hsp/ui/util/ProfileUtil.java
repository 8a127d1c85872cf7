/*
 * Formats a member number for display, and returns it unchanged.
 */
package com.ixrorio.hsp.ui.util;

/**
 * How the screens show a member.
 */
public final class ProfileUtil {
	private ProfileUtil() {
	}

	/** The member number as shown to the member: the server's number itself. */
	public static long getDisplayMemberNo(long memberNo) {
		return memberNo;
	}
}
