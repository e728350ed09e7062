/*
 * Fetches events, categories and regions from a remote JSON service over HTTP and returns each
 * result as a Stream that is read item by item rather than as a parsed list. Each fetch builds a
 * GET under the base URI, sends any stored ETag as If-None-Match and records the ETag from the
 * response. parse then checks the response envelope and leaves the parser on the payload. The
 * array and object variants move the parser to the first item and wrap it in a Stream, which the
 * caller reads and must close. A response without an entity yields null, not an empty stream.
 */
package au.jalverix.winesa.wine365.api;

import android.net.Uri;
import android.util.Log;

import au.jalverix.winesa.wine365.model.Category;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Region;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.io.Closeables;
import com.lorlano.httpclient.Header;
import com.lorlano.httpclient.HttpEntity;
import com.lorlano.httpclient.HttpResponse;
import com.lorlano.httpclient.client.HttpClient;
import com.lorlano.httpclient.client.methods.HttpGet;
import com.lorlano.httpclient.client.methods.HttpUriRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Locale;

/**
 * Api client.
 */
public class Api {

	//
	// Private Fields
	//

	private static final String TAG = Api.class.getSimpleName();
	private static final Uri BASE_URI = Uri.parse("http://api.events-guide.example/api/v1/");
	private static final String ENCODING = "UTF-8";
	private static final String ACCEPT_MEDIA_TYPE = "application/json";

	private final HttpClient mHttpClient;
	private final ObjectMapper mObjectMapper;

	//
	// Constructor
	//

	public Api(HttpClient httpClient) {
		mHttpClient = Preconditions.checkNotNull(httpClient);
		mObjectMapper = new ObjectMapper();
		// Unknown JSON fields are ignored instead of failing the read. Closing the parser also
		// closes the reader over the response content.
		mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mObjectMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
		mObjectMapper.registerModule(new UriModule());
		mObjectMapper.registerModule(new JodaModule());
	}

	//
	// Public Instance
	//

	public Stream<Event> getEvents(Etags etags) throws IOException {
		final Uri uri = BASE_URI.buildUpon().appendEncodedPath("events").build();
		return getStreamFromArray(uri, etags, Event.class);
	}

	public Stream<Category> getCategories(Etags etags) throws IOException {
		final Uri uri = BASE_URI.buildUpon().appendEncodedPath("categories").build();
		// Categories arrive as one JSON object whose field values are the items, so they use the
		// object variant; events and regions arrive as arrays.
		return getStreamFromObject(uri, etags, Category.class);
	}

	public Stream<Region> getRegions(Etags etags) throws IOException {
		final Uri uri = BASE_URI.buildUpon().appendEncodedPath("regions").build();
		return getStreamFromArray(uri, etags, Region.class);
	}

	//
	// Private Instance
	//

	private HttpResponse execute(HttpUriRequest request) throws IOException {
		Stopwatch stopwatch = new Stopwatch().start();
		try {
			request.setHeader("Accept", ACCEPT_MEDIA_TYPE);
			HttpResponse response = mHttpClient.execute(request);
			// If the thread was interrupted while the request ran, the request is aborted and an
			// InterruptedIOException is thrown, so a cancelled worker stops before any parsing.
			// The finally block logs the method, URI and elapsed time whether or not the call
			// succeeded.
			if (Thread.currentThread().isInterrupted()) {
				request.abort();
				throw new InterruptedIOException();
			}
			return response;
		} finally {
			Log.d(TAG, String.format(Locale.US, "%s %s (%s)", request.getMethod(), request.getURI(), stopwatch));
		}
	}

	private <T> Stream<T> getStreamFromArray(final Uri uri, final Etags etags, final Class<T> clazz) throws IOException {
		HttpGet get = new HttpGet(uri.toString());
		String etag = etags.get(uri);
		if (etag != null) {
			get.setHeader("If-None-Match", etag);
		}
		HttpResponse response = execute(get);
		Header etagHeader = response.getFirstHeader("ETag");
		if (etagHeader != null) {
			// The new ETag is stored whatever the response status, before the body is looked at.
			etags.put(uri, etagHeader.getValue());
		}
		HttpEntity entity = response.getEntity();
		Stream<T> stream = null;
		if (entity != null) {
			JsonParser parser = parse(entity);
			try {
				// parse leaves the parser on the payload's field name. The first advance reaches
				// the array start, and the second reaches the first element, or the array end when
				// the array is empty.
				parser.nextToken(); // start array
				parser.nextToken(); // end of array or start of array element
				stream = new Stream<>(parser, clazz);
			} catch (final RuntimeException e) {
				// On failure the parser and its response content are closed before rethrowing. On
				// success the returned Stream owns the parser.
				Closeables.closeQuietly(parser);
				throw e;
			} catch (final IOException e) {
				Closeables.closeQuietly(parser);
				throw e;
			}
		}
		return stream;
	}

	private <T> Stream<T> getStreamFromObject(final Uri uri, final Etags etags, final Class<T> clazz) throws IOException {
		HttpGet get = new HttpGet(uri.toString());
		String etag = etags.get(uri);
		if (etag != null) {
			get.setHeader("If-None-Match", etag);
		}
		HttpResponse response = execute(get);
		Header etagHeader = response.getFirstHeader("ETag");
		if (etagHeader != null) {
			etags.put(uri, etagHeader.getValue());
		}
		HttpEntity entity = response.getEntity();
		Stream<T> stream = null;
		if (entity != null) {
			JsonParser parser = parse(entity);
			try {
				parser.nextToken(); // start object
				parser.nextToken(); // first field name
				parser.nextToken(); // start of first value
				stream = new Stream<T>(parser, clazz) {
					@Override
					protected T onReadValue() throws IOException {
						// After each value the parser skips the next field name and moves to the
						// following value, so the keys are discarded and only the values are
						// returned.
						T obj = mJsonParser.readValueAs(mClass);
						if (obj != null) {
							mJsonParser.nextToken(); // next field name
							mJsonParser.nextToken(); // start of next value
						}
						return obj;
					}
				};
			} catch (final RuntimeException e) {
				Closeables.closeQuietly(parser);
				throw e;
			} catch (final IOException e) {
				Closeables.closeQuietly(parser);
				throw e;
			}
		}
		return stream;
	}

	private JsonParser parse(HttpEntity entity) throws IOException {
		InputStreamReader in = new InputStreamReader(entity.getContent(), ENCODING);
		JsonFactory jsonFactory = mObjectMapper.getJsonFactory();
		JsonParser parser = jsonFactory.createJsonParser(in);
		parser.nextToken(); // start of object
		parser.nextToken(); // field name
		// The body must start with a "success" field; anything else closes the parser and fails.
		// The field after it holds the payload, or on failure the error text. For example,
		// {"success": false, "error": "msg"} throws ApiException("msg").
		if (!Objects.equal(parser.getText(), "success")) {
			Closeables.closeQuietly(parser);
			throw new IOException("Expected success property");
		}
		boolean success = parser.nextBooleanValue();
		parser.nextToken(); // field name of the payload
		if (success) {
			return parser;
		} else {
			String errorMessage = parser.nextTextValue();
			Closeables.closeQuietly(parser);
			throw new ApiException(errorMessage);
		}
	}
}
