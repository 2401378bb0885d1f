/*
 * Caches drawables by string key through soft references, so the garbage collector may reclaim
 * them under memory pressure; get treats a cleared reference as a miss and drops its entry.
 */
package com.dalvorio.components;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	private final HashMap<String, SoftReference<Drawable>> mSoftCache = new HashMap<String, SoftReference<Drawable>>();

	public boolean containsKey(String key) {
		return get(key) != null;
	}

	public Drawable get(String key) {
		SoftReference<Drawable> ref = mSoftCache.get(key);
		Drawable result = ref == null ? null : ref.get();
		if (ref != null && result == null) {
			mSoftCache.remove(key);
		}
		return result;
	}

	public void put(String key, Drawable value) {
		mSoftCache.put(key, new SoftReference<Drawable>(value));
	}

	public void clear() {
		mSoftCache.clear();
	}

	/**
	 * Counts entries whose drawables were reclaimed but not yet looked up.
	 */
	public int size() {
		return mSoftCache.size();
	}

	public void remove(String key) {
		mSoftCache.remove(key);
	}

}
