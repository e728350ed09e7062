/*
 * Adapts a Guava Cache to BitmapCache, rejecting null keys and bitmaps with a
 * NullPointerException. Lookups use getIfPresent, so a missing entry returns null and nothing is
 * loaded.
 */
package com.lorlano.bitmap;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;

public class CacheBitmapCache implements BitmapCache {

	public CacheBitmapCache(Cache<Key, Bitmap> cache) {
		Preconditions.checkNotNull(cache);
		mCache = cache;
	}

	@Override
	public void put(Key key, Bitmap bitmap) {
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(bitmap);
		mCache.put(key, bitmap);
	}

	@Override
	public Bitmap get(Key key) {
		return mCache.getIfPresent(key);
	}

	private final Cache<Key, Bitmap> mCache;

}
