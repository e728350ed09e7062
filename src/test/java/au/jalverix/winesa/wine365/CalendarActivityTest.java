package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.view.HorizontalCalendarView;


import java.time.Duration;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

public class CalendarActivityTest extends AppTest {

	private static final DateTime FEB_13 = new DateTime(2027, 2, 13, 0, 0, Wine365Application.DATE_TIME_ZONE);

	private Intent mCalendarIntent;

	@Before
	public void enterTouchMode() {
		// As on a phone: Robolectric's windows are otherwise not in touch mode, while views not yet
		// attached are, and the grid would lose the position set in onCreate.
		ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
	}

	@Test
	public void calendarMarksEventDaysAndReturnsPickedClearedOrNoDate() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getSupportActionBar().getTabCount() == 3);
		ListView events = (ListView) main.findViewById(R.id.list);
		HorizontalCalendarView dateStrip = (HorizontalCalendarView) main.findViewById(R.id.horizontal_calendar);

		// Pick 13 Feb, a day with an event: the event list shows that day's event only.
		CalendarActivity calendar = openCalendar(main);
		GridView grid = (GridView) calendar.findViewById(R.id.days_of_month_grid);
		ListAdapter days = grid.getAdapter();
		int feb13 = Days.daysBetween((DateTime) days.getItem(0), FEB_13).getDays();
		View eventDay = days.getView(feb13, null, grid);
		assertEquals("13", ((TextView) eventDay.findViewById(R.id.day_of_month)).getText().toString());
		assertEquals(View.VISIBLE, eventDay.findViewById(R.id.indicator).getVisibility());
		assertEquals(View.INVISIBLE, days.getView(feb13 + 1, null, grid).findViewById(R.id.indicator).getVisibility());
		grid.performItemClick(eventDay, feb13, feb13);
		returnResult(main, calendar, Activity.RESULT_OK);
		assertEquals(FEB_13, dateStrip.getSelectedDate());
		waitFor(() -> events.getAdapter().getCount() == 1);
		assertEquals("Barossa Long Lunch", ((Event) events.getAdapter().getItem(0)).getTitle());

		// Back: the calendar opens on the selected month and the selection stays.
		calendar = openCalendar(main);
		assertEquals("February 2027", ((TextView) calendar.findViewById(R.id.month_year)).getText().toString());
		calendar.onBackPressed();
		returnResult(main, calendar, Activity.RESULT_CANCELED);
		assertEquals(FEB_13, dateStrip.getSelectedDate());

		// Clear: no date comes back and the selection is cleared.
		calendar = openCalendar(main);
		calendar.findViewById(R.id.clear_button).performClick();
		Intent data = returnResult(main, calendar, Activity.RESULT_OK);
		assertNull(data.getSerializableExtra(CalendarActivity.EXTRA_DATE_SELECTED));
		assertNull(dateStrip.getSelectedDate());
		waitFor(() -> events.getAdapter().getCount() == 3);
	}

	@Test
	public void tapOutsideCancelsAndLaterTapsChangeNothing() {
		// Without a date the calendar opens on the current month.
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		assertEquals("December 2026", ((TextView) calendar.findViewById(R.id.month_year)).getText().toString());

		calendar.findViewById(R.id.calendar_group).performClick();
		calendar.findViewById(R.id.clear_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(calendar.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calendar).getResultCode());
		assertNull(shadowOf(calendar).getResultIntent());
	}

	private CalendarActivity openCalendar(MainActivity main) {
		assertTrue(optionsMenu(main).performIdentifierAction(R.id.calendar_item, 0));
		mCalendarIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CalendarActivity.class, mCalendarIntent).setup().get();
	}

	/**
	 * Runs the calendar's exit animation and hands its result back to the main screen.
	 */
	private Intent returnResult(MainActivity main, CalendarActivity calendar, int resultCode) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(calendar.isFinishing());
		assertEquals(resultCode, shadowOf(calendar).getResultCode());
		Intent data = shadowOf(calendar).getResultIntent();
		shadowOf(main).receiveResult(mCalendarIntent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
		return data;
	}

}
