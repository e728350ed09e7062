/*
 * Directives are joined by commas without spaces. A max-stale of 1500 ms is cut to whole seconds,
 * giving 1. A negative max-stale drops that directive, while only-if-cached stays.
 */
package com.lorlano.bitmap;

import static org.junit.Assert.assertEquals;

import com.lorlano.httpclient.client.methods.HttpGet;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CacheControlTest {

	@Test
	public void headerListsTheSetDirectivesAndFollowsEachChange() {
		CacheControl cacheControl = new CacheControl();
		assertEquals("", header(cacheControl));
		cacheControl.setMaxStale(1500, TimeUnit.MILLISECONDS);
		cacheControl.setOnlyIfCached(true);
		assertEquals("max-stale=1,only-if-cached", header(cacheControl));
		cacheControl.setMaxStale(-5, TimeUnit.SECONDS);
		assertEquals("only-if-cached", header(cacheControl));
	}

	private static String header(CacheControl cacheControl) {
		HttpGet get = new HttpGet("http://api.events-guide.example/images/1.png");
		// Each call writes the header onto a new request, so it reflects the current settings.
		cacheControl.addHeadersTo(get);
		return get.getFirstHeader("Cache-Control").getValue();
	}

}
