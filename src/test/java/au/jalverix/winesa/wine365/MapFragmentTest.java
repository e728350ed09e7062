/*
 * Exercises the Map tab. The fixture is edited first so that one event sits at 0,0, and the GPS
 * provider is enabled. The test then checks which events the EventOverlay holds, how the map is
 * centred, what a tap on a marker shows, where the popup leads, the panning to a simulated
 * location fix, and the overlay count after switching tabs.
 */
package au.jalverix.winesa.wine365;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import au.jalverix.winesa.wine365.map.EventOverlay;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.MapUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MapFragmentTest extends AppTest {

	@Test
	public void mapTabMarksLocatedEventsShowsPopupsAndPansToMyLocation() throws Exception {
		// The masterclass at 0,0 counts as having no location.
		Path events = mData.toPath().resolve("events.json");
		// Setting the masterclass's latitude and longitude to 0 keeps it off the overlay, which is
		// why 103 is missing from the list of ids below.
		Files.write(events, new String(Files.readAllBytes(events), UTF_8)
				.replace("\"latitude\": -34.9235", "\"latitude\": 0")
				.replace("\"longitude\": 138.6021", "\"longitude\": 0").getBytes(UTF_8));
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the location fix simulated later reaches the map.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 3);
		activity.getSupportActionBar().getTabAt(1).select();
		// Idling the looper lets the tab switch attach the map fragment before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		// The support library wraps the fragment's MapView in a frame.
		MapView mapView = (MapView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("map").getView()).getChildAt(0);
		EventOverlay overlay = (EventOverlay) mapView.getOverlays().get(0);
		assertEquals(List.of(102, 101), overlay.getEvents().stream().map(Event::getId).collect(Collectors.toList()));
		// The centre of the box from the tastings (-35.2192, 138.5431) to the lunch (-34.5265, 138.9582).
		assertEquals(-34872850, mapView.getMapCenter().getLatitudeE6(), 1);
		assertEquals(138750650, mapView.getMapCenter().getLongitudeE6(), 1);

		// A tap just above the tastings' point lands on its marker.
		Point marker = ReflectionHelpers.callInstanceMethod(mapView, "toPixels",
				ClassParameter.from(GeoPoint.class, MapUtils.newGeoPoint(-35.2192, 138.5431)));
		long downTime = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, marker.x, marker.y - 5, 0));
		// A down and an up at the same spot 10 ms apart make a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10, MotionEvent.ACTION_UP, marker.x, marker.y - 5, 0));
		// The tap adds exactly one popup child to the MapView.
		assertEquals(1, mapView.getChildCount());
		View popup = mapView.getChildAt(0);
		assertEquals("Twilight Tastings", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("40 Main Road", ((TextView) popup.findViewById(R.id.address)).getText().toString());
		assertNotNull(popup.findViewById(R.id.planner_button));

		popup.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		// "eventId" is the extra key that the detail intent carries.
		assertEquals(102, detail.getIntExtra("eventId", -1));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-34.9285);
		fix.setLongitude(138.6007);
		shadowOf(locationManager).simulateLocation(fix);
		// The simulated fix has to be idled through the looper before the My Location action can
		// use it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.my_location_item, 0));
		// -34.9285 and 138.6007 in microdegrees give this exact centre.
		assertEquals(new GeoPoint(-34928500, 138600700), mapView.getMapCenter());

		// Leaving the tab and coming back leaves one of each overlay on the map.
		activity.getSupportActionBar().getTabAt(0).select();
		activity.getSupportActionBar().getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		// Reselecting the tab must not add overlays again: there are still two, and the same
		// EventOverlay instance is first.
		assertEquals(2, mapView.getOverlays().size());
		assertEquals(overlay, mapView.getOverlays().get(0));
	}

}
