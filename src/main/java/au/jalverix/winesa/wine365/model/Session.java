/*
 * One planned time slot for an event, stored by ORMLite in the session table; event, start and end
 * together form a unique combination, so the same slot for the same event is stored at most once.
 * The event column holds the event's id, and foreignAutoRefresh loads the full event when a
 * session is read.
 */
package au.jalverix.winesa.wine365.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

@SuppressWarnings("JavaDoc")
@DatabaseTable(tableName = Session.TABLE)
public class Session {

    public static final String TABLE = "session";
    public static final String EVENT_ID = "event_id";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";

    @DatabaseField(columnName = EVENT_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private Event mEvent;

    @DatabaseField(columnName = START_DATE, uniqueCombo = true)
    private DateTime mStartDate;

    @DatabaseField(columnName = END_DATE, uniqueCombo = true)
    private DateTime mEndDate;

    public Session() {
        // Explicit no-arg constructor required by ORMLite.
    }

    /**
     * No argument is checked, so a null event or date is stored as given.
     */
    public Session(Event event, DateTime startDate, DateTime endDate) {
        mEvent = event;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    public Event getEvent() {
        return mEvent;
    }

    public DateTime getStartDate() {
        return mStartDate;
    }

    public DateTime getEndDate() {
        return mEndDate;
    }

}
