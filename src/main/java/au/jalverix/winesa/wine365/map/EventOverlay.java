/*
 * Draws a marker on a Google map for each event that has usable coordinates, and shows one popup
 * anchored to a tapped marker with a thumbnail, title, address and planner star. setEvents filters
 * the list into mEvents, then rebuild hides any popup, clears focus and calls populate, which
 * makes ItemizedOverlay read size() and createItem(i) from mEvents, so item indices and list
 * positions match. A marker tap goes through onTap to showPopupView, which replaces any open
 * popup, and a quick tap on the map hides it. Planner callbacks and start() refresh the open
 * popup's star, and stop() halts thumbnail loading.
 */
package au.jalverix.winesa.wine365.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.EventDetailActivity;
import au.jalverix.winesa.wine365.Planner;
import au.jalverix.winesa.wine365.R;
import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.MapUtils;
import au.jalverix.winesa.wine365.util.ThumbnailLoader;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lorlano.httpclient.client.HttpClient;
import com.lorlano.list.ImageLoader;

import java.util.Collections;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayListWithExpectedSize;

public class EventOverlay extends ItemizedOverlay<EventOverlay.EventOverlayItem> implements Planner.PlannerListener {

    /**
     * A touch released within 100 ms of going down counts as a quick tap, and only that hides the
     * popup; a drag or press lasting longer leaves it open.
     */
    private static final long TOUCH_EVENT_DOWN_DURATION_THRESHOLD = 100; // milliseconds
    /**
     * Smallest span, in degrees, passed on for zooming, so a single event or events sharing one
     * coordinate still give a non-zero box.
     */
    private static final double MIN_LAT_SPAN = .005;
    private static final double MIN_LON_SPAN = .005;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final MapView mMapView;
    private final ImageLoader mThumbnailLoader;
    private final Database mDatabase;
    private final Planner mPlanner;

    /**
     * The one popup currently added to mMapView, or null when none is shown; showPopupView removes
     * the old one before adding a new one, so at most one is alive.
     */
    private View mPopupView;
    /**
     * Starts as an empty list so size() is 0 before setEvents; afterwards it is the filtered copy,
     * whose order defines the indices ItemizedOverlay passes to createItem and onTap.
     */
    private List<Event> mEvents = Collections.emptyList();

    //--------------------------------------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public EventOverlay(Context context, HttpClient httpClient, Database database, Planner planner, MapView mapView) {
        // boundCenterBottom sets the marker bounds so its bottom-centre touches the event's point;
        // the context is null-checked inside the super call because that call must come before the
        // assignments below.
        super(boundCenterBottom(checkNotNull(context).getResources().getDrawable(R.drawable.ic_action_map)));
        mContext = checkNotNull(context);
        mLayoutInflater = LayoutInflater.from(mContext);
        mDatabase = checkNotNull(database);
        mPlanner = checkNotNull(planner);
        mMapView = mapView;
        mThumbnailLoader = new ThumbnailLoader(checkNotNull(httpClient));
        // Returning false leaves the touch for MapView to handle, so panning and marker taps still
        // work; a quick tap on a marker first hides the old popup here, then onTap shows the new
        // one.
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && (event.getEventTime() - event.getDownTime()) < TOUCH_EVENT_DOWN_DURATION_THRESHOLD) {
                    hidePopupView();
                }
                return false;
            }
        });
    }

    /**
     * Both planner callbacks refresh the open popup, which re-reads mPlanner.containsEvent to
     * choose the star icon.
     */
    @Override
    public void onSessionAdded(Planner.Key key) {
        updatePopupView();
    }

    @Override
    public void onSessionRemoved(Planner.Key key) {
        updatePopupView();
    }

    /**
     * The list is filtered into a new copy, rebuild hides the popup and re-populates the items,
     * and invalidate asks the map to redraw with the new markers.
     */
    public void setEvents(List<Event> events) {
        mEvents = filterEventsWithNoLatLon(checkNotNull(events));
        rebuild();
        mMapView.invalidate();
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    public boolean isEmpty() {
        return mEvents.isEmpty();
    }

    /**
     * Refreshes the open popup so its star reflects the planner's current state; does nothing when
     * no popup is open.
     */
    public void start() {
        updatePopupView();
    }

    /**
     * Stops the thumbnail loader only; an open popup stays on the map.
     */
    public void stop() {
        mThumbnailLoader.stop();
    }

    /**
     * Replaces any open popup with one for this event, fades it in with map_popup_in and animates
     * the map so the event's point is centred.
     */
    public void showPopupView(Event event) {
        hidePopupView();
        mPopupView = createPopupView(event);
        mMapView.addView(mPopupView);
        mPopupView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.map_popup_in));
        mMapView.getController().animateTo(eventGeoPoint(event));
    }

    public void hidePopupView() {
        if (mPopupView != null) {
            removePopupView(mPopupView);
            mPopupView = null;
        }
    }

    /**
     * Centres on the middle of the box around all events and zooms to fit it; does nothing when
     * the list is empty. Example: latitudes -34.90 and -34.92 at one longitude 138.60 give latSpan
     * 0.02 and lonSpan 0, so the centre is (-34.91, 138.60) and lonSpan is raised to 0.005.
     */
    public void zoomAndPanToShowAllEvents(boolean animated) {
        if (!mEvents.isEmpty()) {
            int n = mEvents.size();
            if (n > 0) {
                // Find the bounding box.
                double maxLat = Double.NEGATIVE_INFINITY;
                double maxLon = Double.NEGATIVE_INFINITY;
                double minLat = Double.POSITIVE_INFINITY;
                double minLon = Double.POSITIVE_INFINITY;
                for (Event event : mEvents) {
                    double lat = event.getLatitude();
                    double lon = event.getLongitude();
                    maxLat = Math.max(maxLat, lat);
                    maxLon = Math.max(maxLon, lon);
                    minLat = Math.min(minLat, lat);
                    minLon = Math.min(minLon, lon);
                }

                // Set the center of the map to the center of the bounding box.
                double latSpan = maxLat - minLat;
                double lonSpan = maxLon - minLon;
                // The centre is taken before the spans are clamped, so a minimum span widens the
                // view around the same point instead of shifting it.
                double centerLat = minLat + latSpan / 2;
                double centerLon = minLon + lonSpan / 2;
                // zoomToSpan takes spans in millionths of a degree, so after this clamp both spans
                // go through MapUtils.to1E6.
                latSpan = Math.max(latSpan, MIN_LAT_SPAN);
                lonSpan = Math.max(lonSpan, MIN_LON_SPAN);
                if (animated) {
                    mMapView.getController().animateTo(MapUtils.newGeoPoint(centerLat, centerLon));
                } else {
                    mMapView.getController().setCenter(MapUtils.newGeoPoint(centerLat, centerLon));
                }

                // Zoom to show the bounding box.
                mMapView.getController().zoomToSpan(MapUtils.to1E6(latSpan), MapUtils.to1E6(lonSpan));
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    // ItemizedOverlay overrides
    //--------------------------------------------------------------------------------------------------------------

    @Override
    protected EventOverlayItem createItem(int i) {
        // Called by populate for each index below size(); it wraps the event at the same index, so
        // item i and mEvents.get(i) match.
        return new EventOverlayItem(mEvents.get(i));
    }

    @Override
    public int size() {
        return mEvents.size();
    }

    @Override
    protected boolean onTap(int i) {
        // i is an item index, equal to the event's position in mEvents; returning true marks the
        // tap as handled.
        Event event = mEvents.get(i);
        showPopupView(event);
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------------------------------------------

    protected void onEventPopupClicked(Event event) {
        // Protected, unlike the other helpers here, so a subclass can change what a popup click
        // opens; by default it starts the event detail screen.
        mContext.startActivity(EventDetailActivity.getEventDetailIntent(mContext, event));
    }

    private void rebuild() {
        // The popup's event may be absent from the new list, so the popup goes first; focus is
        // cleared because the old focused index could exceed the new size, and populate then makes
        // ItemizedOverlay re-read size() and createItem.
        hidePopupView();
        setLastFocusedIndex(-1);
        populate();
    }

    private View createPopupView(final Event event) {
        // Inflating against mMapView without attaching yields MapView.LayoutParams, which
        // updatePopupView casts and fills; showPopupView adds the view to the map afterwards.
        View view = mLayoutInflater.inflate(R.layout.map_popup, mMapView, false);
        // The event rides on the tag, so later refreshes from planner callbacks can recover it
        // from the view alone.
        view.setTag(event);
        updatePopupView(view);
        return view;
    }

    private void updatePopupView() {
        if (mPopupView != null) {
            updatePopupView(mPopupView);
        }
    }

    private void updatePopupView(final View popupView) {

        // Get the event.
        final Event event = (Event) popupView.getTag();

        // Update the layout params with the latest event point.
        MapView.LayoutParams lp = (MapView.LayoutParams) popupView.getLayoutParams();
        // MODE_MAP anchors the popup to a geographic point so it moves with the map; bottom-centre
        // alignment puts the popup just above the marker's point.
        lp.mode = MapView.LayoutParams.MODE_MAP;
        lp.alignment = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.point = eventGeoPoint(event);

        // Update the thumbnail.
        ImageView thumbnailView = (ImageView) popupView.findViewById(R.id.thumbnail);
        Event.Image thumbnailImage = event.getThumbnail();
        if (thumbnailImage != null) {
            // Cropped images fill the view and are trimmed; others are scaled to fit whole.
            thumbnailView.setScaleType(thumbnailImage.isCropped() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            mThumbnailLoader.load(thumbnailImage.getUri(), thumbnailView);
        } else {
            thumbnailView.setVisibility(View.GONE);
        }

        // Update the title.
        TextView titleView = (TextView) popupView.findViewById(R.id.title);
        titleView.setText(event.getTitle());

        // Update the address.
        TextView addressView = (TextView) popupView.findViewById(R.id.address);
        addressView.setText(event.getAddress());

        // Update the planner button.
        ImageButton plannerButton = (ImageButton) popupView.findViewById(R.id.planner_button);
        // The star is drawn from mPlanner.containsEvent at this moment; onSessionAdded and
        // onSessionRemoved run this method again so it follows later changes.
        updatePlannerButton(event, plannerButton);

        // Listeners are set on every refresh, each replacing the previous one, and capture the
        // event read from the tag.
        plannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlanner.pickSessions(mContext, mDatabase, event);
            }
        });

        // Update the click listener.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEventPopupClicked(event);
            }
        });
    }

    private void removePopupView(View popupView) {
        mMapView.removeView(popupView);

        // Recycle the thumbnail.
        ImageView thumbnailView = (ImageView) popupView.findViewById(R.id.thumbnail);
        mThumbnailLoader.reset(thumbnailView);
    }

    private void updatePlannerButton(Event event, ImageButton plannerButton) {
        plannerButton.setImageResource(mPlanner.containsEvent(event) ? R.drawable.ic_action_star_on : R.drawable.ic_action_star_off);
    }

    private static GeoPoint eventGeoPoint(Event event) {
        return MapUtils.newGeoPoint(event.getLatitude(), event.getLongitude());
    }

    /**
     * Builds a new list, so later changes to the caller's list do not reach the overlay. Null
     * entries and events whose latitude or longitude is exactly 0.0 are dropped; Event holds
     * coordinates as primitive doubles, so a coordinate missing from the feed reads as 0.0.
     */
    private static List<Event> filterEventsWithNoLatLon(List<Event> events) {
        List<Event> filtered = newArrayListWithExpectedSize(events.size());
        for (Event event : events) {
            if (event != null) {
                if (event.getLatitude() != 0.0 && event.getLongitude() != 0.0) {
                    filtered.add(event);
                }
            }
        }
        return filtered;
    }

    //--------------------------------------------------------------------------------------------------------------
    // EventOverlayItem
    //--------------------------------------------------------------------------------------------------------------

    class EventOverlayItem extends OverlayItem {

        /**
         * The event's title becomes the item title and its address the snippet; the item's point
         * is the same one the popup is anchored to.
         */
        private EventOverlayItem(Event event) {
            super(eventGeoPoint(event), checkNotNull(event).getTitle(), checkNotNull(event).getAddress());
        }
    }


}
