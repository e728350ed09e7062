package com.lorlano.bitmap;

import com.google.common.collect.Lists;
import com.lorlano.httpclient.Header;
import com.lorlano.httpclient.HttpRequest;
import com.lorlano.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Builds the Cache-Control header for HTTP requests.
 * </p>
 * <p>
 * This class is <b><i>not</i></b> thread-safe.
 * </p>
 */
class CacheControl {

	CacheControl() {
	}

	/**
	 * Copies only the settings; the other's built header is not shared, and a new one is built on
	 * first use.
	 */
	CacheControl(CacheControl other) {
		mMaxStaleSeconds = other.mMaxStaleSeconds;
		mOnlyIfCached = other.mOnlyIfCached;
	}

	/**
	 * Indicates that the caller is willing to accept a response that has exceeded its expiration time by up to the
	 * given time.
	 * 
	 * @param time The amount of time. A negative value is treated as zero.
	 * @param unit The unit of the given time.
	 */
	void setMaxStale(long time, TimeUnit unit) {
		if (time < 0)
			time = 0;
		// Stored in whole seconds, truncated: 1500 ms becomes 1.
		mMaxStaleSeconds = TimeUnit.SECONDS.convert(time, unit);
		invalidate();
	}

	/**
	 * Returns the maximum time that the caller is willing to accept a response that has exceeded its expiration time.
	 * 
	 * @param unit The unit of the returned value.
	 */
	long getMaxStale(TimeUnit unit) {
		return unit.convert(mMaxStaleSeconds, TimeUnit.SECONDS);
	}

	/**
	 * Indicates that the caller is unwilling to perform a network request.
	 */
	void setOnlyIfCached(boolean onlyIfCached) {
		mOnlyIfCached = onlyIfCached;
		invalidate();
	}

	boolean isOnlyIfCached() {
		return mOnlyIfCached;
	}

	/**
	 * Adds the Cache-Control header(s) to an HTTP request.
	 */
	void addHeadersTo(HttpRequest r) {
		if (r != null)
			r.addHeader(getHeader());
	}

	/**
	 * Every setter clears the built header, so the next request sees the new settings.
	 */
	private synchronized void invalidate() {
		mHeader = null;
	}

	/**
	 * Built once and reused until a setter changes a value.
	 */
	private synchronized Header getHeader() {
		if (mHeader == null)
			mHeader = new BasicHeader("Cache-Control", buildHeaderValue());
		return mHeader;
	}

	private String buildHeaderValue() {
		ArrayList<String> directives = Lists.newArrayListWithCapacity(FIELD_COUNT);
		// A max-stale of zero is left out entirely.
		if (mMaxStaleSeconds > 0)
			directives.add("max-stale=" + mMaxStaleSeconds);
		if (mOnlyIfCached)
			directives.add("only-if-cached");

		// Append the Cache-Control header value.
		StringBuilder sb = new StringBuilder();
		// For example, 60 seconds plus only-if-cached gives "max-stale=60,only-if-cached". With
		// neither set the value is empty, and the header is still added.
		for (Iterator<String> iter = directives.iterator(); iter.hasNext();) {
			String directive = iter.next();
			sb.append(directive);
			if (iter.hasNext())
				sb.append(",");
		}
		return sb.toString();
	}

	private long mMaxStaleSeconds;
	private boolean mOnlyIfCached;
	private Header mHeader;

	/**
	 * Capacity hint matching the two possible directives.
	 */
	private static final int FIELD_COUNT = 2;

}
