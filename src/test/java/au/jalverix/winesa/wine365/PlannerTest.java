/*
 * Covers the Planner from three sides: the star on each event list row, keys stored in preferences
 * and read back by a new Planner, and stored entries that cannot be parsed. Event 101 has a single
 * session, so its star plans or unplans that session directly. Event 102 has several sessions, so
 * its star opens SessionListActivity instead and plans nothing. The helpers find rows by adapter
 * item id, which equals the event id, and read which drawable resource a star was loaded from.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Session;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PlannerTest extends AppTest {

	@Test
	public void eventListStarPlansSingleSessionOrOpensSessionList() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.list) != null);
		ListView list = (ListView) activity.findViewById(R.id.list);
		Planner planner = activity.getWine365Application().getPlanner();
		int lunch = position(list, 101);
		Event lunchEvent = (Event) list.getAdapter().getItem(lunch);

		// Each check builds a fresh row, so the star image shows the planner state at the moment
		// of binding.
		star(list, lunch).performClick();
		assertTrue(planner.containsEvent(lunchEvent));
		assertEquals(R.drawable.ic_action_star_on, starImage(list, lunch));

		star(list, lunch).performClick();
		assertFalse(planner.containsEvent(lunchEvent));
		assertEquals(R.drawable.ic_action_star_off, starImage(list, lunch));

		// Event 102 has four sessions, so its star cannot choose one and passes the event id on to
		// the session list.
		star(list, position(list, 102)).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SessionListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(102, started.getIntExtra("eventId", -1));
		// That last tap planned nothing, and the earlier second tap left no key either.
		assertTrue(planner.getSessionKeys().isEmpty());
	}

	@Test
	public void plannedSessionsSurviveRestart() throws Exception {
		Wine365Application app = (Wine365Application) RuntimeEnvironment.getApplication();
		Database db = Database.acquire(app);
		// No activity has run in this test, so the database is filled from the API before sessions
		// are looked up.
		db.update(app.getApi());
		app.getPlanner().addSession(db.getFirstSession(101));
		app.getPlanner().addSession(db.getFirstSession(102));
		app.getPlanner().removeSession(db.getFirstSession(101));

		// A new Planner built on the same application sees only what was stored, which shows that
		// both the add and the remove were persisted.
		Planner restarted = new Planner(app);
		Session tasting = db.getFirstSession(102);
		// Key.forSession of the same session equals the stored key, so keys compare by value.
		assertEquals(Collections.singleton(Planner.Key.forSession(tasting)), restarted.getSessionKeys());
		assertTrue(restarted.containsSession(tasting));
		db.release();
	}

	@Test
	public void unreadableStoredKeysAreDropped() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("planner", Context.MODE_PRIVATE).edit()
				.putString("eventIds", "x-1-2,13-1300000000000,12-1300000000000-1300003600000,").commit();
		Planner planner = new Planner(app);
		assertEquals(1, planner.getSessionKeys().size());
		assertEquals(12, planner.getSessionKeys().iterator().next().getEventId());
	}

	/**
	 * Adapter item ids are event ids, so this finds the row for an event or fails the test.
	 */
	private static int position(ListView list, int eventId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == eventId) {
				return i;
			}
		}
		throw new AssertionError("No event " + eventId);
	}

	private static ImageView star(ListView list, int position) {
		return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.planner_button);
	}

	private static int starImage(ListView list, int position) {
		// Robolectric's shadow records which resource the drawable was loaded from, and that id is
		// compared with star_on and star_off.
		return shadowOf(star(list, position).getDrawable()).getCreatedFromResId();
	}

}
