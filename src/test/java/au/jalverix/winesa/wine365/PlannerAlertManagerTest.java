package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.model.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class PlannerAlertManagerTest extends AppTest {

	@Test
	public void plannedSessionsGetOwnAlarmsThatPostTheirNotifications() throws Exception {
		// Event 103 has no address, so its alert text is only the time.
		Path events = new File(mData, "events.json").toPath();
		Files.write(events, new String(Files.readAllBytes(events), StandardCharsets.UTF_8)
				.replace("\"25 Grenfell Street\"", "\"\"").getBytes(StandardCharsets.UTF_8));
		Wine365Application app = (Wine365Application) RuntimeEnvironment.getApplication();
		Database db = Database.acquire(app);
		db.update(app.getApi());
		Session lunch = db.getFirstSession(101);
		Session masterclass = db.getFirstSession(103);
		db.release();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		app.getPlanner().addSession(lunch);
		app.getPlanner().addSession(masterclass);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			// Robolectric's manifest receivers ignore <data>, so the manifest's routing is
			// checked through the package manager and the intent is handed to the receiver.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
			assertEquals(1, receivers.size());
			assertEquals(PlannerAlertManager.AlertReceiver.class.getName(), receivers.get(0).activityInfo.name);
			new PlannerAlertManager.AlertReceiver().onReceive(app, intent);
		}
		assertAlarmAt(scheduled, lunch.getStartDate().minusHours(1).getMillis());
		assertAlarmAt(scheduled, masterclass.getStartDate().minusHours(1).getMillis());
		assertEquals(2, notifications.size());
		Notification lunchAlert = notifications.getNotification(tag(lunch), 101);
		assertEquals("Barossa Long Lunch", lunchAlert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("12 Vineyard Road at 11:30 AM", lunchAlert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Notification masterclassAlert = notifications.getNotification(tag(masterclass), 103);
		assertEquals("City Wine Masterclass", masterclassAlert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("11:00 AM", masterclassAlert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		app.getPlanner().removeSession(lunch);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(masterclass.getStartDate().minusHours(1).getMillis(),
				alarms.getScheduledAlarms().get(0).triggerAtTime);
		assertNull(notifications.getNotification(tag(lunch), 101));
		assertEquals(1, notifications.size());

		app.getPlannerAlertManager().setEnabled(false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	private static void assertAlarmAt(List<ShadowAlarmManager.ScheduledAlarm> scheduled, long millis) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			if (alarm.triggerAtTime == millis) {
				assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
				return;
			}
		}
		throw new AssertionError("No alarm at " + millis);
	}

	private static String tag(Session session) {
		return session.getStartDate().getMillis() + "-" + session.getEndDate().getMillis();
	}

}
