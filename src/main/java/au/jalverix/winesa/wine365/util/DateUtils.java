package au.jalverix.winesa.wine365.util;

import au.jalverix.winesa.wine365.Wine365Application;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Session;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Utility methods for formatting dates in a consistent manner.
 */
public class DateUtils {

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("h:mm a");

    private DateUtils() {
    }

    /**
     * Returns the date range for the specified event.
     *
     * @param event event
     */
    public static String formatDate(Event event) {
        return (event == null) ? null : formatDate(event.getStartDate(), event.getEndDate());
    }

    /**
     * Returns the date range for the specified session.
     *
     * @param session session
     */
    public static String formatDate(Session session) {
        return (session == null) ? null : formatDate(session.getStartDate(), session.getEndDate());
    }

    /**
     * Returns a consistently formatted start to end date
     */
    public static String formatDate(DateTime startDate, DateTime endDate) {
        startDate = (startDate == null) ? null : startDate.withZone(Wine365Application.DATE_TIME_ZONE);
        endDate = (endDate == null) ? null : endDate.withZone(Wine365Application.DATE_TIME_ZONE);
        if (startDate == null) {
            return null;
        } else if ((endDate != null) && (startDate.getYear() == endDate.getYear()) && (startDate.getDayOfYear() == endDate.getDayOfYear())) {
            return startDate.toString("d MMM yyyy");
        } else {
            final DateTimeFormatter startDateFormatter = getStartDateFormatter(startDate, endDate);
            final DateTimeFormatter endDateFormatter = getEndDateFormatter(startDate, endDate);

            // With no end date, the start date is shown with its year.
            if (endDate != null) {
                return startDate.toString(startDateFormatter.withZone(Wine365Application.DATE_TIME_ZONE)) + " to " + endDate.toString(endDateFormatter.withZone(Wine365Application.DATE_TIME_ZONE));
            } else {
                return startDate.toString(startDateFormatter.withZone(Wine365Application.DATE_TIME_ZONE));
            }
        }
    }

    /**
     * Returns the time range for the specified session.
     *
     * @param session session
     */
    public static String formatTime(Session session) {
        return (session == null) ? null : formatTime(session.getStartDate(), session.getEndDate());
    }

    /**
     * Returns a formatted start time - end time string
     *
     * @param startDate session start time
     * @param endDate   session end time
     * @return formatted start - end time
     */
    public static String formatTime(DateTime startDate, DateTime endDate) {
        if (startDate == null) {
            return null;
        } else if (endDate != null) {
            return startDate.toString(TIME_FORMATTER.withZone(Wine365Application.DATE_TIME_ZONE)) + " to " + endDate.toString(TIME_FORMATTER.withZone(Wine365Application.DATE_TIME_ZONE));
        } else {
            return startDate.toString(TIME_FORMATTER.withZone(Wine365Application.DATE_TIME_ZONE));
        }
    }

    /**
     * Generate a DateTimeFormatter based on what date metadata is available.
     *
     * @param startDate note: required
     */
    private static DateTimeFormatter getStartDateFormatter(DateTime startDate, DateTime endDate) {
        final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

        // Example: 3 Mar 2012 to 5 Mar 2012 gives "3 Mar to 5 Mar 2012"; the start date repeats
        // the year only when the years differ.
        if ((endDate == null) || (startDate.getDayOfYear() != endDate.getDayOfYear()) || (startDate.getYear() != endDate.getYear())) {
            // show month + day
            builder.appendPattern("d MMM");
        }

        if ((endDate == null) || (startDate.getYear() != (endDate.getYear()))) {
            // show year
            builder.appendPattern(" yyyy");
        }

        // Both checks are made against the end date, so a null end date always gives "d MMM yyyy".
        return builder.toFormatter();
    }

    private static DateTimeFormatter getEndDateFormatter(DateTime startDate, DateTime endDate) {
        return DateTimeFormat.forPattern("d MMM yyyy");
    }

}
