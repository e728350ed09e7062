package com.lorlano.bitmap;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.Map;

/**
 * A {@link BitmapCache} that stores bitmap entries until the JVM garbage collector feels it appropriate take them away.
 * Useful for keeping bitmap memory usage low.
 */
public class SoftBitmapCache implements BitmapCache {

	public SoftBitmapCache() {
		// Keys are compared with equals. Values are soft, so the garbage collector may clear them
		// under memory pressure, and a get can miss for a key that was put.
		mBitmaps = new MapMaker().softValues().makeMap();
	}

	@Override
	public void put(Key key, Bitmap bitmap) {
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(bitmap);
		mBitmaps.put(key, bitmap);
	}

	@Override
	public Bitmap get(Key key) {
		// Null on a miss or after the value was collected.
		return mBitmaps.get(key);
	}

	private final Map<Key, Bitmap> mBitmaps;

}
