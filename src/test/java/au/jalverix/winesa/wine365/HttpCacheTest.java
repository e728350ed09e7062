/*
 * Verifies that the application's HTTP client caches responses in a SQLite database under its
 * private "http" directory. It also checks that the cache entry serializer reproduces every part
 * of an entry. The first test fetches the fixture image through a BitmapDecoder, fetches it again
 * through the raw client, and expects a cache hit. It then opens the cache file directly, decodes
 * the stored row and round-trips it through the serializer. The second test round-trips a
 * hand-built entry full of edge cases.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorlano.bitmap.BitmapDecoder;
import com.lorlano.http.cache.AndroidHttpCacheEntrySerializer;
import com.lorlano.httpclient.HttpVersion;
import com.lorlano.httpclient.client.cache.CacheResponseStatus;
import com.lorlano.httpclient.client.cache.HttpCacheEntry;
import com.lorlano.httpclient.client.methods.HttpGet;
import com.lorlano.httpclient.impl.client.cache.HeapResource;
import com.lorlano.httpclient.message.BasicHeader;
import com.lorlano.httpclient.message.BasicStatusLine;
import com.lorlano.httpclient.protocol.BasicHttpContext;
import com.lorlano.httpclient.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@Config(application = HttpCacheTest.RoomyApplication.class)
public class HttpCacheTest extends AppTest {

	private static final String IMAGE = "http://api.events-guide.example/images/1.png";

	/**
	 * The app with free space in its private http folder, so its client keeps the cache in SQLite
	 * there (Robolectric reports no free space for other paths).
	 */
	public static class RoomyApplication extends Wine365Application {
		@Override
		public void onCreate() {
			// The stats are registered before super.onCreate runs, so the free space is already
			// reported while the application starts up.
			ShadowStatFs.registerStats(getDir("http", Context.MODE_PRIVATE), 100000, 100000, 100000);
			super.onCreate();
		}
	}

	@Test
	public void imageFetchedTwiceComesFromTheSQLiteCacheTheSecondTime() throws Exception {
		Wine365Application application = (Wine365Application) RuntimeEnvironment.getApplication();
		// Built like ThumbnailLoader's decoder.
		BitmapDecoder decoder = new BitmapDecoder.Builder().setHttpClient(application.getHttpClient())
				.setMaxStale(3600, TimeUnit.SECONDS).setScaled(false).build();
		// setScaled(false) keeps the decoded bitmap at the image's full width of 48 pixels, and
		// this first fetch is what fills the cache.
		assertEquals(48, decoder.decode(Uri.parse(IMAGE)).getWidth());

		BasicHttpContext context = new BasicHttpContext();
		// The second request goes through the same client, and the context passed in receives the
		// cache status attribute asserted on the next line.
		byte[] body = EntityUtils.toByteArray(application.getHttpClient().execute(new HttpGet(IMAGE), context).getEntity());
		assertEquals(CacheResponseStatus.CACHE_HIT, context.getAttribute("http.cache.response.status"));
		// The cached body must match the fixture file byte for byte.
		byte[] image = Files.readAllBytes(new File(mData, "images/1.png").toPath());
		assertArrayEquals(image, body);

		File cacheFile = new File(application.getDir("http", Context.MODE_PRIVATE), "cache.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(cacheFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT data FROM entries", null);
		// The image was fetched twice but is stored once, so the table holds exactly one row.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		HttpCacheEntry stored = new AndroidHttpCacheEntrySerializer().readFrom(new ByteArrayInputStream(cursor.getBlob(0)));
		cursor.close();
		db.close();
		assertEquals(200, stored.getStatusCode());
		assertEquals("max-age=3600", stored.getFirstHeader("Cache-Control").getValue());
		assertArrayEquals(image, stored.getResource().getInputStream().readAllBytes());
		// A stored entry must survive a further write and read; the headers are compared through
		// their string form, because the header objects themselves are not compared by value.
		HttpCacheEntry copy = roundTrip(stored);
		assertEquals(stored.getStatusLine().toString(), copy.getStatusLine().toString());
		assertEquals(Arrays.toString(stored.getAllHeaders()), Arrays.toString(copy.getAllHeaders()));
		assertArrayEquals(image, copy.getResource().getInputStream().readAllBytes());
	}

	@Test
	public void serializerKeepsNullReasonNullHeaderValuesAndVariants() throws Exception {
		// The entry combines a reason phrase that is null, a header whose value is null, an empty
		// body and a non-empty variant map, so the serializer has to keep each of these as it is.
		HttpCacheEntry entry = roundTrip(new HttpCacheEntry(new Date(1000), new Date(2000),
				new BasicStatusLine(HttpVersion.HTTP_1_0, 304, null),
				new BasicHeader[] {new BasicHeader("X-Empty", null), new BasicHeader("ETag", "\"1\"")},
				new HeapResource(new byte[0]), Collections.singletonMap("{Accept=image/png}", "variant-key")));
		assertEquals(1000, entry.getRequestDate().getTime());
		assertEquals(2000, entry.getResponseDate().getTime());
		assertEquals(HttpVersion.HTTP_1_0, entry.getProtocolVersion());
		assertEquals(304, entry.getStatusCode());
		assertNull(entry.getReasonPhrase());
		assertNull(entry.getFirstHeader("X-Empty").getValue());
		assertEquals("\"1\"", entry.getFirstHeader("ETag").getValue());
		// The body of the empty HeapResource must come back with length 0.
		assertEquals(0, entry.getResource().length());
		assertEquals(Collections.singletonMap("{Accept=image/png}", "variant-key"), entry.getVariantMap());
	}

	/**
	 * Writes the entry to an in-memory stream and reads it back with the same serializer.
	 */
	private static HttpCacheEntry roundTrip(HttpCacheEntry entry) throws Exception {
		AndroidHttpCacheEntrySerializer serializer = new AndroidHttpCacheEntrySerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializer.writeTo(entry, out);
		return serializer.readFrom(new ByteArrayInputStream(out.toByteArray()));
	}

}
