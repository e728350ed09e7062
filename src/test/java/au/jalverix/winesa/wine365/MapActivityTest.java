/*
 * Opens MapActivity for event 101 from a freshly filled database and checks that its single-event
 * popup shows the title. A click on that popup finishes the activity.
 */
package au.jalverix.winesa.wine365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapActivityTest extends AppTest {

	@Test
	public void singleEventMapShowsItsPopupAndATapOnThePopupCloses() throws Exception {
		Wine365Application application = fillDatabase();

		MapActivity activity = Robolectric.buildActivity(MapActivity.class,
				MapActivity.getMapIntent(application, 101)).setup().get();
		// The MapView is the first child of the content frame, and its only child is the popup.
		MapView mapView = (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, mapView.getChildCount());
		View popup = mapView.getChildAt(0);
		assertEquals("Barossa Long Lunch", ((TextView) popup.findViewById(R.id.title)).getText().toString());

		popup.performClick();
		assertTrue(activity.isFinishing());
	}

}
