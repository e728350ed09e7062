/*
 * Shows a short toast telling the user an event was added to or removed from the planner.
 */
package au.jalverix.winesa.wine365.util;

import android.content.Context;
import android.widget.Toast;

import au.jalverix.winesa.wine365.R;
import au.jalverix.winesa.wine365.model.Event;

import com.google.common.base.Strings;

public class Notifications {

    private Notifications() {
    }

    public static enum PlannerNotification {
        ADDED(R.string.notification_added_planner), REMOVED(R.string.notification_removed_planner);

        private final int mMessageResId;

        private PlannerNotification(int messageResId) {
            mMessageResId = messageResId;
        }

        /**
         * The message resource is a format string whose single argument is the event title.
         */
        private String getMessage(Context context, String title) {
            return context.getString(mMessageResId, title);
        }
    }

    public static void showPlannerNotification(Context context, PlannerNotification notification, Event event) {
        final String message;
        // A null or empty title falls back to a generic event name; the event itself must be
        // non-null, since its title is read directly.
        if (!Strings.isNullOrEmpty(event.getTitle())) {
            message = notification.getMessage(context, event.getTitle());
        } else {
            message = notification.getMessage(context, context.getString(R.string.notification_default_event_name));
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
