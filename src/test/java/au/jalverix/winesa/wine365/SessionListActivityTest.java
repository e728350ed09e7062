/*
 * Opens the session list for event 102 directly, with an eventId extra, and checks its four weekly
 * rows before tapping one row twice. The first tap plans only that session, shows a toast with the
 * event title and turns on that row's star alone. The second tap removes the session again. Rows
 * are rebuilt through the adapter for each check, so the stars show the Planner's state at that
 * moment.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.model.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionListActivityTest extends AppTest {

	@Test
	public void listsSessionsAndTapTogglesOneInPlanner() throws Exception {
		Wine365Application app = fillDatabase();
		// The extra key is the same "eventId" string that the event list's star sends.
		Intent intent = new Intent(app, SessionListActivity.class).putExtra("eventId", 102);
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);

		String[] dates = {"15 Jan 2027", "22 Jan 2027", "29 Jan 2027", "5 Feb 2027"};
		// Every session shares the 5:00 PM to 8:00 PM slot, and only the date steps by a week.
		assertEquals(dates.length, list.getAdapter().getCount());
		for (int i = 0; i < dates.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(dates[i], ((TextView) row.findViewById(R.id.date)).getText().toString());
			assertEquals("5:00 PM to 8:00 PM", ((TextView) row.findViewById(R.id.time)).getText().toString());
		}

		Session second = (Session) list.getAdapter().getItem(1);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		assertTrue(app.getPlanner().containsSession(second));
		// One key after the tap shows that planning works per session: the event's other three
		// sessions stay unplanned.
		assertEquals(1, app.getPlanner().getSessionKeys().size());
		assertEquals("Added Twilight Tastings to your planner", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_star_on, starImage(list, 1));
		// Row 0 is a session of the same event, so its star staying off confirms that the star
		// follows the session, not the event.
		assertEquals(R.drawable.ic_action_star_off, starImage(list, 0));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		assertFalse(app.getPlanner().containsSession(second));
		assertEquals("Removed Twilight Tastings from your planner", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_star_off, starImage(list, 1));
	}

	private static int starImage(ListView list, int position) {
		// This is the same drawable check as in PlannerTest: the shadow gives the resource id the
		// star was loaded from.
		ImageView star = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.planner_button);
		return shadowOf(star.getDrawable()).getCreatedFromResId();
	}

}
