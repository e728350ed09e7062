/*
 * Builds a decoder with a 60 second max-stale, then switches the builder to only-if-cached and
 * builds again. The first decoder's request still carries just max-stale=60. So build() must give
 * each decoder settings that later builder calls cannot change.
 */
package com.lorlano.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.lorlano.httpclient.HttpRequest;
import com.lorlano.httpclient.client.HttpClient;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

	@Test
	public void builderChangesAfterBuildLeaveTheBuiltDecoderAlone() {
		// A client that records each request and fails it.
		final List<HttpRequest> requests = new ArrayList<>();
		// Every method call on this proxy takes its first argument as the request, so the test
		// relies on the client being handed the request first.
		HttpClient httpClient = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
				new Class<?>[] { HttpClient.class }, (proxy, method, args) -> {
					requests.add((HttpRequest) args[0]);
					throw new IOException("offline");
				});
		BitmapDecoder.Builder builder = new BitmapDecoder.Builder().setHttpClient(httpClient).setMaxStale(60, TimeUnit.SECONDS);
		BitmapDecoder decoder = builder.build();
		builder.setOnlyIfCached(true).build();

		// With the failing client, tryDecode gives null instead of the IOException, yet the
		// request is still recorded.
		assertNull(decoder.tryDecode(Uri.parse("http://api.events-guide.example/images/1.png")));
		assertEquals("max-stale=60", requests.get(0).getFirstHeader("Cache-Control").getValue());
	}

}
