/*
 * Discards every put and answers every get with null, so a decoder using it always decodes. The
 * single shared instance is created when the class loads.
 */
package com.lorlano.bitmap;

import android.graphics.Bitmap;

/**
 * A {@link BitmapCache} that does nothing.
 */
public class NullBitmapCache implements BitmapCache {

	@Override
	public void put(Key key, Bitmap bitmap) {
	}

	@Override
	public Bitmap get(Key key) {
		return null;
	}

	public static NullBitmapCache getInstance() {
		return sInstance;
	}

	private static final NullBitmapCache sInstance;

	static {
		sInstance = new NullBitmapCache();
	}

}
