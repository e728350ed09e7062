/*
 * Schedules a reminder alarm one hour before each planned session starts and posts a notification
 * when it fires. It listens to the Planner: an added session gets an alarm if alerts are enabled,
 * and a removed one has its alarm and any posted notification cancelled; switching alerts on or
 * off in the "plannerAlerts" preferences registers or cancels alarms for every planned session.
 * Each alarm is a broadcast PendingIntent carrying the event id and session dates, with the
 * session Key's hash as request code. AlertReceiver looks the session up again and posts a
 * notification keyed by a start-end millis tag and the event id, the pair unregisterNotification
 * cancels.
 */
package au.jalverix.winesa.wine365;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Session;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PlannerAlertManager {
	private static final String TAG = PlannerAlertManager.class.getSimpleName();
	private static final String PREFS_NAME = "plannerAlerts";
	private static final String KEY_ENABLED = "enabled";
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("h:mm a")
			.withZone(Wine365Application.DATE_TIME_ZONE);
	/**
	 * Alarms fire this long before a session's start time.
	 */
	private static final Duration ALERT_FOREWARNING_DURATION = Duration.standardHours(1);
	private final Context mContext;
	private final Planner mPlanner;
	private final Database mDatabase;
	private final SharedPreferences mPrefs;
	private final AlarmManager mAlarmManager;
	private final NotificationManager mNotificationManager;
	/**
	 * Removal is not gated on isEnabled, so a removed session loses its alarm and notification
	 * either way.
	 */
	private final Planner.PlannerListener mPlannerListener = new Planner.PlannerListener() {
		@Override
		public void onSessionAdded(Planner.Key key) {
			if (isEnabled()) {
				registerNotification(key.getSession(mDatabase));
			}
		}

		@Override
		public void onSessionRemoved(Planner.Key key) {
			unregisterNotification(key.getSession(mDatabase));
		}
	};
	
	PlannerAlertManager(Context context, Planner planner) {
		mContext = Preconditions.checkNotNull(context);
		mPlanner = Preconditions.checkNotNull(planner);
		// Paired with release in dispose; the database stays acquired for this manager's lifetime.
		mDatabase = Database.acquire(context);
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The planner holds this listener until dispose removes it.
		mPlanner.addPlannerListener(mPlannerListener);
	}

	public boolean isEnabled() {
		// Alerts count as on until the user turns them off.
		return mPrefs.getBoolean(KEY_ENABLED, true);
	}

	public void setEnabled(boolean enabled) {
		// Stored first, so a session added during the loop below is already checked against the
		// new setting.
		mPrefs.edit().putBoolean(KEY_ENABLED, enabled).commit();
		if (enabled) {
			registerAllNotifications();
		} else {
			unregisterAllNotifications();
		}
	}

	public void dispose() {
		mDatabase.release();
		mPlanner.removePlannerListener(mPlannerListener);
	}

	private void registerAllNotifications() {
		Set<Planner.Key> keys = mPlanner.getSessionKeys();
		for (Planner.Key key : keys) {
			// getSession may return null for a key the database no longer matches;
			// registerNotification skips it.
			registerNotification(key.getSession(mDatabase));
		}
	}

	private void unregisterAllNotifications() {
		Set<Planner.Key> keys = mPlanner.getSessionKeys();
		for (Planner.Key key : keys) {
			unregisterNotification(key.getSession(mDatabase));
		}
	}

	private void registerNotification(Session session) {
		if (session != null) {
			final Event event = session.getEvent();
			final DateTime startDate = session.getStartDate();
			// Only register if start date is in the future
			if (startDate != null && startDate.isAfterNow()) {
				final PendingIntent pending = sessionPendingIntent(session);
				// E.g. a session starting at 7:30 PM triggers at 6:30 PM; one starting 30 minutes
				// from now gets a trigger time already past, which AlarmManager delivers right
				// away.
				final DateTime activate = startDate.minus(ALERT_FOREWARNING_DURATION);
				final long activateMillis = activate.getMillis();
				// RTC_WAKEUP wakes the device at that wall-clock time; setting an alarm with an
				// equal PendingIntent replaces the previous one for the same session.
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, activateMillis, pending);
				Log.d(TAG, "Alert set for session of event "
						+ event.getId()
						+ " \"" + event.getTitle() + "\", will activate at "
						+ activate + " local time");
			}
		}
	}

	private void unregisterNotification(Session session) {
		if (session != null) {
			final PendingIntent pending = sessionPendingIntent(session);
			// Matches the alarm through an equal PendingIntent built the same way, then clears any
			// notification already posted for the session.
			mAlarmManager.cancel(pending);
			mNotificationManager.cancel(notificationTag(session), notificationId(session));
		}
	}

	private PendingIntent sessionPendingIntent(Session session) {
		// The Key hash as request code gives each session its own PendingIntent, since intents
		// differing only in extras would otherwise be treated as the same.
		return PendingIntent.getBroadcast(mContext, Planner.Key.forSession(session).hashCode(), AlertReceiver.getIntent(session), 0);
	}

	private static int notificationId(Session session) {
		// The event id alone would merge sessions of one event, so notificationTag adds the
		// session times to tell them apart.
		return session.getEvent().getId();
	}

	private static String notificationTag(Session session) {
		// E.g. start 1000 ms and end 2000 ms give the tag "1000-2000".
		return session.getStartDate().getMillis() + "-" + session.getEndDate().getMillis();
	}

	private static int getIconResId(Context context) {
		// Stays 0 if the package lookup fails.
		int resId = 0;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			resId = info.icon;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return resId;
	}

	public static class AlertReceiver extends BroadcastReceiver {
		private static final String ACTION_SESSION_ALERT =
				"au.jalverix.winesa.wine365.action.SESSION_ALERT";
		private static final String EXTRA_SESSION_EVENT_ID = "eventId";
		private static final String EXTRA_SESSION_START_DATE = "startDate";
		private static final String EXTRA_SESSION_END_DATE = "endDate";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_SESSION_ALERT)) {
				// Released in the finally block whether or not a notification is posted.
				final Database db = Database.acquire(context);
				try {
					// -1 marks a missing event id, and no lookup is made for it.
					final int eventId = intent.getIntExtra(EXTRA_SESSION_EVENT_ID, -1);
					final DateTime startDate =
							(DateTime) intent.getSerializableExtra(EXTRA_SESSION_START_DATE);
					final DateTime endDate =
							(DateTime) intent.getSerializableExtra(EXTRA_SESSION_END_DATE);
					if (eventId != -1) {
						final Session session = db.getSession(eventId, startDate, endDate);
						if (session != null) {
							createNotification(context, session);
						}
					}
				} finally {
					db.release();
				}
			}
		}

		/**
		 * The DateTime values travel as Serializable extras and are read back with
		 * getSerializableExtra in onReceive. PendingIntent identity ignores extras, so
		 * sessionPendingIntent tells the sessions apart by the request code.
		 */
		private static Intent getIntent(Session session) {
			Intent intent = new Intent(ACTION_SESSION_ALERT);
			intent.putExtra(EXTRA_SESSION_EVENT_ID, session.getEvent().getId());
			intent.putExtra(EXTRA_SESSION_START_DATE, session.getStartDate());
			intent.putExtra(EXTRA_SESSION_END_DATE, session.getEndDate());
			return intent;
		}

		private static void createNotification(Context context, Session session) {
			final NotificationManager manager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			final Event event = session.getEvent();
			final CharSequence contentTitle = event.getTitle();
			final CharSequence contentText;
			// Without an address the text is just the session's start time, e.g. "7:30 PM". Otherwise
			// it reads "<address> at 7:30 PM", in the app's time zone.
			if (Strings.isNullOrEmpty(event.getAddress())) {
				contentText = session.getStartDate().toString(TIME_FORMATTER);
			} else {
				contentText = event.getAddress()
									+ " at " + session.getStartDate().toString(TIME_FORMATTER);
			}
			final CharSequence tickerText = event.getTitle();
			final long when = System.currentTimeMillis();
			final Intent sessionIntent = EventDetailActivity.getEventDetailIntent(context, event);
			// The event id as request code keeps each event's notification opening its own event.
			final PendingIntent contentIntent =
					PendingIntent.getActivity(context, notificationId(session), sessionIntent, 0);
			// Uses the application's own icon, read from the package manager.
			final Notification notification = new Notification(getIconResId(context), tickerText, when);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// Posting again with the same tag and id replaces this session's earlier notification.
			manager.notify(notificationTag(session), notificationId(session), notification);
		}
	}
}
