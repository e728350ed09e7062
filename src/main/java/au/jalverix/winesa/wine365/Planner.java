/*
 * Keeps the set of planned sessions, each identified by a Key made of event id, start time and end
 * time, and saves it in the "planner" shared preferences as one comma-separated string. The
 * constructor loads that string; every add or remove updates the set, rewrites the whole string
 * with commit, and then notifies listeners. A Key's string form is
 * "eventId-startMillis-endMillis", and entries that fail to parse are dropped on load. Listeners
 * sit in a copy-on-write set, and a dispatch flag skips any notification started from inside a
 * listener.
 */
package au.jalverix.winesa.wine365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Session;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.joda.time.DateTime;

public class Planner {
	private static final String PREFS_NAME = "planner";
	private static final String PREF_KEYS = "eventIds";
	private static final char SEPARATOR = ',';
	private static final Joiner JOINER = Joiner.on(SEPARATOR).skipNulls();
	/**
	 * Empty segments are skipped, so an empty stored string loads as no keys.
	 */
	private static final Splitter SPLITTER = Splitter.on(SEPARATOR).omitEmptyStrings();

	/**
	 * Relies on Key.equals and hashCode, so adding the same session twice keeps a single key.
	 */
	private final Set<Key> mKeys = Sets.newHashSet();
	private final CopyOnWriteArraySet<PlannerListener> mPlannerListeners =
			Sets.newCopyOnWriteArraySet();
	private final SharedPreferences mPrefs;
	/**
	 * True while listeners run; an add or remove made from inside a listener still changes and
	 * stores the set, but sends no notification of its own.
	 */
	private boolean mDispatching;

	Planner(Context context) {
		mPrefs = Preconditions.checkNotNull(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Null when nothing has been stored yet, which split turns into an empty set.
		final String planStr = mPrefs.getString(PREF_KEYS, null);
		Iterables.addAll(mKeys, split(planStr));
	}

	public void addSession(Session session) {
		Preconditions.checkNotNull(session);
		final Key key = Key.forSession(session);
		mKeys.add(key);
		// The set and stored string change before dispatch, so listeners reading getSessionKeys
		// see the new state; listeners are told even when the key was already present.
		store();
		dispatchOnSessionAdded(key);
	}

	public void removeSession(Session session) {
		Preconditions.checkNotNull(session);
		final Key key = Key.forSession(session);
		mKeys.remove(key);
		store();
		// Listeners are told of the removal even if the key was never in the set.
		dispatchOnSessionRemoved(key);
	}

	/**
	 * Returns the membership after the toggle: true means the session is now planned.
	 */
	public boolean toggleSession(Session session) {
		if (containsSession(session)) {
			removeSession(session);
			return false;
		} else {
			addSession(session);
			return true;
		}
	}

	public boolean containsSession(Session session) {
		Preconditions.checkNotNull(session);
		final Key key = Key.forSession(session);
		return mKeys.contains(key);
	}
	
	public void pickSessions(Context ctx, Database db, Event event) {
		final int eventId = event.getId();
		// Exactly one session is toggled directly; any other count, zero included, opens
		// SessionListActivity for the event instead.
		if (db.getSessionCount(eventId) == 1) {
			final Session session = db.getFirstSession(eventId);
			toggleSession(session);
		} else {
			Intent intent = new Intent(ctx, SessionListActivity.class);
			intent.putExtra("eventId", event.getId());
			ctx.startActivity(intent);
		}
	}

	public boolean containsEvent(Event event) {
		Preconditions.checkNotNull(event);
		// Linear scan, true as soon as any planned session belongs to the event.
		for (Key key : mKeys) {
			if (key.getEventId() == event.getId()) return true;
		}
		return false;
	}

	public Set<Key> getSessionKeys() {
		// A read-only view, not a copy, so later adds and removes show through it.
		return Collections.unmodifiableSet(mKeys);
	}

	public void addPlannerListener(PlannerListener listener) {
		mPlannerListeners.add(Preconditions.checkNotNull(listener));
	}

	public void removePlannerListener(PlannerListener listener) {
		mPlannerListeners.remove(Preconditions.checkNotNull(listener));
	}

	private void store() {
		mPrefs.edit().putString(PREF_KEYS, join(mKeys)).commit();
	}

	private static String join(Set<Key> keys) {
		return JOINER.join(keys);
	}

	private static Iterable<Key> split(String keyStr) {
		Set<Key> keys;
		// For example "3-1000-2000,bad" gives one key: the "bad" segment throws while parsing and
		// is skipped by the catch.
		if (keyStr == null) {
			keys = Collections.emptySet();
		} else {
			keys = Sets.newHashSet();
			for (String str : SPLITTER.split(keyStr)) {
				try {
					keys.add(Key.fromString(str));
				} catch (Exception ignored) {
				}
			}
		}
		return keys;
	}

	private void dispatchOnSessionAdded(Key key) {
		if (!mDispatching) {
			mDispatching = true;
			try {
				for (PlannerListener listener : mPlannerListeners) {
					listener.onSessionAdded(key);
				}
			} finally {
				mDispatching = false;
			}
		}
	}

	private void dispatchOnSessionRemoved(Key key) {
		if (!mDispatching) {
			mDispatching = true;
			try {
				for (PlannerListener listener : mPlannerListeners) {
					listener.onSessionRemoved(key);
				}
			} finally {
				mDispatching = false;
			}
		}
	}

	public static interface PlannerListener {
		void onSessionAdded(Key key);
		void onSessionRemoved(Key key);
	}

	/**
	 * Equality and hash use all three fields, so two sessions of one event differ only by their
	 * times.
	 */
	public static class Key {
		private static final String SEPARATOR = "-";
		private static final Splitter SPLITTER = Splitter.on(SEPARATOR).omitEmptyStrings();

		private final int mEventId;
		private final DateTime mStartDate;
		private final DateTime mEndDate;

		private Key(int eventId, DateTime startDate, DateTime endDate) {
			Preconditions.checkArgument(eventId >= 0);
			Preconditions.checkNotNull(startDate);
			Preconditions.checkNotNull(endDate);
			mEventId = eventId;
			mStartDate = startDate;
			mEndDate = endDate;
		}

		public static Key forSession(Session session) {
			Preconditions.checkNotNull(session);
			return new Key(session.getEvent().getId(), session.getStartDate(), session.getEndDate());
		}

		private static Key fromString(String keyString) {
			Preconditions.checkNotNull(keyString);
			// Reads the first three "-"-separated segments and ignores any after them, e.g.
			// "12-1000-2000" gives event 12, start 1000 ms and end 2000 ms from the epoch; fewer
			// segments throw, and non-numeric ones throw from the parse methods.
			final Iterator<String> iter = SPLITTER.split(keyString).iterator();
			if (iter.hasNext()) {
				final int eventId = parseEventId(iter.next());
				if (iter.hasNext()) {
					final DateTime startDate = parseDateTime(iter.next());
					if (iter.hasNext()) {
						final DateTime endDate = parseDateTime(iter.next());
						return new Key(eventId, startDate, endDate);
					}
				}
			}
			throw new IllegalArgumentException("Key string missing one or more required segments: '" + keyString + "'");
		}

		public int getEventId() {
			return mEventId;
		}

		public DateTime getStartDate() {
			return mStartDate;
		}

		public DateTime getEndDate() {
			return mEndDate;
		}

		public Session getSession(Database db) {
			return db.getSession(mEventId, mStartDate, mEndDate);
		}
		
		public Event getEvent(Database db) {
			return db.getEvent(mEventId);
		}

		@Override
		public String toString() {
			return flatten();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final Key that = (Key) o;
			return mEventId == that.mEventId
				&& mEndDate.equals(that.mEndDate)
				&& mStartDate.equals(that.mStartDate);

		}

		@Override
		public int hashCode() {
			// Also used by PlannerAlertManager as the PendingIntent request code for the session's
			// alarm.
			int result = mEventId;
			result = 31 * result + mStartDate.hashCode();
			result = 31 * result + mEndDate.hashCode();
			return result;
		}

		private String flatten() {
			// Same layout fromString reads back, with the times as epoch millis.
			return mEventId
				+ SEPARATOR
				+ mStartDate.getMillis()
				+ SEPARATOR
				+ mEndDate.getMillis();
		}

		private static int parseEventId(String eventIdStr) {
			return Integer.parseInt(eventIdStr);
		}

		private static DateTime parseDateTime(String dateStr) {
			final long dateMillis = Long.parseLong(dateStr);
			// The millis are placed in the default time zone.
			return new DateTime(dateMillis);
		}
	}
}
