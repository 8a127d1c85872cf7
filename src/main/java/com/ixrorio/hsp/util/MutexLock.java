/*
 * Wraps a semaphore that starts with no permits: each unlock adds one, and each lock takes one,
 * waiting without interruption until one exists.
 */
package com.ixrorio.hsp.util;

import java.util.concurrent.Semaphore;

/**
 * Lets one thread wait for an answer that another thread delivers: lock() waits until unlock() has
 * been called, and returns at once when it already was.
 */
public final class MutexLock {
	/**
	 * Permits add up: two unlocks before any lock let the next two lock calls return at once.
	 */
	private final Semaphore mSemaphore = new Semaphore(0);

	public static MutexLock createLock() {
		return new MutexLock();
	}

	public void lock() {
		mSemaphore.acquireUninterruptibly();
	}

	public void unlock() {
		mSemaphore.release();
	}
}
