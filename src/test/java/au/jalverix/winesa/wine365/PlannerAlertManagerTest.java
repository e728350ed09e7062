/*
 * Checks that sessions added to the planner each get an RTC_WAKEUP alarm one hour before they
 * start. Each alarm, when fired, posts a notification that opens its event. Removing a session
 * cancels both its alarm and its notification, and disabling the alert manager clears every alarm
 * until it is enabled again. The test edits the events fixture and runs Database.update itself
 * before taking sessions from the database.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.model.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class PlannerAlertManagerTest extends AppTest {

	@Test
	public void plannedSessionsGetOwnAlarmsThatPostTheirNotifications() throws Exception {
		// Event 102 has no address, so its alert text is only the time. Weekly from 26 March, its
		// third session comes after the clocks change on 4 April and starts at another time of day.
		Path events = new File(mData, "events.json").toPath();
		// The edits blank the tastings' address and move its first date, so that the later
		// sessions fall across a daylight-saving change.
		Files.write(events, new String(Files.readAllBytes(events), StandardCharsets.UTF_8)
				.replace("\"40 Main Road\"", "\"\"").replace("2027-01-15T", "2027-03-26T")
				.getBytes(StandardCharsets.UTF_8));
		Wine365Application app = (Wine365Application) RuntimeEnvironment.getApplication();
		Database db = Database.acquire(app);
		// The database is updated directly through the app's API, so no activity is needed to
		// obtain sessions.
		db.update(app.getApi());
		Session lunch = db.getFirstSession(101);
		// Index 2 is the third weekly session of event 102.
		Session tasting = db.getSessions(102).asList().get(2);
		db.release();
		DateTimeFormatter time = DateTimeFormat.forPattern("h:mm a").withZone(Wine365Application.DATE_TIME_ZONE);
		String tastingTime = tasting.getStartDate().toString(time);
		// If the formatted times matched, the daylight-saving case would not be exercised.
		assertNotEquals(tasting.getEvent().getStartDate().toString(time), tastingTime);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		app.getPlanner().addSession(lunch);
		app.getPlanner().addSession(tasting);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// Each alarm fires as AlarmManager fires it, reaching the manifest's receiver.
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			// Sending each PendingIntent stands in for the alarm going off; idling the looper then
			// lets the receiver post its notification.
			alarm.operation.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Each alarm is due exactly one hour before its session's start.
		assertAlarmAt(scheduled, lunch.getStartDate().minusHours(1).getMillis());
		assertAlarmAt(scheduled, tasting.getStartDate().minusHours(1).getMillis());
		assertEquals(2, notifications.size());
		// With an address, the alert text is the address, then " at ", then the start time; with
		// the address blanked, it is the time alone.
		assertEquals("12 Vineyard Road at 11:30 AM", alertText(notifications, "Barossa Long Lunch"));
		assertEquals(tastingTime, alertText(notifications, "Twilight Tastings"));
		// A tap on each alert opens its own event.
		assertEquals(101, openedEventId(notifications, "Barossa Long Lunch"));
		assertEquals(102, openedEventId(notifications, "Twilight Tastings"));

		// Removing a session cancels its alarm and clears its posted notification, and the
		// tastings' alarm and alert stay in place.
		app.getPlanner().removeSession(lunch);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(tasting.getStartDate().minusHours(1).getMillis(),
				alarms.getScheduledAlarms().get(0).triggerAtTime);
		assertEquals(1, notifications.size());
		assertEquals(tastingTime, alertText(notifications, "Twilight Tastings"));

		// Disabling clears every alarm, and enabling again schedules only the session still in the
		// planner.
		app.getPlannerAlertManager().setEnabled(false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		app.getPlannerAlertManager().setEnabled(true);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(tasting.getStartDate().minusHours(1).getMillis(),
				alarms.getScheduledAlarms().get(0).triggerAtTime);
	}

	/**
	 * Finds the alarm due at the given time and requires it to be RTC_WAKEUP; it fails if no alarm
	 * is due then.
	 */
	private static void assertAlarmAt(List<ShadowAlarmManager.ScheduledAlarm> scheduled, long millis) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			if (alarm.triggerAtTime == millis) {
				assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
				return;
			}
		}
		throw new AssertionError("No alarm at " + millis);
	}

	private static String alertText(ShadowNotificationManager notifications, String title) {
		return notification(notifications, title).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static int openedEventId(ShadowNotificationManager notifications, String title) {
		// The saved intent behind the notification's content PendingIntent carries the id of the
		// event it opens.
		Intent opened = shadowOf(notification(notifications, title).contentIntent).getSavedIntent();
		return opened.getIntExtra(EventDetailActivity.EXTRA_EVENT_ID, -1);
	}

	/**
	 * Returns the first notification with this title and fails if none has it.
	 */
	private static Notification notification(ShadowNotificationManager notifications, String title) {
		for (Notification notification : notifications.getAllNotifications()) {
			if (title.equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
				return notification;
			}
		}
		throw new AssertionError("No alert for " + title);
	}

}
