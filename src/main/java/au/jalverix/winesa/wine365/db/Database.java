/*
 * Holds one process-wide, reference-counted SQLite store of categories, regions, events, their
 * link tables and computed sessions. acquire opens it, and the release that brings the count to
 * zero closes it. Read methods build ORMLite queries, mostly ordered by start date, and return
 * single rows or lazy Results that the caller must close. update replaces the stored data from the
 * Api streams in one transaction, passing the stored etags along, then regenerates every session
 * by expanding each event's recurrence rule and vacuums the file. SQL failures from queries are
 * rethrown unchecked as DatabaseException.
 */
package au.jalverix.winesa.wine365.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import au.jalverix.winesa.wine365.Planner;
import au.jalverix.winesa.wine365.api.Api;
import au.jalverix.winesa.wine365.api.Etags;
import au.jalverix.winesa.wine365.api.Stream;
import au.jalverix.winesa.wine365.model.Category;
import au.jalverix.winesa.wine365.model.Etag;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Region;
import au.jalverix.winesa.wine365.model.Session;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Database {

	/**
	 * Schema version given to the open helper; raising it makes onUpgrade drop and recreate every
	 * table in ORMLITE_CLASSES, discarding all stored rows.
	 */
	public static final int VERSION = 4;

	/**
	 * Every persisted table. onCreate and onUpgrade walk this list to create, drop and recreate
	 * the schema, so a new model class has to be listed here to get a table.
	 */
	private static final List<Class<?>> ORMLITE_CLASSES =
			ImmutableList.<Class<?>>of(
					Category.class,
					Event.class,
					Event.Category.class,
					Event.Region.class,
					Event.Image.class,
					Event.Recurrence.class,
					Region.class,
					Session.class,
					Etag.class
			);

	/**
	 * Shared instance, read and written only under the Database class lock; null between the final
	 * release and the next acquire.
	 */
	private static Database sDatabase;
	private static final String TAG = Database.class.getSimpleName();

	/**
	 * Number of acquire calls not yet matched by a release; reaching zero closes the helper.
	 */
	private final AtomicInteger mUsageCount = new AtomicInteger();

	/**
	 * Etag store handed to each Api fetch, backed by rows of the Etag table through mEtagDao.
	 */
	private final Etags mEtags = new DatabaseEtags();

	static {
		// Registers the Uri persister before any DAO is built, so Uri fields such as the Etag key
		// map to string columns.
		DataPersisterManager.registerDataPersisters(
			new UriDataPersister()
		);
	}

	private Helper mHelper;
	private ConnectionSource mConnectionSource;

	private final Dao<Event, Integer> mEventDao;
	private final Dao<Event.Category, Void> mEventCategoryDao;
	private final Dao<Event.Region, Void> mEventRegionDao;
	private final Dao<Category, Integer> mCategoryDao;
	private final Dao<Region, Integer> mRegionDao;
	private final Dao<Session, Void> mSessionDao;
	private final Dao<Etag, Uri> mEtagDao;

	/**
	 * Keeps only the application context, so the singleton does not hold on to the caller's
	 * activity or service. If any DAO fails to build, the helper is closed before the error
	 * propagates, so no open handle is left behind.
	 */
	private Database(Context context) throws SQLException {
		context = Preconditions.checkNotNull(context).getApplicationContext();
		Stopwatch stopwatch = new Stopwatch().start();

		mHelper = new Helper(context);
		mConnectionSource = mHelper.getConnectionSource();

		try {
			mEventDao = DaoManager.createDao(mConnectionSource, Event.class);
			mEventCategoryDao = DaoManager.createDao(mConnectionSource, Event.Category.class);
			mEventRegionDao = DaoManager.createDao(mConnectionSource, Event.Region.class);
			mCategoryDao = DaoManager.createDao(mConnectionSource, Category.class);
			mRegionDao = DaoManager.createDao(mConnectionSource, Region.class);
			mSessionDao = DaoManager.createDao(mConnectionSource, Session.class);
			mEtagDao = DaoManager.createDao(mConnectionSource, Etag.class);
		} catch (RuntimeException e) {
			mHelper.close();
			throw e;
		} catch (SQLException e) {
			mHelper.close();
			throw e;
		}

		Log.d(TAG, "Created database in " + stopwatch);
	}

	/**
	 * Creates the instance on first use and counts every call, so each successful acquire must be
	 * paired with exactly one release. A creation failure is rethrown as DatabaseException and
	 * leaves sDatabase null, so a later call tries again.
	 */
	public static Database acquire(Context context) {
		Preconditions.checkNotNull(context);

		synchronized (Database.class) {
			if (sDatabase == null) {
				try {
					sDatabase = new Database(context);
				} catch (SQLException e) {
					throw new DatabaseException(e);
				}
			}
			sDatabase.acquire();
			return sDatabase;
		}
	}

	private void acquire() {
		mUsageCount.incrementAndGet();
	}

	/**
	 * Only the last release closes the helper. This instance is unusable afterwards, and the next
	 * acquire opens a new one. The count drops under acquire's lock, so no acquire can take this
	 * instance between the last release and its closing.
	 */
	public void release() {
		synchronized (Database.class) {
			if (mUsageCount.decrementAndGet() == 0) {
				Log.d(TAG, "Closing database");
				mHelper.close();
				mHelper = null;
				mConnectionSource = null;
				sDatabase = null;
			}
		}
	}

	/**
	 * Primary-key lookup; returns null when no event has that id.
	 */
	public Event getEvent(int eventId) {
		try {
			return mEventDao.queryForId(eventId);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Lazy query over every event, earliest start first; the caller owns the returned Results and
	 * must close it.
	 */
	public Results<Event> getAllEvents() {
		try {
			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Finds events linked to the category through the Event.Category join table, using an IN
	 * subquery on its event_id column.
	 */
	public Results<Event> getEvents(int categoryId) {
		try {
			QueryBuilder<Event.Category, Void> subQuery = mEventCategoryDao.queryBuilder();
			subQuery.selectColumns("event_id").where().eq("category_id", categoryId);

			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().in("id", subQuery);
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Intersects two subqueries: events with at least one session overlapping the window, and
	 * events in the category. The overlap test is inclusive, so for a window of 10:00 to 12:00 a
	 * session from 12:00 to 13:00 matches (12:00 <= 12:00 and 13:00 >= 10:00).
	 */
	public Results<Event> getEvents(int categoryId, DateTime startDate, DateTime endDate) {
		try {
			QueryBuilder<Session, Void> sessionSubQuery = mSessionDao.queryBuilder();
			sessionSubQuery.selectColumns("event_id").where()
					.le("start_date", endDate)
					.and()
					.ge("end_date", startDate);

			QueryBuilder<Event.Category, Void> categorySubQuery = mEventCategoryDao.queryBuilder();
			categorySubQuery.selectColumns("event_id").where().eq("category_id", categoryId);

			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().in("id", sessionSubQuery).and().in("id", categorySubQuery);
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Same session-overlap subquery without the category filter. Because events are filtered by IN
	 * rather than joined, an event with several matching sessions still appears once.
	 */
	public Results<Event> getEvents(DateTime startDate, DateTime endDate) {
		try {
			QueryBuilder<Session, Void> sessionSubQuery = mSessionDao.queryBuilder();
			sessionSubQuery.selectColumns("event_id").where()
					.le("start_date", endDate)
					.and()
					.ge("end_date", startDate);

			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().in("id", sessionSubQuery);
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Events whose id is in eventIds, earliest start first.
	 */
	public Results<Event> getEvents(Iterable<Integer> eventIds) {
		try {
			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().in("id", eventIds);
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Unlike the session-based overloads, this filters on the event's own start_date and end_date
	 * columns, so a recurring event is judged by its stored dates and not by its later sessions.
	 */
	public Results<Event> getEvents(DateTime startDate, DateTime endDate, Iterable<Integer> eventIds) {
		try {
			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where()
					.in("id", eventIds)
					.and().le("start_date", endDate)
					.and().ge("end_date", startDate);
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Substring match on name: the term is wrapped in % wildcards, so "shiraz" becomes %shiraz%,
	 * and any % or _ inside the term also acts as a LIKE wildcard.
	 */
	public Results<Event> searchEvents(String searchQuery) {
		try {
			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().like("name", "%" + searchQuery + "%");
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Uses the same join-table category subquery as getEvents(int), combined with the name
	 * substring match.
	 */
	public Results<Event> searchEvents(int categoryId, String searchQuery) {
		try {
			QueryBuilder<Event.Category, Void> subQuery = mEventCategoryDao.queryBuilder();
			subQuery.selectColumns("event_id").where().eq("category_id", categoryId);

			QueryBuilder<Event, Integer> queryBuilder = mEventDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().in("id", subQuery).and().like("name", "%" + searchQuery + "%");
			return new Results<>(mEventDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Inclusive overlap test on the sessions' dates, as the lists use them, counted rather than
	 * loaded.
	 */
	public boolean hasEventsBetween(DateTime startDate, DateTime endDate) {
		try {
			QueryBuilder<Session, Void> queryBuilder = mSessionDao.queryBuilder();
			queryBuilder.setCountOf(true).selectColumns("event_id").where()
					.le("start_date", endDate)
					.and()
					.ge("end_date", startDate);
			// countOf runs the prepared COUNT query, so a single matching session row is enough to
			// return true.
			return mSessionDao.countOf(queryBuilder.prepare()) > 0;
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Exact match on event and both dates, as createSessions stores them; null when nothing
	 * matches.
	 */
	public Session getSession(int eventId, DateTime startDate, DateTime endDate) {
		try {
			return mSessionDao.queryBuilder().where()
					.eq("event_id", eventId)
					.and().eq("start_date", startDate)
					.and().eq("end_date", endDate)
					.queryForFirst();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Earliest session of the event that starts strictly after now, so a session already under way
	 * is not returned; null when none is left.
	 */
	public Session getNextSession(DateTime now, int eventId) {
		try {
			return mSessionDao.queryBuilder()
					.orderBy("start_date", true)
					.where()
					.eq("event_id", eventId)
					.and().gt("start_date", now)
					.queryForFirst();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Counts stored session rows only, which stop at the cut-off used in createSessions, so an
	 * unbounded rule still gives a finite count.
	 */
	public long getSessionCount(int eventId) {
		try {
			QueryBuilder<Session, Void> queryBuilder = mSessionDao.queryBuilder();
			queryBuilder.setCountOf(true).selectColumns("event_id").where()
					.eq("event_id", eventId);
			return mSessionDao.countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Earliest-starting session of the event, or null if it has none.
	 */
	public Session getFirstSession(int eventId) {
		try {
			return mSessionDao.queryBuilder()
					.orderBy("start_date", true)
					.where()
					.eq("event_id", eventId)
					.queryForFirst();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	public Results<Session> getSessions(int eventId) {
		try {
			QueryBuilder<Session, Void> queryBuilder = mSessionDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where().eq("event_id", eventId);
			return new Results<>(mSessionDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Keeps sessions whose event id, start and end all equal those of some planner key, using the
	 * raw EXISTS clause from sessionInPlanner.
	 */
	public Results<Session> getSessions(Iterable<Planner.Key> plannerKeys) {
		try {
			QueryBuilder<Session, Void> queryBuilder = mSessionDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where()
					.raw(sessionInPlanner(plannerKeys));
			return new Results<>(mSessionDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Planner sessions limited to those overlapping the window, with the same inclusive test as
	 * the other date-range queries.
	 */
	public Results<Session> getSessions(DateTime startDate, DateTime endDate, Iterable<Planner.Key> plannerKeys) {
		try {
			QueryBuilder<Session, Void> queryBuilder = mSessionDao.queryBuilder();
			queryBuilder.orderBy("start_date", true);
			queryBuilder.where()
					.raw(sessionInPlanner(plannerKeys))
					.and().le("start_date", endDate)
					.and().ge("end_date", startDate);
			return new Results<>(mSessionDao.getWrappedIterable(queryBuilder.prepare()));
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	public Category getCategory(int categoryId) {
		try {
			return mCategoryDao.queryForId(categoryId);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * No try block is needed because the no-argument getWrappedIterable declares no SQLException;
	 * there is no ORDER BY.
	 */
	public Results<Category> getAllCategories() {
		return new Results<>(mCategoryDao.getWrappedIterable());
	}

	public Region getRegion(int regionId) {
		try {
			return mRegionDao.queryForId(regionId);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	public Results<Region> getAllRegions() {
		return new Results<>(mRegionDao.getWrappedIterable());
	}

	/**
	 * All table replacements run in one transaction, so a failed fetch or insert rolls everything
	 * back and the old data stays. ORMLite wraps exceptions from the callable in SQLException, and
	 * throwCause unwraps IOException and runtime causes so callers see the original error. VACUUM
	 * runs after the transaction because SQLite refuses it inside one, and it shrinks the file
	 * after the table clears.
	 */
	public void update(final Api api) throws IOException, SQLException {
		Stopwatch stopwatch = new Stopwatch().start();

		try {
			TransactionManager.callInTransaction(mConnectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Order matters: sessions are regenerated from the Event table, so they must
					// follow updateEvents. They are rebuilt on every update, which also moves the
					// cut-off forward from the current time.
					updateCategories(api);
					updateRegions(api);
					updateEvents(api);
					updateSessions();
					return null;
				}
			});
		} catch (SQLException e) {
			throwCause(e);
		}

		mHelper.getWritableDatabase().execSQL("VACUUM");

		Log.i(TAG, "Updated database in " + stopwatch);
	}

	/**
	 * A null stream leaves the existing rows untouched. Otherwise the table is cleared and
	 * refilled until read returns null, and the stream is closed even when an insert fails.
	 */
	private void updateCategories(Api api) throws IOException, SQLException {
		Stream<Category> categories = api.getCategories(mEtags);
		if (categories == null) {
			return;
		}
		TableUtils.clearTable(mConnectionSource, Category.class);
		try {
			for (; ; ) {
				Category category = categories.read();
				if (category == null) {
					break;
				}
				mCategoryDao.create(category);
			}
		} finally {
			Closeables.closeQuietly(categories);
		}
	}

	/**
	 * Same clear-and-refill pattern as updateCategories, applied to regions.
	 */
	private void updateRegions(Api api) throws IOException, SQLException {
		Stream<Region> regions = api.getRegions(mEtags);
		if (regions == null) {
			return;
		}
		TableUtils.clearTable(mConnectionSource, Region.class);
		try {
			for (;;) {
				Region region = regions.read();
				if (region == null) {
					break;
				}
				mRegionDao.create(region);
			}
		} finally {
			Closeables.closeQuietly(regions);
		}
	}

	/**
	 * Clears the events together with their image, category and region link tables, so no link row
	 * outlives its event.
	 */
	private void updateEvents(Api api) throws IOException, SQLException {
		Stream<Event> events = api.getEvents(mEtags);
		if (events == null) {
			return;
		}
		TableUtils.clearTable(mConnectionSource, Event.class);
		TableUtils.clearTable(mConnectionSource, Event.Image.class);
		TableUtils.clearTable(mConnectionSource, Event.Category.class);
		TableUtils.clearTable(mConnectionSource, Event.Region.class);
		try {
			for (;;) {
				Event event = events.read();
				if (event == null) {
					break;
				}
				// The event row is written before its category and region links, which refer to it
				// by event id.
				mEventDao.create(event);
				for (Event.Category category : event.getCategories()) {
					mEventCategoryDao.create(category);
				}
				for (Event.Region region : event.getRegions()) {
					mEventRegionDao.create(region);
				}
			}
		} finally {
			Closeables.closeQuietly(events);
		}
	}

	/**
	 * Always clears the Session table and regenerates every session from the stored events,
	 * whether or not the event feed changed. A bad recurrence rule aborts the whole update as an
	 * IOException naming the event, which rolls back the transaction.
	 */
	private void updateSessions() throws IOException, SQLException {
		TableUtils.clearTable(mConnectionSource, Session.class);
		CloseableWrappedIterable<Event> events = mEventDao.getWrappedIterable();
		try {
			for (Event event : events) {
				try {
					createSessions(event);
				} catch (ParseException e) {
					throw new IOException("Error parsing session information for " +
							"event " + event.getId() + " (" + event.getTitle() + ")", e );
				}
			}
		} finally {
			// Closes the underlying database cursor even when session creation throws.
			events.close();
		}
	}

	/**
	 * Each occurrence keeps the event's time of day, zone and duration. For an event from 18:00 to
	 * 21:00 whose rule yields 5 and 12 March, sessions run 18:00 to 21:00 on both days.
	 * Occurrences arrive in ascending date order, so the first one past the cut-off ends the loop,
	 * which also bounds an endless rule.
	 */
	private void createSessions(Event event) throws ParseException, SQLException {
		DateTime eventStartDate = event.getStartDate();
		DateTime eventEndDate = event.getEndDate();
		// Like the rule parser without a start, an event missing either date gets no sessions.
		if (eventStartDate == null || eventEndDate == null) {
			return;
		}
		// Elapsed duration in milliseconds, so every session lasts exactly as long as the event
		// itself.
		long difference = eventEndDate.getMillis() - eventStartDate.getMillis();
		DateTime cutOffDate = DateTime.now().plusMonths(18); // no sessions are created past this date
		for (LocalDate localDate : parseRecurrenceRule(event)) {
			// The occurrence date is combined with the event's local start time in the event's own
			// zone.
			DateTime sessionStartDate = localDate.toDateTime(
					eventStartDate.toLocalTime(), eventStartDate.getZone());
			DateTime sessionEndDate = sessionStartDate.plus(difference);
			if (sessionStartDate.isAfter(cutOffDate)) {
				break;
			}
			mSessionDao.create(new Session(event, sessionStartDate, sessionEndDate));
		}
	}

	/**
	 * Builds a literal table of one row per key, joined by UNION ALL, with dates as epoch
	 * milliseconds or NULL. For keys (7, 1000, 2000) and (9, null, null) it yields: SELECT 7 AS
	 * event_id, 1000 AS start_date, 2000 AS end_date UNION ALL SELECT 9 AS event_id, NULL AS
	 * start_date, NULL AS end_date. With no keys it emits a single row with event id
	 * Integer.MIN_VALUE and NULL dates, so the subquery stays valid SQL. NULL never equals a
	 * stored date, so that row matches nothing.
	 */
	private static String plannerKeyInlineTable(Iterable<Planner.Key> plannerKeys) {
		StringBuilder b = new StringBuilder();
		Iterator<Planner.Key> it = plannerKeys.iterator();
		if (it.hasNext()) {
			while (it.hasNext()) {
				Planner.Key key = it.next();
				b.append("SELECT ").append(key.getEventId()).append(" AS event_id, ")
						.append(millisOrNull(key.getStartDate())).append(" AS start_date, ")
						.append(millisOrNull(key.getEndDate())).append(" AS end_date ");
				if (it.hasNext()) {
					b.append("UNION ALL ");
				}
			}
		} else {
			b.append("SELECT ").append(Integer.MIN_VALUE).append(" AS event_id, ")
					.append("NULL").append(" AS start_date, ")
					.append("NULL").append(" AS end_date ");
		}
		return b.toString();
	}

	/**
	 * Correlated EXISTS that matches a session row to a key on event id and both dates. It names
	 * the outer table session, so it only works inside a query on the Session table.
	 */
	private static String sessionInPlanner(Iterable<Planner.Key> plannerKeys) {
		return "EXISTS (SELECT NULL FROM (" + plannerKeyInlineTable(plannerKeys) +
				") AS key " + "WHERE key.event_id = session.event_id " +
				"AND key.start_date = session.start_date " +
				"AND key.end_date = session.end_date" + " )";
	}

	/**
	 * A missing key date is written as the SQL literal NULL.
	 */
	private static String millisOrNull(DateTime dateTime) {
		return dateTime != null ? String.valueOf(dateTime.getMillis()) : "NULL";
	}

	private void raw(String stmt) throws SQLException {
		mConnectionSource.getReadWriteConnection().executeStatement(stmt, -1);
	}

	/**
	 * Without a rule the event occurs once, on its start date. With a rule, the RFC 2445
	 * recurrence is expanded from the start date in the event's zone; the final true asks for
	 * strict parsing, so an unrecognised rule part throws ParseException.
	 */
	private static Iterable<LocalDate> parseRecurrenceRule(Event event) throws ParseException {
		if (event == null) {
			return Collections.emptyList();
		} else if (event.getStartDate() == null) {
			return Collections.emptyList();
		} else {
			Event.Recurrence recurrence = event.getRecurrence();
			if (recurrence == null || Strings.isNullOrEmpty(recurrence.getRule())) {
				return Lists.newArrayList(event.getStartDate().toLocalDate());
			} else {
				return LocalDateIteratorFactory.createLocalDateIterable(recurrence.getRule(),
						event.getStartDate().toLocalDate(), event.getStartDate().getZone(), true);
			}
		}
	}

	/**
	 * Throws the wrapped IOException or RuntimeException itself, and otherwise the given
	 * SQLException; it does nothing only when the argument is null.
	 */
	private static void throwCause(SQLException e) throws IOException, SQLException {
		if (e != null) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Open helper that builds the schema on first open and, on a version upgrade, drops and
	 * recreates every table.
	 */
	private static class Helper extends OrmLiteSqliteOpenHelper {

		private static final String DATABASE_NAME = "db.sqlite";

		private Helper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			try {
				for (Class<?> c : ORMLITE_CLASSES) {
					TableUtils.createTableIfNotExists(connectionSource, c);
				}
			} catch (SQLException e) {
				throw new DatabaseException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			try {
				for (Class<?> c : ORMLITE_CLASSES) {
					TableUtils.dropTable(connectionSource, c, true);
				}
				for (Class<?> c : ORMLITE_CLASSES) {
					TableUtils.createTableIfNotExists(connectionSource, c);
				}
			} catch (SQLException e) {
				Log.e(TAG, "Failed to re-create all tables", e);
			}
		}
	}

	/**
	 * Reads and writes etags per request Uri in the Etag table. Errors are swallowed, so a failed
	 * read behaves like having no etag, and a failed write simply loses it.
	 */
	private class DatabaseEtags implements Etags {

		@Override
		public String get(Uri uri) {
			String etag = null;
			try {
				Etag row = mEtagDao.queryForId(uri);
				if (row != null) {
					etag = row.getEtag();
				}
			} catch (SQLException e ) {
				// ignore
			}
			return etag;
		}

		@Override
		public void put(Uri uri, String etag) {
			try {
				// Replaces any existing row for the same Uri, so each Uri keeps only its latest
				// etag.
				mEtagDao.createOrUpdate(new Etag(uri, etag));
			} catch (SQLException e ) {
				// ignore
			}
		}
	}

}
