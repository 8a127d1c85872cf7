/*
 * Holds one process-wide flag that the login screens set and clear; all three methods synchronize
 * on the class, so a read always sees the latest write.
 */
package com.ixrorio.hsp.core;

/**
 * Marks that a login screen holds the SDK; the screens take it when they come to the front and
 * give it back when they pause.
 */
public final class HSPInternalState {
	private static boolean sLock = false;

	public static synchronized void lock() {
		sLock = true;
	}

	public static synchronized void unlock() {
		sLock = false;
	}

	public static synchronized boolean isLock() {
		return sLock;
	}
}
