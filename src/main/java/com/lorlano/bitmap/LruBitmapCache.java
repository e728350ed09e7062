package com.lorlano.bitmap;

import android.graphics.Bitmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;

/**
 * A subclass of {@link CacheBitmapCache} which is backed by an LRU cache. Ensures the cache does not exceed a set
 * amount of maximum memory.
 */
public class LruBitmapCache extends CacheBitmapCache {

	/**
	 * @param maxBytes The maximum capacity of the cache.
	 */
	public LruBitmapCache(long maxBytes) {
		super(newCache(maxBytes));
	}

	private static Cache<Key, Bitmap> newCache(long maxBytes) {
		// maxBytes caps the summed weights; entries are evicted once the total would exceed it.
		return CacheBuilder.newBuilder().maximumWeight(maxBytes).weigher(WEIGHER).build();
	}

	private static final Weigher<Key, Bitmap> WEIGHER = new Weigher<Key, Bitmap>() {

		@Override
		public int weigh(Key key, Bitmap bitmap) {
			int bytesPerPixel = bytesPerPixel(key.getOptions());
			// Example: 100x50 with ARGB_8888 gives 100 * 50 * 4 = 20,000.
			return bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel;
		}

		private int bytesPerPixel(Key.Options opts) {
			int bytes;
			if (opts == null) {
				// Key without options: ARGB_8888 is assumed, at 4 bytes per pixel.
				bytes = bytesPerPixel(Bitmap.Config.ARGB_8888);
			} else {
				bytes = bytesPerPixel(opts.inPreferredConfig);
			}
			return bytes;
		}

		private int bytesPerPixel(Bitmap.Config c) {
			int bytes;
			if (c == null) {
				// Options present but no preferred config: counted as 2 bytes.
				bytes = 2;
			} else {
				switch (c) {
					case ALPHA_8 :
						bytes = 1;
						break;
					case ARGB_8888 :
						bytes = 4;
						break;
					// Every other config is counted as 2 bytes per pixel.
					default :
						bytes = 2;
				}
			}
			return bytes;
		}

	};

}
