/*
 * Maps objects to integer indices in a static list that only grows, so an index never shifts or is
 * reused; both methods lock on the class.
 */
package com.milevo.hsp.unity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the objects whose indices cross to Unity, so that a later call can take the index back.
 */
public class ObjectManager {

	private static final List<Object> sObjects = new ArrayList<Object>();

	public static synchronized int addObject(Object object) {
		sObjects.add(object);
		// The first object gets 0, the second 1; adding the same object twice yields two indices.
		return sObjects.size() - 1;
	}

	/** Returns null for an index that holds nothing. */
	public static synchronized Object getObject(int nIndex) {
		return nIndex >= 0 && nIndex < sObjects.size() ? sObjects.get(nIndex) : null;
	}
}
