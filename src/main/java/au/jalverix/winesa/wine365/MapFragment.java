/*
 * Shows events on one MapView per activity, with an event overlay and a my-location overlay drawn
 * on it. onAttach picks or creates the MapView, onCreate builds both overlays on it, onViewCreated
 * and onDestroyView add and remove them, and onStart and onStop hook the event overlay to the
 * planner and start or stop it. Events come from the database, either all of them or those between
 * the selected start and end dates. Each reload closes the previous Results before replacing it,
 * and database or date changes reload and re-zoom only while the fragment is resumed.
 */
package au.jalverix.winesa.wine365;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.jalverix.winesa.wine365.db.Results;
import au.jalverix.winesa.wine365.map.EventOverlay;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.MapUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.common.collect.MapMaker;

import java.util.Map;

import org.joda.time.DateTime;

public class MapFragment extends BaseFragment {
    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Weak keys and values drop an entry once its activity, or its MapView that refers to that
     * activity, is no longer held elsewhere, so this cache never keeps an activity alive. It holds
     * one MapView per activity, shared by every MapFragment attached to it.
     */
    private static final Map<Activity, MapView> sMapViews = new MapMaker().weakKeys().weakValues().makeMap();

    /**
     * Possibly the same MapView another MapFragment on this activity uses, so this fragment only
     * adds and removes its own overlays and never clears the list.
     */
    private MapView mMapView;
    private EventOverlay mEventOverlay;
    private MyLocationOverlay mMyLocationOverlay;

    private MenuItem mMyLocationItem;
    /**
     * Both stay null until onSelectedDateChanged sets them, and eventResults filters by date only
     * when both are non-null.
     */
    private DateTime mStartDate;
    private DateTime mEndDate;

    /**
     * Backs the list handed to the event overlay, so it stays open while the overlay uses it and
     * is closed before each reload and in onDestroy.
     */
    private Results<Event> mEventResults;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reuse the MapView already created for this activity, if any.
        final MapView storedMapView = sMapViews.get(activity);
        if (storedMapView != null) {
            mMapView = storedMapView;
        } else {
            mMapView = new MapView(activity, "YOUR_MAPS_API_KEY");
            // Clickable so the map takes touches for panning.
            mMapView.setClickable(true);

            // Only show the built-in zoom controls when multitouch isn't supported.
            mMapView.setBuiltInZoomControls(!MapUtils.isMultiTouchSupported(activity));

            // Later attaches of a fragment to this same activity find this view here instead of
            // building another.
            sMapViews.put(activity, mMapView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // mMapView is already set here because onAttach runs before onCreate, and both overlays
        // are bound to it.
        mEventOverlay = new EventOverlay(getActivity(), mHttpClient, mDatabase, mPlanner, mMapView);
        mMyLocationOverlay = new MyLocationOverlay(getActivity(), mMapView);
    }

    @Override
    public void onDestroy() {
        if (mEventResults != null) {
            mEventResults.close();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused MapView may still be attached to a previous parent; detach it first.
        final ViewGroup parent = (ViewGroup) mMapView.getParent();
        if (parent != null) {
            parent.removeView(mMapView);
        }
        return mMapView;
    }

    /**
     * Called each time a view is created, and each call adds both overlays to the MapView that
     * onAttach chose. onDestroyView takes them off again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapView.getOverlays().add(mEventOverlay);
        mMapView.getOverlays().add(mMyLocationOverlay);
    }

    @Override
    public void onDestroyView() {
        // Removing only this fragment's overlays leaves a shared MapView ready for the next view
        // that reuses it.
        mMapView.getOverlays().remove(mEventOverlay);
        mMapView.getOverlays().remove(mMyLocationOverlay);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_fragment_options, menu);
        MenuItem showAllItem = menu.findItem(R.id.show_all_item);
        showAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mEventOverlay.zoomAndPanToShowAllEvents(true);
                return true;
            }
        });

        // Kept so onResume can set its visibility; it stays null until the menu is created, which
        // is why onResume checks for null.
        mMyLocationItem = menu.findItem(R.id.my_location_item);
        mMyLocationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                panToMyLocation();
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads first so the overlay holds the current events before it starts listening and
        // zooms; this first zoom passes false, while the zooms after later reloads pass true.
        updateEventOverlay();
        mPlanner.addPlannerListener(mEventOverlay);
        mEventOverlay.start();
        mEventOverlay.zoomAndPanToShowAllEvents(false);
    }

    @Override
    public void onStop() {
        // Undoes onStart: detaching the listener stops planner changes reaching a stopped overlay.
        mPlanner.removePlannerListener(mEventOverlay);
        mEventOverlay.stop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMyLocationOverlay.enableMyLocation();
        if (mMyLocationItem != null) {
            // The item shows only when enabling the location overlay actually succeeded.
            mMyLocationItem.setVisible(mMyLocationOverlay.isMyLocationEnabled());
        }
    }

    @Override
    public void onPause() {
        mMyLocationOverlay.disableMyLocation();
        super.onPause();
    }

    @Override
    void onDatabaseUpdated() {
        // A change that arrives while not resumed is not applied here; the next onStart, or a
        // later change while resumed, reloads instead.
        if (isResumed()) {
            updateEventOverlay();
            mEventOverlay.zoomAndPanToShowAllEvents(true);
        }
    }

    @Override
    void onSelectedDateChanged(DateTime startDate, DateTime endDate) {
        // The dates are stored even when not resumed, so whichever reload comes next uses them.
        mStartDate = startDate;
        mEndDate = endDate;
        if (isResumed()) {
            updateEventOverlay();
            mEventOverlay.zoomAndPanToShowAllEvents(true);
        }
    }

    public void showEvent(int eventId) {
        // -1 means no event to show; an id the database doesn't know yields null, and nothing is
        // shown.
        if (eventId != -1) {
            final Event event = mDatabase.getEvent(eventId);
            if (event != null) {
                mEventOverlay.showPopupView(event);
            }
        }
    }

    private void panToMyLocation() {
        // Null until the location overlay has a fix, in which case the map doesn't move.
        GeoPoint location = mMyLocationOverlay.getMyLocation();
        if (location != null) {
            MapController controller = mMapView.getController();
            controller.animateTo(location);
        }
    }

    private void updateEventOverlay() {
        if (mEventResults != null) {
            mEventResults.close();
        }
        mEventResults = eventResults();
        mEventOverlay.setEvents(mEventResults.asList());

        // With no events to show, pan to the user's location once a fix is available.
        if (mEventOverlay.isEmpty()) {
            mMyLocationOverlay.runOnFirstFix(new Runnable() {
                @Override
                public void run() {
                    panToMyLocation();
                }
            });
        }
    }

    private Results<Event> eventResults() {
        if ((mStartDate != null) && (mEndDate != null)) {
            return mDatabase.getEvents(mStartDate, mEndDate);
        } else {
            return mDatabase.getAllEvents();
        }
    }
}
