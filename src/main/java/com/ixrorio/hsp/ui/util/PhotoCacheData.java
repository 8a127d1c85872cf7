/*
 * Holds downloaded pictures in an in-memory map keyed by string. Entries stay until clearCache is
 * called, and a miss returns null.
 */
package com.ixrorio.hsp.ui.util;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * The pictures a list has already fetched, by key, so rows drawn again need no new download.
 */
public class PhotoCacheData {
	private final Map<String, Drawable> mCache = new HashMap<String, Drawable>();

	public Drawable getImageFromCache(String key) {
		return mCache.get(key);
	}

	/**
	 * A repeated key replaces the earlier picture.
	 */
	public void addImageToCache(String key, Drawable image) {
		mCache.put(key, image);
	}

	public void clearCache() {
		mCache.clear();
	}
}
