/*
 * Shows one event on a full-screen map, with an overlay for event markers and one for the device
 * location. onCreate looks up the event from the id extra and builds the map view.
 * onContentChanged, which setContentView triggers, attaches both overlays and opens the event's
 * popup. The event overlay listens to the planner between onStart and onStop, and location
 * tracking runs only between onResume and onPause.
 */
package au.jalverix.winesa.wine365;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import au.jalverix.winesa.wine365.map.EventOverlay;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.MapUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

public class MapActivity extends BaseActivity {

    /**
     * Int extra read in onCreate; it defaults to -1 when missing.
     */
    public static final String EXTRA_EVENT_ID = "eventId";

    private MapView mMapView;
    private EventOverlay mEventOverlay;
    private MyLocationOverlay mMyLocationOverlay;
    private MenuItem mMyLocationItem;
    private Event mEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);

        int eventId = getIntent().getIntExtra(EXTRA_EVENT_ID, -1);
        // onContentChanged copes with a null result by skipping the markers and the popup.
        mEvent = mDatabase.getEvent(eventId);

        mMapView = new MapView(this, "YOUR_MAPS_API_KEY");

        mMapView.setClickable(true);
        // Only use the built-in zoom controls (and the corresponding onscreen controls) if we're not multi-touch
        //capable (i.e. pinch-to-zoom isn't available).
        mMapView.setBuiltInZoomControls(!MapUtils.isMultiTouchSupported(this));
        // Clicking the event's popup closes the map and returns to the calling screen.
        mEventOverlay = new EventOverlay(this, mHttpClient, mDatabase, mPlanner, mMapView) {
            @Override
            protected void onEventPopupClicked(Event event) {
                finish();
            }
        };
        mMyLocationOverlay = new MyLocationOverlay(this, mMapView);

        // Triggers onContentChanged, so the overlays are attached only after both of them have
        // been built above.
        setContentView(mMapView);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Overlays are drawn in list order, so the location marker is drawn above the event
        // markers.
        mMapView.getOverlays().add(mEventOverlay);
        mMapView.getOverlays().add(mMyLocationOverlay);

        if(mEvent != null) {
            // The overlay receives a one-element list, so only this event is marked.
            mEventOverlay.setEvents(Lists.newArrayList(mEvent));
            mEventOverlay.showPopupView(mEvent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.map_activity_options, menu);

        MenuItem showAllItem = menu.findItem(R.id.show_all_item);
        showAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mEventOverlay.zoomAndPanToShowAllEvents(true);
                return true;
            }
        });

        // Kept so that onResume can hide this item when location cannot be enabled.
        mMyLocationItem = menu.findItem(R.id.my_location_item);
        mMyLocationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                panToMyLocation();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the map.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay is registered before it starts and unregistered after it stops, so it gets
        // planner changes only while the activity is visible.
        mPlanner.addPlannerListener(mEventOverlay);
        mEventOverlay.start();
    }

    @Override
    protected void onStop() {
        mEventOverlay.stop();
        mPlanner.removePlannerListener(mEventOverlay);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMyLocationOverlay.enableMyLocation();
        // Null until the options menu has been created.
        if (mMyLocationItem != null) {
            // The item is shown only when enabling location succeeded.
            mMyLocationItem.setVisible(mMyLocationOverlay.isMyLocationEnabled());
        }
    }

    @Override
    protected void onPause() {
        // Location updates stop whenever the activity is not in the foreground.
        mMyLocationOverlay.disableMyLocation();
        super.onPause();
    }

    /**
     * Both overloads build an intent carrying only the event id; this one checks both arguments
     * for null, then delegates to the id-based overload.
     */
    public static Intent getMapIntent(Context context, Event event) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(event);
        return getMapIntent(context, event.getId());
    }

    public static Intent getMapIntent(Context context, int eventId) {
        Preconditions.checkNotNull(context);
        return new Intent(context, MapActivity.class).putExtra(EXTRA_EVENT_ID, eventId);
    }

    private void panToMyLocation() {
        // Null until a location fix is available, in which case the menu item does nothing.
        GeoPoint myLocation = mMyLocationOverlay.getMyLocation();
        if (myLocation != null) {
            mMapView.getController().animateTo(myLocation);
        }
    }

}
