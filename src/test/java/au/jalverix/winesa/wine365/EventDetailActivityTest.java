/*
 * Checks EventDetailActivity against the sample events: the fields each event shows, the rows that
 * hide when data is missing, the image's loaded and failed states, and the intents that each row
 * and menu item starts. Each test first edits events.json and then calls fillDatabase, so the
 * activity reads the edited data. open builds the activity from EventDetailActivity.getIntent for
 * an event id. Event 101 has every field, while event 102 is the weekly event that lacks the
 * optional contact fields.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;



import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class EventDetailActivityTest extends AppTest {

	@Test
	public void showsEventDetailsAndItsNextSession() throws Exception {
		Path events = new File(mData, "events.json").toPath();
		// Replaces event 102's description string with JSON null, for the empty-body check later.
		Files.write(events, new String(Files.readAllBytes(events), StandardCharsets.UTF_8)
				.replace("\"<p>Friday evening tastings at the cellar door, with new releases from the Vale.</p>\"", "null")
				.getBytes(StandardCharsets.UTF_8));
		// Runs after the edit, so the database stores a null description.
		fillDatabase();

		EventDetailActivity lunch = open(101);
		assertEquals("Barossa Long Lunch", text(lunch, R.id.title));
		assertEquals("$40", text(lunch, R.id.cost));
		assertEquals("12 Vineyard Road", text(lunch, R.id.address));
		// The start and the end are each shown as a time followed by a day. A single-session event
		// hides the recurrence row.
		assertEquals("11:30 AM 13/02/2027 to 4:00 PM 13/02/2027", text(lunch, R.id.date));
		assertEquals(View.GONE, lunch.findViewById(R.id.recurs_row).getVisibility());
		assertEquals("Jo Bennett", text(lunch, R.id.contact));
		assertEquals("08 8000 0101", text(lunch, R.id.phone));
		assertEquals("bookings@long-lunch.example", text(lunch, R.id.email));
		assertEquals("http://facebook.example/events/101", text(lunch, R.id.facebook));
		assertEquals("http://long-lunch.example/", text(lunch, R.id.website));
		String html = shadowOf((WebView) lunch.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
		// contains is used because the description is wrapped in further HTML, as the empty-body
		// check below shows.
		assertTrue(html, html.contains("<p>A long lunch among the vines with local producers.</p><p>Five courses, each matched with a Barossa wine.</p>"));
		ImageView image = (ImageView) lunch.findViewById(R.id.image);
		// The image loads on a background task; the assertion expects the served sample bitmap to
		// be 48 pixels wide.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// A week after the first tasting, the next one is shown. With the server gone, its image
		// shows the error text.
		mServer.stop();
		// The clock is moved after the database was filled, so only the choice of the next session
		// changes.
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2027, 1, 16, 10, 0, Wine365Application.DATE_TIME_ZONE).getMillis());
		EventDetailActivity tastings = open(102);
		assertEquals("$25", text(tastings, R.id.cost));
		// The session one week after the first one, which is the next still to come under the
		// moved clock.
		assertEquals("5:00 PM 22/01/2027 to 8:00 PM 22/01/2027", text(tastings, R.id.date));
		assertEquals(View.VISIBLE, tastings.findViewById(R.id.recurs_row).getVisibility());
		assertEquals("Every week", text(tastings, R.id.recurs));
		// No description gives an empty body.
		assertEquals("<body style=\"margin: 0; padding: 0\"></body>",
				shadowOf((WebView) tastings.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data);
		// Event 102 has none of these contact fields, so each of their rows is gone.
		for (int row : new int[] { R.id.contact_row, R.id.phone_row, R.id.email_row, R.id.facebook_row, R.id.website_row }) {
			assertEquals(View.GONE, tastings.findViewById(row).getVisibility());
		}
		ViewAnimator imageAnimator = (ViewAnimator) tastings.findViewById(R.id.image).getParent();
		// With the server stopped, the image request fails and the animator switches to its error
		// child.
		waitFor(() -> imageAnimator.getCurrentView().getId() == R.id.error);
	}

	@Test
	public void rowsAndMenuItemsStartTheirActions() throws Exception {
		Path events = new File(mData, "events.json").toPath();
		// The website loses its scheme, and the latitude and longitude become 0.
		String json = new String(Files.readAllBytes(events), StandardCharsets.UTF_8)
				.replace("\"http://long-lunch.example/\"", "\"long-lunch.example\"")
				.replace("\"latitude\": -35.2192", "\"latitude\": 0")
				.replace("\"longitude\": 138.5431", "\"longitude\": 0");
		Files.write(events, json.getBytes(StandardCharsets.UTF_8));
		fillDatabase();
		// Registered before opening the activity, so the share submenu has a target to list.
		ComponentName shareTarget = addShareTarget();

		EventDetailActivity lunch = open(101);
		lunch.findViewById(R.id.phone_row).performClick();
		Intent dial = shadowOf(lunch).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is placed into the tel: URI as it is, spaces included.
		assertEquals("tel:08 8000 0101", dial.getData().toString());

		lunch.findViewById(R.id.email_row).performClick();
		Intent chooser = shadowOf(lunch).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is wrapped in a chooser and carries the address in EXTRA_EMAIL as a
		// one-element array.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "bookings@long-lunch.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		lunch.findViewById(R.id.facebook_row).performClick();
		Intent facebook = shadowOf(lunch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://facebook.example/events/101", facebook.getData().toString());
		lunch.findViewById(R.id.website_row).performClick();
		Intent website = shadowOf(lunch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http", website.getData().getScheme());
		// A website without a scheme is opened with http added in front.
		assertTrue(website.getDataString(), website.getDataString().endsWith("long-lunch.example"));

		Menu menu = optionsMenu(lunch);
		Intent share = share(lunch, menu);
		// The share intent goes straight to the installed target's component.
		assertEquals(shareTarget, share.getComponent());
		assertEquals("Barossa Long Lunch", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://facebook.example/events/101", share.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(menu.findItem(R.id.map_item).isVisible());
		assertTrue(menu.performIdentifierAction(R.id.map_item, 0));
		Intent map = shadowOf(lunch).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map screen receives the event id under MapActivity.EXTRA_EVENT_ID.
		assertEquals(101, map.getIntExtra(MapActivity.EXTRA_EVENT_ID, -1));

		// The planner item's title switches between add and remove as the event enters or leaves
		// the planner.
		assertEquals(lunch.getString(R.string.event_detail_action_planner_add), menu.findItem(R.id.planner_item).getTitle());
		assertTrue(menu.performIdentifierAction(R.id.planner_item, 0));
		assertEquals(lunch.getString(R.string.event_detail_action_planner_remove), menu.findItem(R.id.planner_item).getTitle());

		// Without a location there is no map; without links the description is shared.
		EventDetailActivity tastings = open(102);
		menu = optionsMenu(tastings);
		assertFalse(menu.findItem(R.id.map_item).isVisible());
		assertEquals("Friday evening tastings at the cellar door, with new releases from the Vale.",
				share(tastings, menu).getStringExtra(Intent.EXTRA_TEXT).trim());
	}

	private static EventDetailActivity open(int eventId) {
		// setup() takes the activity through creation to resumed, so its views and menu are ready.
		return Robolectric.buildActivity(EventDetailActivity.class,
				EventDetailActivity.getIntent(RuntimeEnvironment.getApplication(), eventId)).setup().get();
	}

	private static String text(EventDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Installs an app that takes shared text, so the share item lists one target.
	 */
	private static ComponentName addShareTarget() throws Exception {
		ComponentName target = new ComponentName("com.example.share", "com.example.share.ShareActivity");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The activity is registered first, because the filter is added for an activity the
		// package manager already knows.
		packageManager.addActivityIfNotPresent(target);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// ACTION_SEND with the DEFAULT category and text/plain together match the share intent.
		filter.addDataType("text/plain");
		packageManager.addIntentFilterForActivity(target, filter);
		return target;
	}

	/**
	 * Opens the share item's list of targets and picks the first. Robolectric draws no list, so
	 * opening it reports false, but the list is filled.
	 */
	private static Intent share(EventDetailActivity activity, Menu menu) {
		menu.performIdentifierAction(R.id.share_item, 0);
		SubMenu targets = menu.findItem(R.id.share_item).getSubMenu();
		// The first item in the filled submenu is the single installed target.
		assertTrue(targets.performIdentifierAction(targets.getItem(0).getItemId(), 0));
		return shadowOf(activity).getNextStartedActivity();
	}

}
