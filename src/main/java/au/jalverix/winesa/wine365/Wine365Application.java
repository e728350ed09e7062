/*
 * Builds the shared objects once when the application is created, in dependency order: the HTTP
 * client first, then the API that uses it, the planner, and finally the alert manager that needs
 * the planner. The getters return these same instances and are null only before onCreate has run.
 */
package au.jalverix.winesa.wine365;

import android.app.Application;

import au.jalverix.winesa.wine365.api.Api;

import com.lorlano.http.cache.AndroidHttpCacheEntrySerializer;
import com.lorlano.http.cache.HttpCacheUtils;
import com.lorlano.http.cache.SQLiteHttpCacheStorage;
import com.lorlano.httpclient.client.HttpClient;
import com.lorlano.httpclient.impl.client.cache.CacheConfig;
import com.lorlano.httpclient.impl.client.cache.CachingHttpClientBuilder;

import java.io.File;

import org.joda.time.DateTimeZone;

/**
 * Builds, once, the objects the activities share: the caching HTTP client, the API, the planner
 * and the planner's alerts.
 */
public class Wine365Application extends Application {

	/**
	 * Events take place in South Australia, so every date is shown in Adelaide time.
	 */
	public static final DateTimeZone DATE_TIME_ZONE = DateTimeZone.forID("Australia/Adelaide");

	/**
	 * Together with HTTP_CACHE_FILENAME, names the cache's subfolder and file for HttpCacheUtils.
	 */
	private static final String HTTP_CACHE_SUBFOLDER_NAME = "http";
	private static final String HTTP_CACHE_FILENAME = "cache.sqlite";
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the free space HttpCacheUtils is asked to require of a
	 * location before choosing it.
	 */
	private static final long HTTP_CACHE_MIN_FREE_SPACE = 10 * 1024 * 1024;
	/**
	 * Event images are larger than the default 8 KiB limit on cached responses.
	 */
	private static final int HTTP_CACHE_MAX_OBJECT_SIZE = 1024 * 1024;

	private HttpClient mHttpClient;
	private Api mApi;
	private Planner mPlanner;
	private PlannerAlertManager mPlannerAlertManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first, because the Api constructor takes it.
		mHttpClient = createHttpClient();
		mApi = new Api(mHttpClient);
		mPlanner = new Planner(this);
		// Comes after mPlanner, which the alert manager is given.
		mPlannerAlertManager = new PlannerAlertManager(this, mPlanner);
	}

	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	public Api getApi() {
		return mApi;
	}

	public Planner getPlanner() {
		return mPlanner;
	}

	public PlannerAlertManager getPlannerAlertManager() {
		return mPlannerAlertManager;
	}

	/**
	 * The client pools its connections, so the image loaders' parallel tasks can share it, and
	 * follows the JVM's proxy settings. Its cache is kept in SQLite where there is room for it,
	 * and in memory otherwise; either way it reports each response's cache status in the request
	 * context.
	 */
	private HttpClient createHttpClient() {
		CachingHttpClientBuilder builder = CachingHttpClientBuilder.create();
		builder.setCacheConfig(CacheConfig.custom().setMaxObjectSize(HTTP_CACHE_MAX_OBJECT_SIZE).build());
		File cacheFile = HttpCacheUtils.getBestHttpCacheFile(this, HTTP_CACHE_SUBFOLDER_NAME,
				HTTP_CACHE_FILENAME, HTTP_CACHE_MIN_FREE_SPACE);
		// A null file leaves the builder's default storage in place.
		if (cacheFile != null) {
			builder.setHttpCacheStorage(new SQLiteHttpCacheStorage(this, cacheFile.getPath(),
					new AndroidHttpCacheEntrySerializer()));
		}
		// Lets proxy system properties such as http.proxyHost apply; the tests rely on this to
		// send every request to their server.
		builder.useSystemProperties();
		return builder.build();
	}

}
