/*
 * Sends named analytics events through FlurryAgent, one public method per user action. Methods
 * about an event, session or category first turn it into a string-keyed parameter map with a
 * private builder, and the rest log the bare event name. A null model yields an empty map, so the
 * action is still logged without parameters. The class holds no state except a shared ISO 8601
 * formatter for session and selected dates.
 */
package au.jalverix.winesa.wine365.util;

import au.jalverix.winesa.wine365.model.Category;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Session;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class FlurryEvents {

    /**
     * Joda's full ISO form with milliseconds and offset, yyyy-MM-dd'T'HH:mm:ss.SSSZZ.
     */
    private static final DateTimeFormatter ISO8601_DATE_TIME_FORMATTER = ISODateTimeFormat.dateTime();

    private FlurryEvents() {
    }

    /**
     * Both overloads pass straight through to FlurryAgent, so every call to it goes through here.
     */
    private static void logEvent(String eventId) {
        FlurryAgent.logEvent(eventId);
    }

    private static void logEvent(String eventId, Map<String, String> params) {
        FlurryAgent.logEvent(eventId, params);
    }

    private static Map<String, String> eventParamMap(Event event) {
        final Map<String, String> params;
        if (event == null) {
            params = Collections.emptyMap();
        } else {
            // Keys are added only when their value is non-null, since ImmutableMap rejects null
            // values; an id of 42 is sent as the string "42".
            final ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();
            b.put("eventId", String.valueOf(event.getId()));
            if (event.getName() != null) {
                b.put("eventName", event.getName());
            }
            params = b.build();
        }
        return params;
    }

    private static Map<String, String> sessionParamMap(Session session) {
        final Map<String, String> params;
        if (session == null) {
            params = Collections.emptyMap();
        } else {
            // The event's id is read straight from session.getEvent(), so a session passed here
            // must carry a non-null event.
            final Event event = session.getEvent();
            final ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();
            b.put("eventId", String.valueOf(event.getId()));
            if (event.getName() != null) {
                b.put("eventName", event.getName());
            }
            // Start and end dates are each optional and are sent in ISO 8601 form only when
            // present.
            if (session.getStartDate() != null) {
                b.put("sessionStartDate", formatDateTime(session.getStartDate()));
            }
            if (session.getEndDate() != null) {
                b.put("sessionEndDate", formatDateTime(session.getEndDate()));
            }
            params = b.build();
        }
        return params;
    }

    /**
     * Same shape as the event map, keyed by categoryId and, when set, categoryName.
     */
    private static Map<String, String> categoryParamMap(Category category) {
        final Map<String, String> params;
        if (category == null) {
            params = Collections.emptyMap();
        } else {
            final ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();
            b.put("categoryId", String.valueOf(category.getId()));
            if (category.getName() != null) {
                b.put("categoryName", category.getName());
            }
            params = b.build();
        }
        return params;
    }

    public static void eventViewed(Event event) {
        logEvent("eventViewed", eventParamMap(event));
    }

    public static void eventAddedToPlanner(Event event) {
        logEvent("eventAddedToPlanner", eventParamMap(event));
    }

    public static void eventRemovedFromPlanner(Event event) {
        logEvent("eventRemovedFromPlanner", eventParamMap(event));
    }

    public static void sessionAddedToPlanner(Session session) {
        logEvent("sessionAddedToPlanner", sessionParamMap(session));
    }

    public static void sessionRemovedFromPlanner(Session session) {
        logEvent("sessionRemovedFromPlanner", sessionParamMap(session));
    }

    public static void actionBarCalendarButtonClicked() {
        logEvent("actionBarCalendarButtonClicked");
    }

    public static void actionBarUpdateButtonClicked() {
        logEvent("actionBarUpdateButtonClicked");
    }

    public static void actionBarSearchButtonClicked() {
        logEvent("actionBarSearchButtonClicked");
    }

    public static void eventsTabClicked() {
        logEvent("eventsTabClicked");
    }

    public static void mapTabClicked() {
        logEvent("mapTabClicked");
    }

    public static void plannerTabClicked() {
        logEvent("plannerTabClicked");
    }

    public static void eventCategoryClicked(Category category) {
        logEvent("eventCategoryClicked", categoryParamMap(category));
    }

    public static void sharedEvent(Event event, String targetPackageName) {
        // Merges the event's parameters with the share target; the keys never overlap, so
        // ImmutableMap's duplicate-key check on build does not trip. A null event leaves only
        // targetPackageName, if given.
        final ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();
        b.putAll(eventParamMap(event));
        if (targetPackageName != null) {
            b.put("targetPackageName", targetPackageName);
        }
        logEvent("sharedEvent", b.build());
    }

    public static void dateSelected(DateTime date) {
        // ImmutableMap.of rejects a null value, so a missing date is sent as "none".
        logEvent("dateSelected", ImmutableMap.of("date", (date != null) ? formatDateTime(date) : "none"));
    }

    /**
     * Callers check for null first; this method expects a non-null date.
     */
    private static String formatDateTime(DateTime dateTime) {
        return dateTime.toString(ISO8601_DATE_TIME_FORMATTER);
    }

}
