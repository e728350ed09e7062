package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.model.Event;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchUpdatesDatabaseThenShowsTabsAndEvents() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();

		Dialog loadingDialog = ShadowDialog.getLatestDialog();
		assertTrue(loadingDialog.isShowing());
		assertEquals(activity.getString(R.string.main_updating),
				((TextView) loadingDialog.findViewById(R.id.label)).getText().toString());
		controller.start().resume().visible();

		waitFor(() -> activity.getSupportActionBar().getTabCount() == 3);
		assertFalse(loadingDialog.isShowing());
		assertEquals("Events", activity.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Map", activity.getSupportActionBar().getTabAt(1).getText());
		assertEquals("Planner", activity.getSupportActionBar().getTabAt(2).getText());

		ListView list = (ListView) activity.findViewById(R.id.list);
		waitFor(() -> list != null && list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Twilight Tastings", ((Event) list.getAdapter().getItem(0)).getTitle());
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("Barossa Long Lunch", title.getText().toString());
	}

	@Test
	public void failedFirstUpdateShowsServerMessageThenFinishes() throws Exception {
		assertTrue(new File(mData, "categories.json").delete());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog errorDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No categories available",
				((TextView) errorDialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(0, activity.getSupportActionBar().getTabCount());

		errorDialog.dismiss();
		waitFor(activity::isFinishing);
	}

}
