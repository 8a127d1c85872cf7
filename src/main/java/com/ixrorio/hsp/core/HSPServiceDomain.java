/*
 * Picks the service from the device locale alone, so the two checks are always opposite and
 * exactly one of them is true.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.util.HSPLocaleUtil;

/**
 * The service a game belongs to: in Korea the Ixrorio portal, whose members log in with their
 * Ixrorio ID; elsewhere the global game service, whose members log in as guests or by SNS.
 */
public final class HSPServiceDomain {
	public static boolean isIxrorio() {
		return HSPLocaleUtil.isKorea();
	}

	public static boolean isGBGame() {
		return !isIxrorio();
	}
}
