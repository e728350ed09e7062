/*
 * Checks the search flow end to end. The main activity's search action lazily creates its
 * SearchManager, and EventSearchActivity lists events whose title contains the query, both on
 * launch and when a new search intent arrives. Tapping a result starts EventDetailActivity for
 * that event's id.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import au.jalverix.winesa.wine365.model.Event;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class EventSearchActivityTest extends AppTest {

	@Test
	public void searchListsEventsWhoseNameContainsTheQuery() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getSupportActionBar().getTabCount() == 3);

		// Robolectric shows no search dialog, but the activity's SearchManager builds one when a
		// search starts.
		assertNull(ReflectionHelpers.getField(main, "mSearchManager"));
		// Starting a search from the options menu is what makes the activity create its
		// SearchManager and that manager's dialog.
		optionsMenu(main).performIdentifierAction(R.id.search_item, 0);
		SearchManager searchManager = ReflectionHelpers.getField(main, "mSearchManager");
		assertNotNull(ReflectionHelpers.getField(searchManager, "mSearchDialog"));

		ActivityController<EventSearchActivity> controller =
				Robolectric.buildActivity(EventSearchActivity.class, search("tast")).setup();
		EventSearchActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Twilight Tastings", ((Event) list.getAdapter().getItem(0)).getTitle());

		// The second query goes to the same activity through onNewIntent, and the ListView found
		// earlier is still the one checked, so the activity has to refill its existing list.
		controller.newIntent(search("barossa"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Barossa Long Lunch", ((Event) list.getAdapter().getItem(0)).getTitle());

		// A result opens the event's details.
		list.getAdapter().getView(0, null, list).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		// 101 is the id of "Barossa Long Lunch", the only result of the second query.
		assertEquals(101, detail.getIntExtra(EventDetailActivity.EXTRA_EVENT_ID, -1));
	}

	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

}
