/*
 * Turns a URI or an input stream into a Bitmap using configured defaults. URI decodes go through
 * the HttpClient when one is set, adding a Cache-Control header and reading the HTTP cache status
 * to decide whether an in-memory BitmapCache entry can be reused. Without a client they open a
 * plain URLConnection and skip the bitmap cache. Every path ends in decodeStream, which wraps the
 * stream, calls BitmapFactory and turns a null result into an IOException. The try variants return
 * null instead of throwing on IOException, and Builder assembles the fixed configuration.
 */
package com.lorlano.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.lorlano.httpclient.HttpEntity;
import com.lorlano.httpclient.HttpResponse;
import com.lorlano.httpclient.StatusLine;
import com.lorlano.httpclient.client.ClientProtocolException;
import com.lorlano.httpclient.client.HttpClient;
import com.lorlano.httpclient.client.ResponseHandler;
import com.lorlano.httpclient.client.cache.CacheResponseStatus;
import com.lorlano.httpclient.client.cache.HttpCacheContext;
import com.lorlano.httpclient.client.methods.HttpGet;
import com.lorlano.httpclient.protocol.BasicHttpContext;
import com.lorlano.httpclient.protocol.HttpContext;
import com.lorlano.httpclient.util.EntityUtils;
import com.lorlano.io.FlushedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class BitmapDecoder {

	protected BitmapDecoder() {
		// Leaves every collaborator null, so decoding goes through URLConnection and each call
		// gets a fresh BitmapFactory.Options.
		this(null, null, null, null, false, false, false);
	}

	protected BitmapDecoder(HttpClient httpClient, BitmapCache bitmapCache, CacheControl cacheControl,
			BitmapFactory.Options factoryOptions, boolean catchOutOfMemoryError, boolean scaled, boolean loggingEnabled) {
		mHttpClient = httpClient;
		mBitmapCache = bitmapCache;
		mCacheControl = cacheControl;
		mFactoryOptions = factoryOptions;
		mCatchOutOfMemoryError = catchOutOfMemoryError;
		mScaled = scaled;
		mLoggingEnabled = loggingEnabled;
	}

	public Bitmap decode(final Uri uri) throws IOException {
		// Copies the defaults because the two-argument overload writes inScaled into whatever
		// options it receives, so mFactoryOptions stays unchanged across calls.
		final BitmapFactory.Options opts = copyFactoryOptions(mFactoryOptions);
		return decode(uri, opts);
	}

	public Bitmap decode(final Uri uri, BitmapFactory.Options opts) throws IOException {
		Preconditions.checkNotNull(uri);
		opts = opts != null ? opts : new BitmapFactory.Options();
		// Overrides any inScaled the caller set, so the decoder's scaled flag wins. This happens
		// before the cache key is built, so the key records it.
		opts.inScaled = mScaled;
		return mHttpClient != null ? decodeWithHttpClient(uri, opts) : decodeWithURLConnection(uri, opts);
	}

	public Bitmap tryDecode(final Uri uri) {
		final BitmapFactory.Options opts = copyFactoryOptions(mFactoryOptions);
		return tryDecode(uri, opts);
	}

	public Bitmap tryDecode(final Uri uri, BitmapFactory.Options opts) {
		Bitmap bitmap;
		try {
			// Only IOException is absorbed here. A null URI still throws from checkNotNull, and an
			// OutOfMemoryError still propagates unless the decoder was built to catch it.
			bitmap = decode(uri, opts);
		} catch (IOException e) {
			log("I/O error decoding bitmap from URI: " + uri, e);
			bitmap = null;
		}
		return bitmap;
	}

	public Bitmap decode(final InputStream in) throws IOException {
		final BitmapFactory.Options opts = copyFactoryOptions(mFactoryOptions);
		return decode(in, opts);
	}

	public Bitmap decode(final InputStream in, BitmapFactory.Options opts) throws IOException {
		opts = opts != null ? opts : new BitmapFactory.Options();
		opts.inScaled = mScaled;
		return decodeStream(in, opts);
	}

	public Bitmap tryDecode(final InputStream in) {
		final BitmapFactory.Options opts = copyFactoryOptions(mFactoryOptions);
		return tryDecode(in, opts);
	}

	public Bitmap tryDecode(final InputStream in, final BitmapFactory.Options opts) {
		Bitmap bitmap;
		try {
			bitmap = decode(in, opts);
		} catch (IOException e) {
			log("I/O error decoding bitmap from stream");
			bitmap = null;
		}
		return bitmap;
	}

	private Bitmap decodeWithHttpClient(final Uri uri, final BitmapFactory.Options opts) throws IOException {
		final HttpGet get = new HttpGet(uri.toString());
		// The header is added only when a CacheControl exists: the Builder always supplies one,
		// and the protected no-argument constructor does not.
		if (mCacheControl != null)
			mCacheControl.addHeadersTo(get);
		final HttpContext httpContext = new BasicHttpContext();
		return mHttpClient.execute(get, new ResponseHandler<Bitmap>() {

			@Override
			public Bitmap handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				Bitmap bitmap;
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					// entity cannot be null since we expect to decode a bitmap.
					StatusLine statusLine = response.getStatusLine();
					throw new IOException("HTTP " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
				}
				long contentLength = entity.getContentLength();
				// When no cache status is present, the entity is decoded and returned without
				// reading or writing mBitmapCache.
				CacheResponseStatus cacheResponseStatus = (CacheResponseStatus) httpContext.getAttribute(HttpCacheContext.CACHE_RESPONSE_STATUS);
				if (cacheResponseStatus == null) {
					bitmap = decodeHttpEntity(entity, opts);
					if (bitmap != null)
						log("Unknown cache status; decoded %d bytes (%dx%d) from %s: %s", contentLength,
								bitmap.getWidth(), bitmap.getHeight(), uri, BitmapDecoder.toString(opts));
				} else {
					switch (cacheResponseStatus) {
						// Both statuses share one branch. Any other status falls to default, where
						// the result is decoded and stored.
						case CACHE_HIT :
						case VALIDATED :
							// Entity did not need to be fetched (cache hit). So, check whether bitmap is already in memory
							// first.
							bitmap = mBitmapCache.get(new BitmapCache.Key(uri, opts));
							// Decoding here yields null only when an OutOfMemoryError was caught,
							// since decodeStream otherwise throws on a null result.
							if (bitmap == null) {
								bitmap = decodeHttpEntity(entity, opts);
								if (bitmap != null) {
									log("Cache hit; not in memory, so decoded %d bytes (%dx%d) from %s: %s",
											contentLength, bitmap.getWidth(), bitmap.getHeight(), uri,
											BitmapDecoder.toString(opts));
									mBitmapCache.put(new BitmapCache.Key(uri, opts), bitmap);
								} else {
									log("Cache hit; not in memory, but failed to decode %d bytes from %s: %s",
											contentLength, uri.getPath(), BitmapDecoder.toString(opts));
								}
							} else {
								log("Cache hit; bitmap retrieved from memory: %d bytes (%dx%d) from %s: %s",
										contentLength, bitmap.getWidth(), bitmap.getHeight(), uri,
										BitmapDecoder.toString(opts));
								// The copy from memory makes the fetched entity unneeded, so it is
								// handed to EntityUtils.consume instead of being decoded.
								if (entity != null)
									EntityUtils.consume(entity);
							}
							break;
						default :
							bitmap = decodeHttpEntity(entity, opts);
							if (bitmap != null) {
								log("Cache miss; decoded %d bytes (%dx%d) from %s: %s", contentLength,
										bitmap.getWidth(), bitmap.getHeight(), uri, BitmapDecoder.toString(opts));
								mBitmapCache.put(new BitmapCache.Key(uri, opts), bitmap);
							}
							break;
					}
				}
				// May be null when an OutOfMemoryError was caught during decoding.
				return bitmap;
			}

		}, httpContext);
	}

	private Bitmap decodeWithURLConnection(Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = null;
		try {
			URL url = new URL(uri.toString());
			// This path never reads or fills mBitmapCache and sends no Cache-Control header. The
			// stream is closed quietly in finally even when decoding throws.
			URLConnection conn = url.openConnection();
			in = conn.getInputStream();
			return decodeStream(in, opts);
		} finally {
			Closeables.closeQuietly(in);
		}
	}

	private Bitmap decodeHttpEntity(final HttpEntity entity, final BitmapFactory.Options opts) throws IOException {
		InputStream in = null;
		try {
			in = entity.getContent();
			return decodeStream(in, opts);
		} finally {
			Closeables.closeQuietly(in);
		}
	}

	private Bitmap decodeStream(InputStream in, BitmapFactory.Options opts) throws IOException {
		// Rejecting a null stream up front gives a NullPointerException naming the argument before
		// any wrapping.
		if (in == null)
			throw new NullPointerException("in");

		// Wrap the stream so that it is "flushed" properly when getting to the end.
		InputStream flushedIn = new FlushedInputStream(in);

		Bitmap bitmap;
		try {
			// BitmapFactory reports an undecodable stream by returning null. That null is turned
			// into an IOException so callers see one kind of failure, and the tryDecode variants
			// map it back to null.
			bitmap = BitmapFactory.decodeStream(flushedIn, null, opts);
			if (bitmap == null)
				throw new IOException("BitmapFactory.decodeStream() returned null");
		} catch (OutOfMemoryError e) {
			// With the flag set, an out-of-memory decode logs and returns null; without it, the
			// error propagates unchanged.
			if (mCatchOutOfMemoryError) {
				log("Out of memory", e);
				bitmap = null;
			} else {
				throw e;
			}
		}
		return bitmap;
	}

	/**
	 * Writes a debug-level log, formatted only when logging is enabled. A call whose sole extra
	 * argument is a Throwable resolves to the overload below instead.
	 */
	private void log(String msg, Object... args) {
		if (mLoggingEnabled)
			Log.d(TAG, String.format(msg, args));
	}

	private void log(String msg, Throwable t) {
		if (mLoggingEnabled)
			Log.e(TAG, msg, t);
	}

	/**
	 * Reports only the scaling flag, the one option the decoder itself sets.
	 */
	private static String toString(BitmapFactory.Options opts) {
		return opts == null ? "(no factory options)" : opts.inScaled ? "scaled" : "not scaled";
	}

	/**
	 * Copies the defaults field by field so each decode works on its own object. Null stays null,
	 * and decode then substitutes a fresh instance.
	 */
	private static BitmapFactory.Options copyFactoryOptions(BitmapFactory.Options opts) {
		BitmapFactory.Options copy;
		if (opts == null) {
			copy = null;
		} else {
			copy = new BitmapFactory.Options();
			copy.inDensity = opts.inDensity;
			copy.inInputShareable = opts.inInputShareable;
			copy.inPreferredConfig = opts.inPreferredConfig;
			copy.inDither = opts.inDither;
			copy.inJustDecodeBounds = opts.inJustDecodeBounds;
			copy.inPurgeable = opts.inPurgeable;
			copy.inSampleSize = opts.inSampleSize;
			copy.inScaled = opts.inScaled;
			copy.inScreenDensity = opts.inScreenDensity;
			copy.inTargetDensity = opts.inTargetDensity;
			copy.inTempStorage = opts.inTempStorage;
			copy.outWidth = opts.outWidth;
			copy.outHeight = opts.outHeight;
			copy.outMimeType = opts.outMimeType;
			copy.mCancel = opts.mCancel;
		}
		return copy;
	}

	private final HttpClient mHttpClient;
	private final BitmapCache mBitmapCache;
	private final CacheControl mCacheControl;
	private final BitmapFactory.Options mFactoryOptions;
	private final boolean mCatchOutOfMemoryError;
	private final boolean mScaled;
	private final boolean mLoggingEnabled;

	private static final String TAG = BitmapDecoder.class.getSimpleName();

	public static class Builder {

		/**
		 * @param httpClient The HTTP client used to retrieve bitmaps. May be null to use {@link URLConnection}'s default
		 *            client.
		 */
		public Builder setHttpClient(HttpClient httpClient) {
			mHttpClient = httpClient;
			return this;
		}

		/**
		 * @param bitmapCache The cache used to store retrieved bitmaps. May be null to disable caching.
		 */
		public Builder setBitmapCache(BitmapCache bitmapCache) {
			// A null cache becomes the shared NullBitmapCache, so the decoder can call get and put
			// without null checks.
			if (bitmapCache != null)
				mBitmapCache = bitmapCache;
			else
				mBitmapCache = NullBitmapCache.getInstance();
			return this;
		}

		/**
		 * @param onlyIfCached If true, only uses HTTP-cached data (does not do HTTP requests). This does not affect
		 *            membership of the in-memory cache.
		 */
		public Builder setOnlyIfCached(boolean onlyIfCached) {
			mCacheControl.setOnlyIfCached(onlyIfCached);
			return this;
		}

		public Builder setMaxStale(long duration, TimeUnit unit) {
			// CacheControl clamps negative durations to zero, and zero adds no max-stale
			// directive.
			mCacheControl.setMaxStale(duration, unit);
			return this;
		}

		/**
		 * @param factoryOptions The default options to use with {@link BitmapFactory}.
		 */
		public Builder setFactoryOptions(BitmapFactory.Options factoryOptions) {
			// Stored by reference, but each decode copies it before use, so the decoder never
			// writes into this object.
			mFactoryOptions = factoryOptions;
			return this;
		}

		public Builder setCatchOutOfMemoryError(boolean b) {
			mCatchOutOfMemoryError = b;
			return this;
		}

		public Builder setScaled(boolean scaled) {
			mScaled = scaled;
			return this;
		}

		public Builder setLoggingEnabled(boolean loggingEnabled) {
			mLoggingEnabled = loggingEnabled;
			return this;
		}

		public BitmapDecoder build() {
			// Each decoder gets its own copy, so later builder calls leave built decoders alone.
			return new BitmapDecoder(mHttpClient, mBitmapCache, new CacheControl(mCacheControl), mFactoryOptions, mCatchOutOfMemoryError,
					mScaled, mLoggingEnabled);
		}

		private HttpClient mHttpClient;
		/**
		 * Unless replaced, every builder, and so every decoder it builds, shares the one static
		 * LRU cache below.
		 */
		private BitmapCache mBitmapCache = sDefaultBitmapCache;
		private boolean mCatchOutOfMemoryError;
		private CacheControl mCacheControl = new CacheControl();
		private BitmapFactory.Options mFactoryOptions;
		private boolean mScaled = false;
		private boolean mLoggingEnabled;

		private static final long ONE_MEGABYTE = 1024 * 1024;
		/**
		 * Sets a weight limit of 2 * 1024 * 1024 = 2,097,152, which LruBitmapCache's weigher
		 * measures as width times height times bytes per pixel.
		 */
		public static final BitmapCache sDefaultBitmapCache = new LruBitmapCache(ONE_MEGABYTE * 2);

	}

}
