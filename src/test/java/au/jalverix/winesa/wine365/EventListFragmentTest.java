/*
 * Drives the events tab of the main activity: the category chips filter the list, list rows load
 * their thumbnails, and the horizontal date strip filters the list by day. Each test launches
 * through startMainActivity, which returns only once the three tabs and the list exist. After
 * that, every lookup by id can assume the views are present. The days helper digs the day cells
 * out of the calendar strip so the tests can click a day by its index.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.view.HorizontalCalendarView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EventListFragmentTest extends AppTest {

	@Test
	public void categoryBarFiltersEventsAndRowsLoadThumbnails() throws Exception {
		MainActivity activity = startMainActivity().get();
		ViewGroup categories = (ViewGroup) activity.findViewById(R.id.category_group);
		assertEquals(3, categories.getChildCount());
		// Each chip's background must carry a MULTIPLY colour filter with exactly this colour, and
		// index 0 is the "All" entry ahead of the real categories.
		assertCategory(categories.getChildAt(0), "All", 0xFF5A1F33);
		assertCategory(categories.getChildAt(1), "Food & Wine", 0xFF8E1B3A);
		assertCategory(categories.getChildAt(2), "Tastings", 0xFFC9A227);

		ListView list = (ListView) activity.findViewById(R.id.list);
		// Clicking the second chip cuts the list from three events to the two in that category, in
		// the order asserted below.
		assertTrue(categories.getChildAt(1).performClick());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Barossa Long Lunch", ((Event) list.getAdapter().getItem(0)).getTitle());
		assertEquals("City Wine Masterclass", ((Event) list.getAdapter().getItem(1)).getTitle());

		// A null convertView makes the adapter inflate a new row, so binding it here is what
		// starts the thumbnail load.
		View row = list.getAdapter().getView(0, null, list);
		ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		// The thumbnail arrives asynchronously, so the drawable only becomes a BitmapDrawable once
		// loading has finished.
		waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
		// The 16 x 16 thumbnail, not the 48 x 32 image.
		assertEquals(16, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
		// The thumbnail sits inside a ViewAnimator, and once the bitmap is in, the animator must
		// have switched to showing the thumbnail child.
		ViewAnimator animator = (ViewAnimator) thumbnail.getParent();
		assertEquals(thumbnail, animator.getCurrentView());
	}

	@Test
	public void dateStripCoversTwelveMonthsAndFiltersEventsByDay() throws Exception {
		ActivityController<MainActivity> controller = startMainActivity();
		MainActivity activity = controller.get();
		List<View> days = days(activity);
		// 1 Dec 2026 (a Tuesday) to 30 Nov 2027.
		assertEquals(365, days.size());
		assertEquals("1", number(days.get(0)));
		assertEquals("TUE", ((TextView) days.get(0).findViewById(R.id.label)).getText().toString());
		assertEquals("30", number(days.get(364)));

		ListView list = (ListView) activity.findViewById(R.id.list);
		// Index 0 is 1 December and December has 31 days, so index 31 is 1 January, and adding 14
		// gives 15 January.
		View fifteenthOfJanuary = days.get(31 + 14);
		assertTrue(fifteenthOfJanuary.performClick());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Twilight Tastings", ((Event) list.getAdapter().getItem(0)).getTitle());

		// Counting from index 0 on 1 December, index 15 is 16 December, a day with no events.
		View sixteenthOfDecember = days.get(15);
		assertTrue(sixteenthOfDecember.performClick());
		assertEquals(0, list.getAdapter().getCount());
		TextView empty = (TextView) activity.findViewById(R.id.empty);
		// With no matching events the empty view is shown, and its text carries the formatted date
		// of the selected day.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No events on Wed 16 Dec 2026", empty.getText().toString());

		// Clicking the already selected day again clears the day filter, so all three events come
		// back.
		assertTrue(sixteenthOfDecember.performClick());
		assertEquals(3, list.getAdapter().getCount());

		// The selected day stays highlighted after recreation, and when the range changes.
		assertTrue(fifteenthOfJanuary.performClick());
		// Recreation replaces every view, so the day cells are read again from the new activity
		// instead of reusing the old list.
		controller.recreate();
		assertTrue(days(controller.get()).get(31 + 14).isSelected());
		HorizontalCalendarView strip = (HorizontalCalendarView) controller.get().findViewById(R.id.horizontal_calendar);
		// Moving the start forward one month puts 1 January at index 0 and 15 January at index 14,
		// so the selection has to follow the date rather than the cell index.
		strip.setDateRange(strip.getStartDate().plusMonths(1), strip.getEndDate());
		assertTrue(days(controller.get()).get(14).isSelected());
	}

	private static List<View> days(MainActivity activity) {
		// The day cells are the children of the first child of the first child of the scroll group
		// inside the calendar view.
		ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.horizontal_calendar)
				.findViewById(R.id.scroll_group)).getChildAt(0)).getChildAt(0);
		List<View> days = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Only children that contain a number view count as days; any other children of the
			// strip are skipped.
			if (strip.getChildAt(i).findViewById(R.id.number) != null) {
				days.add(strip.getChildAt(i));
			}
		}
		return days;
	}

	private static ActivityController<MainActivity> startMainActivity() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Tabs and list are both required because the tabs appear only after the first data
		// update, and the list only once the events fragment is attached.
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 3 && activity.findViewById(R.id.list) != null);
		return controller;
	}

	private static void assertCategory(View item, String title, int color) {
		assertEquals(title, ((TextView) item.findViewById(R.id.title)).getText().toString());
		// The cast fails the test if the background's filter is not a PorterDuffColorFilter.
		PorterDuffColorFilter filter = (PorterDuffColorFilter) item.getBackground().getColorFilter();
		assertEquals(color, filter.getColor());
		assertEquals(PorterDuff.Mode.MULTIPLY, filter.getMode());
	}

	private static String number(View day) {
		return ((TextView) day.findViewById(R.id.number)).getText().toString();
	}

}
