/*
 * Wraps a JSON parser positioned at the first item and returns one deserialized item per read
 * until the payload ends; closing the stream closes the parser.
 */
package au.jalverix.winesa.wine365.api;

import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

public class Stream<T> implements Closeable {

	//
	// Protected Fields
	//

	protected final JsonParser mJsonParser;
	protected final Class<T> mClass;

	//
	// Constructor
	//

	private Stream() {
		// The parserless instance made by emptyStream returns null from its first read and does
		// nothing on close.
		mJsonParser = null;
		mClass = null;
	}

	/* package */ Stream(JsonParser jsonParser, Class<T> clazz) {
		mJsonParser = Preconditions.checkNotNull(jsonParser);
		mClass = Preconditions.checkNotNull(clazz);
	}

	//
	// Public Instance
	//

	/**
	 * Reads the next item from this stream. Returns <code>null</code> on end of stream.
	 */
	public T read() throws IOException {
		if (mJsonParser == null) {
			return null;
		}
		// Interruption is checked before every item, so a cancelled reader stops between items
		// with an InterruptedIOException.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}
		return onReadValue();
	}

	/**
	 * Subclasses override this to move the parser between items, as the object-shaped payload in
	 * Api does.
	 */
	protected T onReadValue() throws IOException {
		return mJsonParser.readValueAs(mClass);
	}

	@Override
	public void close() throws IOException {
		if (mJsonParser != null) {
			mJsonParser.close();
		}
	}

	//
	// Static
	//

	static <T> Stream<T> emptyStream() {
		return new Stream<>();
	}
}
