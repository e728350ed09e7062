/*
 * Drives the planner tab from start to finish. Two sessions are planned straight through the
 * application's Planner, the third tab is opened, and its list is checked before and after days
 * are picked on the horizontal calendar strip. Picking a day narrows the same ListView to that
 * day's sessions, and a row tap starts EventDetailActivity for that row's event. A day with
 * nothing planned shows the empty view's text instead. assertRow and day find views by layout id
 * and by child position, so they depend on the ids and nesting used here.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.view.HorizontalCalendarView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlannerFragmentTest extends AppTest {

	@Test
	public void plannerTabListsPlannedSessionsFilteredByDateStrip() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selecting index 2 below needs all three tabs, so the test waits until they exist.
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 3);
		// The database is acquired only to look up the first session of events 101 and 102, and it
		// is released once both are planned.
		Database db = Database.acquire(activity);
		activity.getWine365Application().getPlanner().addSession(db.getFirstSession(101));
		activity.getWine365Application().getPlanner().addSession(db.getFirstSession(102));
		db.release();

		activity.getSupportActionBar().setSelectedNavigationItem(2);
		// Idling the main looper runs the work queued by the tab switch, so the fragment tagged
		// planner exists and has a view.
		shadowOf(Looper.getMainLooper()).idle();
		View planner = activity.getSupportFragmentManager().findFragmentByTag("planner").getView();
		ListView list = (ListView) planner.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Rows come in date order: 101's session on 13 Feb was added first but is listed after
		// 102's on 15 Jan.
		assertRow(list, 0, "Twilight Tastings", "15 Jan 2027", "5:00 PM to 8:00 PM");
		assertRow(list, 1, "Barossa Long Lunch", "13 Feb 2027", "11:30 AM to 4:00 PM");

		HorizontalCalendarView calendar = (HorizontalCalendarView) activity.findViewById(R.id.horizontal_calendar);
		// Tapping 13 Feb leaves only Barossa Long Lunch, the one planned session on that day.
		day(calendar, "FEB", 13).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, "Barossa Long Lunch", "13 Feb 2027", "11:30 AM to 4:00 PM");

		// The remaining row belongs to event 101, so that is the id EventDetailActivity receives.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(101, started.getIntExtra(EventDetailActivity.EXTRA_EVENT_ID, -1));

		day(calendar, "FEB", 14).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// The empty message spells the picked day out with its weekday.
		assertEquals("Nothing planned on Sun 14 Feb 2027",
				((TextView) planner.findViewById(R.id.empty)).getText().toString());
	}

	private static void assertRow(ListView list, int position, String title, String date, String time) {
		// A fresh row is built with no view to recycle, so this checks what the adapter binds
		// rather than what is on screen.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(date, ((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals(time, ((TextView) row.findViewById(R.id.time)).getText().toString());
	}

	/**
	 * The strip holds a month header (a text view) before the day cells of each month.
	 */
	private static View day(HorizontalCalendarView calendar, String month, int day) {
		// The calendar's scroll_group holds a scroll view whose first child is the strip of month
		// headers and day cells.
		ViewGroup scrollView = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.scroll_group)).getChildAt(0);
		ViewGroup strip = (ViewGroup) scrollView.getChildAt(0);
		String currentMonth = null;
		for (int i = 0; i < strip.getChildCount(); i++) {
			View child = strip.getChildAt(i);
			if (child instanceof TextView) {
				// Every cell up to the next header belongs to this month, so a 13 under JAN is
				// skipped when FEB 13 is wanted.
				currentMonth = ((TextView) child).getText().toString();
			} else if (month.equals(currentMonth) && String.valueOf(day).equals(
					((TextView) child.findViewById(R.id.number)).getText().toString())) {
				return child;
			}
		}
		// No matching cell means the strip does not show that day, and the test fails with the day
		// named.
		throw new AssertionError("No day " + day + " " + month);
	}

}
