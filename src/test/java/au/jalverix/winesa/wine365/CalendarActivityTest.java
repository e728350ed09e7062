/*
 * Drives CalendarActivity both on its own and from MainActivity's menu. It checks the grid's event
 * markers, the result that each way of leaving returns, and how dragging moves the highlighted
 * month. Within a test, openCalendar must come before returnResult, because returnResult delivers
 * the result through the intent that openCalendar saved. Each exit is given a second of looper
 * time so the exit animation can end and the activity can finish. The window is put into touch
 * mode before every test.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.view.HorizontalCalendarView;

import com.lorlano.view.CalendarView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

public class CalendarActivityTest extends AppTest {

	/**
	 * Midnight in Adelaide time. withDate builds the other days of the test in the same zone.
	 */
	private static final DateTime FEB_13 = new DateTime(2027, 2, 13, 0, 0, Wine365Application.DATE_TIME_ZONE);

	private Intent mCalendarIntent;
	/**
	 * Event time of the last synthesized touch. It starts at 0 in each test and grows by 100 ms
	 * per touch.
	 */
	private long mTouchTime;

	@Before
	public void enterTouchMode() {
		// As on a phone: Robolectric's windows are otherwise not in touch mode, while views not yet
		// attached are, and the grid would lose the position set in onCreate.
		ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
	}

	@Test
	public void calendarMarksEventDaysAndReturnsPickedClearedOrNoDate() throws Exception {
		// Event 102 recurs weekly, three times from Friday 8 Jan.
		Path eventsJson = new File(mData, "events.json").toPath();
		// The JSON is edited before MainActivity fetches it, so the server serves the changed
		// event.
		Files.write(eventsJson, new String(Files.readAllBytes(eventsJson), StandardCharsets.UTF_8)
				.replace("2027-01-15T17:00", "2027-01-08T18:00").replace("2027-01-15T20:00", "2027-01-08T21:00")
				.replace("COUNT=4", "COUNT=3").getBytes(StandardCharsets.UTF_8));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the action bar has its three tabs before looking up the list and date strip.
		waitFor(() -> main.getSupportActionBar().getTabCount() == 3);
		ListView events = (ListView) main.findViewById(R.id.list);
		HorizontalCalendarView dateStrip = (HorizontalCalendarView) main.findViewById(R.id.horizontal_calendar);

		// Pick 13 Feb, a day with an event: the event list shows that day's event only.
		CalendarActivity calendar = openCalendar(main);
		GridView grid = (GridView) calendar.findViewById(R.id.days_of_month_grid);
		ListAdapter days = grid.getAdapter();
		// A grid position is the number of days since the first cell's date, so the day difference
		// from getItem(0) to FEB_13 is FEB_13's position.
		int feb13 = Days.daysBetween((DateTime) days.getItem(0), FEB_13).getDays();
		View eventDay = days.getView(feb13, null, grid);
		assertEquals("13", ((TextView) eventDay.findViewById(R.id.day_of_month)).getText().toString());
		assertEquals(View.VISIBLE, eventDay.findViewById(R.id.indicator).getVisibility());
		// The following day has no event, so its indicator is hidden. INVISIBLE keeps the cell's
		// layout space, unlike GONE.
		assertEquals(View.INVISIBLE, days.getView(feb13 + 1, null, grid).findViewById(R.id.indicator).getVisibility());
		// Each session of the weekly event marks its day: 8, 15 and 22 Jan, but not 29 Jan.
		int jan8 = Days.daysBetween((DateTime) days.getItem(0), FEB_13.withDate(2027, 1, 8)).getDays();
		// Weeks 0 to 3 give offsets 0, 7, 14 and 21 from jan8. With COUNT=3 only the first three
		// offsets are sessions, so the fourth stays unmarked.
		for (int week = 0; week < 4; week++) {
			assertEquals(week < 3 ? View.VISIBLE : View.INVISIBLE,
					days.getView(jan8 + 7 * week, null, grid).findViewById(R.id.indicator).getVisibility());
		}
		// Selecting a day finishes the calendar with RESULT_OK, which returnResult then checks.
		grid.performItemClick(eventDay, feb13, feb13);
		returnResult(main, calendar, Activity.RESULT_OK);
		assertEquals(FEB_13, dateStrip.getSelectedDate());
		// The event list is refilled on a background task after the date change, so the count is
		// awaited rather than read at once.
		waitFor(() -> events.getAdapter().getCount() == 1);
		assertEquals("Barossa Long Lunch", ((Event) events.getAdapter().getItem(0)).getTitle());

		// Back: the calendar opens on the selected month and the selection stays.
		calendar = openCalendar(main);
		assertEquals("February 2027", ((TextView) calendar.findViewById(R.id.month_year)).getText().toString());
		// Back finishes the activity with RESULT_CANCELED, and the main screen keeps its earlier
		// date.
		calendar.onBackPressed();
		returnResult(main, calendar, Activity.RESULT_CANCELED);
		assertEquals(FEB_13, dateStrip.getSelectedDate());

		// Clear: no date comes back and the selection is cleared.
		calendar = openCalendar(main);
		calendar.findViewById(R.id.clear_button).performClick();
		Intent data = returnResult(main, calendar, Activity.RESULT_OK);
		// Clearing still returns RESULT_OK, but the data has no date extra, and the main screen
		// reads that as no selection.
		assertNull(data.getSerializableExtra(CalendarActivity.EXTRA_DATE_SELECTED));
		assertNull(dateStrip.getSelectedDate());
		// All three sample events are listed again once no date filters them.
		waitFor(() -> events.getAdapter().getCount() == 3);
	}

	@Test
	public void tapOutsideCancelsAndLaterTapsChangeNothing() {
		// Without a date the calendar opens on the current month.
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		// With no date extra, the calendar opens on the month that contains NOW under the fixed
		// clock.
		assertEquals("December 2026", ((TextView) calendar.findViewById(R.id.month_year)).getText().toString());

		// The click on calendar_group, outside the calendar, cancels. The clear click that follows
		// comes after finishing has begun and must not change the result.
		calendar.findViewById(R.id.calendar_group).performClick();
		calendar.findViewById(R.id.clear_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(calendar.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calendar).getResultCode());
		// No result intent at all, unlike a clear, which sends one without a date.
		assertNull(shadowOf(calendar).getResultIntent());
	}

	@Test
	public void dragIntoNextMonthAndBackLeavesTheMonthInViewHighlighted() {
		// The selected date makes the grid open on that date's month.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
				.putExtra(CalendarActivity.EXTRA_DATE_SELECTED, FEB_13.withDate(2027, 1, 15));
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CalendarView calendarView = (CalendarView) calendar.findViewById(R.id.calendar);
		TextView monthYear = (TextView) calendar.findViewById(R.id.month_year);
		GridView grid = (GridView) calendar.findViewById(R.id.days_of_month_grid);
		// The height of three rows in pixels, measured from a laid-out cell; a drag of this length
		// scrolls the grid by three weeks.
		int rows = 3 * grid.getChildAt(0).getHeight();
		// Rows run Sunday to Saturday: the row of 1 January starts on Sunday 27 December.
		assertEquals(new LocalDate(2026, 12, 27), ((DateTime) grid.getItemAtPosition(grid.getFirstVisiblePosition())).toLocalDate());

		// One slow gesture: up by three rows into February, then back down into January.
		drag(grid, MotionEvent.ACTION_DOWN, 0);
		// Steps of 8 pixels, each 100 ms apart, move at 80 pixels a second, so the release carries
		// little velocity.
		for (int dy = 0; dy >= -rows; dy -= 8) {
			drag(grid, MotionEvent.ACTION_MOVE, dy);
		}
		// While the finger is still down, the header already follows the month that has scrolled
		// into view.
		assertEquals("February 2027", monthYear.getText().toString());
		for (int dy = -rows; dy <= 0; dy += 8) {
			drag(grid, MotionEvent.ACTION_MOVE, dy);
		}
		// A last move at the starting point before ACTION_UP, so the release adds no distance.
		drag(grid, MotionEvent.ACTION_MOVE, 0);
		drag(grid, MotionEvent.ACTION_UP, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// After settling, the header and the highlighted month agree again on the month the
		// gesture started in.
		assertEquals("January 2027", monthYear.getText().toString());
		assertEquals(1, calendarView.getCurrentHighlightedMonth().getMonthOfYear());

		// Another time zone keeps January in view, and each cell shows the date a tap gives.
		calendarView.setDateTimeZone(DateTimeZone.forID("America/New_York"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(new LocalDate(2026, 12, 27), ((DateTime) grid.getItemAtPosition(grid.getFirstVisiblePosition())).toLocalDate());
		assertEquals("27", ((TextView) grid.getChildAt(0).findViewById(R.id.day_of_month)).getText().toString());
		assertEquals("January 2027", monthYear.getText().toString());
	}

	/**
	 * A touch on the grid 100 ms after the last, dy pixels from where the gesture began.
	 */
	private void drag(GridView grid, int action, int dy) {
		// Each touch gets its own increasing event time, so velocity tracking sees 100 ms between
		// moves.
		mTouchTime += 100;
		// The down time is 0 and the meta state is 0; x stays at the grid's centre, and only y
		// moves, by dy.
		MotionEvent event = MotionEvent.obtain(0, mTouchTime, action, grid.getWidth() / 2f, grid.getHeight() / 2f + dy, 0);
		grid.dispatchTouchEvent(event);
		// Returns the event to the pool once it has been dispatched.
		event.recycle();
	}

	private CalendarActivity openCalendar(MainActivity main) {
		// Runs the menu item's own listener, which must start the calendar for a result.
		assertTrue(optionsMenu(main).performIdentifierAction(R.id.calendar_item, 0));
		// Saved so that returnResult can deliver the result for this same request.
		mCalendarIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Robolectric only records the started intent, so the calendar is built from it by hand.
		return Robolectric.buildActivity(CalendarActivity.class, mCalendarIntent).setup().get();
	}

	/**
	 * Runs the calendar's exit animation and hands its result back to the main screen.
	 */
	private Intent returnResult(MainActivity main, CalendarActivity calendar, int resultCode) {
		// One second of looper time lets the exit animation run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(calendar.isFinishing());
		assertEquals(resultCode, shadowOf(calendar).getResultCode());
		Intent data = shadowOf(calendar).getResultIntent();
		// receiveResult matches the saved intent to its request, so the main screen's
		// onActivityResult runs with this code and data.
		shadowOf(main).receiveResult(mCalendarIntent, resultCode, data);
		// Runs the work that handling the result posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return data;
	}

}
