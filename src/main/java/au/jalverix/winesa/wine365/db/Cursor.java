/*
 * Gives both positional and sequential access to one ORMLite query result. get moves the shared
 * Android results to an absolute row and reads it, while hasNext and next step the same iterator,
 * so the two styles share one read position.
 */
package au.jalverix.winesa.wine365.db;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;

import java.io.Closeable;
import java.sql.SQLException;

public class Cursor<T> implements Closeable {

	private final CloseableIterator<T> mCloseableIterator;
	private final AndroidDatabaseResults mDatabaseResults;

	Cursor(CloseableIterator<T> closeableIterator) {
		mCloseableIterator = closeableIterator;
		mDatabaseResults = (AndroidDatabaseResults) closeableIterator.getRawResults();
	}

	public T get(int position) {
		try {
			mDatabaseResults.moveAbsolute(position);
			return mCloseableIterator.current();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	public boolean hasNext() {
		return mCloseableIterator.hasNext();
	}

	public T next() {
		try {
			return mCloseableIterator.nextThrow();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Row count of the whole result, whatever the current read position.
	 */
	public int size() {
		return mDatabaseResults.getCount();
	}

	@Override
	public void close() {
		mCloseableIterator.closeQuietly();
	}
}
