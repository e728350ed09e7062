/*
 * Defines a store of decoded bitmaps keyed by the URI they came from together with a snapshot of
 * the decode options used. The decoder looks up a Key before decoding and puts the result back
 * after. So two decodes of the same URI with a different sample size, config, density or scaling
 * setting occupy separate entries.
 */
package com.lorlano.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public interface BitmapCache {

	void put(Key key, Bitmap bitmap);

	Bitmap get(Key key);

	final class Key {

		/**
		 * @param uri The URI used to retrieve the bitmap.
		 * @param opts The options used to decode the bitmap.
		 */
		public Key(Uri uri, BitmapFactory.Options opts) {
			mUri = uri;
			// The options are copied into an immutable snapshot, so a caller who later changes its
			// BitmapFactory.Options cannot change this key's hash while the key sits in a map.
			// Null options stay null and compare equal only to null.
			mOptions = opts == null ? null : new Options(opts);
		}

		public Uri getUri() {
			return mUri;
		}

		public Options getOptions() {
			return mOptions;
		}

		@Override
		public int hashCode() {
			// Null fields contribute 0, so a key with a null URI and null options hashes to 31 *
			// (31 * 1 + 0) + 0 = 961.
			final int prime = 31;
			int result = 1;
			result = prime * result + (mOptions == null ? 0 : mOptions.hashCode());
			result = prime * result + (mUri != null ? mUri.hashCode() : 0);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (mOptions == null) {
				if (other.mOptions != null)
					return false;
			} else if (!mOptions.equals(other.mOptions))
				return false;
			if (mUri == null) {
				if (other.mUri != null)
					return false;
			} else if (!mUri.equals(other.mUri))
				return false;
			return true;
		}

		/**
		 * Holds only the seven decode fields copied below, so any other BitmapFactory.Options
		 * field is ignored by equals and hashCode. The private constructor means instances come
		 * only from Key.
		 */
		public static final class Options {

			private Options(BitmapFactory.Options opts) {
				inSampleSize = opts.inSampleSize;
				inPreferredConfig = opts.inPreferredConfig;
				inDither = opts.inDither;
				inDensity = opts.inDensity;
				inTargetDensity = opts.inTargetDensity;
				inScreenDensity = opts.inScreenDensity;
				inScaled = opts.inScaled;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + inDensity;
				// Booleans map to 1231 or 1237, the same values Boolean.hashCode uses.
				result = prime * result + (inDither ? 1231 : 1237);
				result = prime * result + (inPreferredConfig == null ? 0 : inPreferredConfig.hashCode());
				result = prime * result + inSampleSize;
				result = prime * result + (inScaled ? 1231 : 1237);
				result = prime * result + inScreenDensity;
				result = prime * result + inTargetDensity;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				Options other = (Options) obj;
				if (inDensity != other.inDensity)
					return false;
				if (inDither != other.inDither)
					return false;
				if (inPreferredConfig == null) {
					if (other.inPreferredConfig != null)
						return false;
				} else if (!inPreferredConfig.equals(other.inPreferredConfig))
					return false;
				if (inSampleSize != other.inSampleSize)
					return false;
				if (inScaled != other.inScaled)
					return false;
				if (inScreenDensity != other.inScreenDensity)
					return false;
				if (inTargetDensity != other.inTargetDensity)
					return false;
				return true;
			}

			public final int inSampleSize;
			public final Bitmap.Config inPreferredConfig;
			public final boolean inDither;
			public final int inDensity;
			public final int inTargetDensity;
			public final int inScreenDensity;
			public final boolean inScaled;

		}

		private final Uri mUri;
		private final Options mOptions;

	}

}
