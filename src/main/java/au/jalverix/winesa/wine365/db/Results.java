/*
 * Wraps one lazy ORMLite query result so callers can walk it with for-each, copy it into a list,
 * or open a positional Cursor. Each of these starts its own iterator over the query. asList closes
 * its iterator itself, while close here releases what the wrapped iterable opened.
 */
package au.jalverix.winesa.wine365.db;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class Results<T> implements Iterable<T>, Closeable {

	private final CloseableWrappedIterable<T> mCloseableWrappedIterable;

	Results(CloseableWrappedIterable<T> closeableWrappedIterable) {
		mCloseableWrappedIterable = Preconditions.checkNotNull(closeableWrappedIterable);
	}

	public Cursor<T> getCursor() {
		return new Cursor<>(mCloseableWrappedIterable.closeableIterator());
	}

	public List<T> asList() {
		CloseableIterator<T> it = mCloseableWrappedIterable.closeableIterator();
		try {
			return Lists.newArrayList(it);
		} finally {
			it.closeQuietly();
		}
	}

	@Override
	public Iterator<T> iterator() {
		return mCloseableWrappedIterable.iterator();
	}

	@Override
	public void close() {
		try {
			mCloseableWrappedIterable.close();
		} catch (SQLException e) {
			// ignore
		}
	}

}
