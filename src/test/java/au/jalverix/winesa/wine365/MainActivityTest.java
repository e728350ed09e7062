/*
 * Tests the main activity's life cycle around data updates. A first launch shows a loading dialog
 * and then builds the Events, Map and Planner tabs; a failed first update shows the error and
 * finishes; the Update menu item refreshes the list. Links that carry an event id and a push
 * message open the map tab on that event and show the message once. The tests reach their state by
 * editing fixture files under mData or rows of db.sqlite, and by idling the main looper so that
 * posted work runs.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.model.Event;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchUpdatesDatabaseThenShowsTabsAndEvents() throws Exception {
		// Only create() runs here, so the loading dialog can be inspected before the activity
		// starts and the update completes.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();

		Dialog loadingDialog = ShadowDialog.getLatestDialog();
		assertTrue(loadingDialog.isShowing());
		assertEquals(activity.getString(R.string.main_updating),
				((TextView) loadingDialog.findViewById(R.id.label)).getText().toString());
		controller.start().resume().visible();

		// The tabs exist only after the update finishes, at which point the loading dialog must
		// already be dismissed.
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 3);
		assertFalse(loadingDialog.isShowing());
		assertEquals("Events", activity.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Map", activity.getSupportActionBar().getTabAt(1).getText());
		assertEquals("Planner", activity.getSupportActionBar().getTabAt(2).getText());

		ListView list = (ListView) activity.findViewById(R.id.list);
		// The adapter is set after the tabs appear, so it gets a separate wait.
		waitFor(() -> list != null && list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		// The list order puts "Twilight Tastings" first and "Barossa Long Lunch" second, and row 1
		// binds that second title.
		assertEquals("Twilight Tastings", ((Event) list.getAdapter().getItem(0)).getTitle());
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("Barossa Long Lunch", title.getText().toString());
	}

	@Test
	public void failedFirstUpdateShowsServerMessageThenFinishes() throws Exception {
		// Without the categories fixture the first update fails, and the server's message shows in
		// an AlertDialog.
		assertTrue(new File(mData, "categories.json").delete());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog errorDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No categories available",
				((TextView) errorDialog.findViewById(android.R.id.message)).getText().toString());
		// A failed first update builds no tabs.
		assertEquals(0, activity.getSupportActionBar().getTabCount());

		errorDialog.dismiss();
		// Dismissing the error dialog finishes the activity.
		waitFor(activity::isFinishing);
	}

	@Test
	public void updateMenuItemKeepsRowsOnNotModifiedAndShowsChangedEvents() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 3);
		ListView list = (ListView) activity.findViewById(R.id.list);
		View updateItem = activity.getWindow().getDecorView().findViewById(R.id.update_item);

		// Rows changed locally survive only if the server answers 304 to the stored ETags.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("db.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Event 101 is the second list row and category 2 is the third chip, after "All"; both
		// edits are made behind the app's back.
		db.execSQL("UPDATE event SET title = 'Kept event' WHERE id = 101");
		db.execSQL("UPDATE category SET title = 'Kept category' WHERE id = 2");
		db.close();
		update(updateItem, list);
		assertEquals("Kept event", ((Event) list.getAdapter().getItem(1)).getTitle());
		ViewGroup categories = (ViewGroup) activity.findViewById(R.id.category_group);
		// These edits surviving the update shows the rows were not rewritten.
		assertEquals("Kept category", ((TextView) categories.getChildAt(2).findViewById(R.id.title)).getText().toString());

		Path events = new File(mData, "events.json").toPath();
		// Editing the fixture changes what the server sends, so the next update no longer gets a
		// 304 and replaces event 101's row.
		Files.write(events, new String(Files.readAllBytes(events), StandardCharsets.UTF_8)
				.replace("Barossa Long Lunch", "Barossa Long Dinner").getBytes(StandardCharsets.UTF_8));
		update(updateItem, list);
		assertEquals("Barossa Long Dinner", ((Event) list.getAdapter().getItem(1)).getTitle());
	}

	@Test
	public void eventIdShowsEventOnMapAndPushMessageShowsOnce() throws Exception {
		// A first launch handles the link once the update has built the tabs.
		String first = "Vintage festival tickets on sale";
		Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_EVENT_ID, 103)
				.putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_MESSAGE, first);
		// Only create() runs, so the first update is still in progress when the same link is
		// delivered again.
		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class, link).create();
		// The link delivered again while the update runs waits for the tabs too.
		launch.newIntent(link);
		MainActivity launched = launch.start().resume().visible().get();
		waitFor(() -> launched.getSupportActionBar().getTabCount() == 3);
		// Idling the main looper runs the link handling that was posted once the tabs were built.
		shadowOf(Looper.getMainLooper()).idle();
		assertShowsOnMap(launched, "City Wine Masterclass");
		// The message was delivered twice but must have been shown only once.
		assertEquals(1, shownMessages(first));

		// On fresh data the link is handled at once.
		String message = "Cellar door specials this weekend";
		Intent intent = new Intent(launched, MainActivity.class)
				.putExtra(MainActivity.EXTRA_EVENT_ID, 101)
				.putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_MESSAGE, message);
		// The first activity has already updated the database, so this launch handles its link
		// straight away.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertShowsOnMap(activity, "Barossa Long Lunch");

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Delivering the same message again must not open a second dialog.
		controller.newIntent(new Intent(activity, MainActivity.class)
				.putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_MESSAGE, message));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shownMessages(message));

		// After recreation the restored map fragment shows a later link.
		controller.recreate();
		// After recreate() the map fragment is restored rather than added anew, and it must still
		// show the event from a later link.
		controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_EVENT_ID, 102));
		shadowOf(Looper.getMainLooper()).idle();
		assertShowsOnMap(controller.get(), "Twilight Tastings");
	}

	private static void assertShowsOnMap(MainActivity activity, String title) {
		// Index 1 is the Map tab, and its fragment is found by the tag "map".
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		View map = activity.getSupportFragmentManager().findFragmentByTag("map").getView();
		assertEquals(title, ((TextView) map.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Counts every dialog ever shown whose message view holds this text; dialogs without a message
	 * view are skipped.
	 */
	private static int shownMessages(String message) {
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) dialog.findViewById(android.R.id.message);
			if (text != null && message.equals(text.getText().toString())) {
				shown++;
			}
		}
		return shown;
	}

	/**
	 * Taps the Update action and waits until the events list gets its next adapter.
	 */
	private static void update(View updateItem, ListView list) throws InterruptedException {
		// The adapter is captured first because the wait compares identity: a refresh must install
		// a new adapter instance.
		ListAdapter adapter = list.getAdapter();
		assertTrue(updateItem.performClick());
		waitFor(() -> list.getAdapter() != adapter);
	}

}
