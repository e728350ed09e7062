/*
 * A scrolling month calendar: a grid with one cell per day, counted from a fixed Sunday start
 * date, under a month-and-year header. Positions and dates convert through mStartDate, where
 * position n is n days after it, so binding, clicks and scrolling to a date all share that
 * mapping. While the user scrolls, the month of the middle visible cell updates the header. When
 * scrolling stops, that month becomes the highlighted month, which the cell adapter reads to
 * colour cells. Cell views come from a pluggable CalendarAdapter, and taps go to an
 * OnDateSelectedListener.
 */
package com.lorlano.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.lorlano.ui.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarView extends FrameLayout {
    private static final DateTimeFormatter CURRENT_MONTH_YEAR_DATE_FORMATTER = DateTimeFormat.forPattern("MMMM yyyy");

    private final DayOfMonthAdapter mDayOfMonthAdapter = new DayOfMonthAdapter();
    private final GridView mGridView;
    private final TextView mCurrentMonthYearView;
    private CalendarAdapter mCalendarAdapter;
    private OnDateSelectedListener mOnDateSelectedListener;
    /**
     * The month under the middle visible cell; it is updated continuously while scrolling and
     * shown in the header.
     */
    private DateTime mCurrentScrolledMonth;
    /**
     * The first of the highlighted month; it changes only through selection or when a scroll comes
     * to rest.
     */
    private DateTime mCurrentHighlightedMonth;
    private DateTimeZone mDateTimeZone = DateTimeZone.UTC;
    /**
     * Field initializers run in order, so mDateTimeZone is already UTC when this runs.
     */
    private DateTime mStartDate = createStartDate(mDateTimeZone);
    private final LayoutInflater mLayoutInflater;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (context instanceof Activity) {
            mLayoutInflater = ((Activity) context).getLayoutInflater();
        } else {
            mLayoutInflater = LayoutInflater.from(context);
        }
        // The layout is inflated with this view as its root, so the lookups below find its
        // children.
        mLayoutInflater.inflate(R.layout.nf_calendar, this);

        mGridView = (GridView) findViewById(R.id.days_of_month_grid);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once motion stops, the scrolled month becomes the highlighted month, and the
                // cells are rebound so their backgrounds follow it.
                if (scrollState == SCROLL_STATE_IDLE && mCurrentHighlightedMonth != null) {
                    mCurrentHighlightedMonth = mCurrentScrolledMonth;
                    mDayOfMonthAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The middle visible cell decides the month. With the UTC start of 4 January 1970,
                // firstVisibleItem 14 and 42 visible cells give 14 + 21 = 35 days on, which is 8
                // February 1970 and becomes 1 February 1970.
                final DateTime scrolledMonth = mStartDate.plusDays(visibleItemCount / 2 + firstVisibleItem).withDayOfMonth(1);
                // The header is redrawn only when the month changes, not on every scroll callback.
                if (!scrolledMonth.equals(mCurrentScrolledMonth)) {
                    mCurrentScrolledMonth = scrolledMonth;
                    updateCurrentMonthYear();
                }
            }
        });
        mGridView.setAdapter(mDayOfMonthAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dispatchOnDateSelected(positionToDate(position));
            }
        });

        mCurrentMonthYearView = (TextView) findViewById(R.id.month_year);

        // Starts on the current month, taken from the device's default zone rather than
        // mDateTimeZone.
        selectDate(nowMonth());
    }

    public DateTimeZone getDateTimeZone() {
        return mDateTimeZone;
    }

    public void setDateTimeZone(DateTimeZone dateTimeZone) {
        if (dateTimeZone == null) throw new NullPointerException("dateTimeZone");
        mDateTimeZone = dateTimeZone;
        mStartDate = createStartDate(mDateTimeZone);
        // Positions now count from the new start, so the grid is reset and scrolled again to the
        // highlighted month, kept as the same local date, with every cell bound afresh.
        mGridView.setAdapter(mDayOfMonthAdapter);
        selectDate(mCurrentHighlightedMonth.withZoneRetainFields(mDateTimeZone));
    }

    public void setSelectedDate(DateTime date) {
        selectDate(date);
    }

    public DateTime getSelectedDate() {
        throw new UnsupportedOperationException("Not implemented");
    }

    public DateTime getCurrentHighlightedMonth() {
        return mCurrentHighlightedMonth;
    }

    public CalendarAdapter getCalendarAdapter() {
        return mCalendarAdapter;
    }

    public void setCalendarAdapter(CalendarAdapter calendarAdapter) {
        mCalendarAdapter = calendarAdapter;
        mDayOfMonthAdapter.notifyDataSetInvalidated();
    }

    public OnDateSelectedListener getOnDateSelectedListener() {
        return mOnDateSelectedListener;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener) {
        mOnDateSelectedListener = onDateSelectedListener;
    }

    private void selectDate(DateTime date) {
        // A null date leaves the current state untouched.
        if (date == null) return;
        // Only the first of the month is kept, so selecting any day scrolls to and highlights that
        // whole month.
        mCurrentHighlightedMonth = date.withDayOfMonth(1);
        mCurrentScrolledMonth = mCurrentHighlightedMonth;
        final int position = dateToPosition(mCurrentHighlightedMonth);
        // Scrolls the grid to the cell for the first of the month.
        mGridView.setSelection(position);
        // Rebinds the visible cells so their backgrounds use the new highlighted month.
        mDayOfMonthAdapter.notifyDataSetChanged();

        updateCurrentMonthYear();
    }

    private void updateCurrentMonthYear() {
        if (mCurrentMonthYearView != null) {
            // Formats with the full month name and a four-digit year in the default locale, for
            // example February 1970.
            mCurrentMonthYearView.setText(mCurrentScrolledMonth.toString(CURRENT_MONTH_YEAR_DATE_FORMATTER));
        }
    }

    private void dispatchOnDateSelected(DateTime date) {
        if (mOnDateSelectedListener != null) {
            mOnDateSelectedListener.onDateSelected(date);
        }
    }

    private int dateToPosition(DateTime date) {
        // Counts whole days from the start date: midnight UTC on 1 February 1970 is 28 cells after
        // 4 January 1970, and dates before the start give a negative number.
        return Days.daysBetween(mStartDate, date).getDays();
    }

    private DateTime positionToDate(int position) {
        return mStartDate.plusDays(position);
    }

    private static DateTime nowMonth() {
        // Every field below the day is cleared, in the system default zone.
        return DateTime.now().withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    private static DateTime createStartDate(DateTimeZone dateTimeZone) {
        // The first Sunday on or after the first of January of the zone's local year, at
        // midnight, so each grid row runs Sunday to Saturday. In UTC this is 4 January 1970.
        // Seconds and millis are not cleared.
        return new DateTime(0L).withZone(dateTimeZone).withMonthOfYear(DateTimeConstants.JANUARY).withDayOfMonth(1).withDayOfWeek(DateTimeConstants.SUNDAY).withHourOfDay(0).withMinuteOfHour(0);
    }

    private class DayOfMonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The grid is effectively endless going forward from the start date; since positions
            // are never negative, dates before the start have no cell.
            return Integer.MAX_VALUE;
        }

        @Override
        public DateTime getItem(int position) {
            return mStartDate.plusDays(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DateTime date = getItem(position);

            // Delegates without a null check, so a CalendarAdapter must be set before the grid
            // lays out any cells.
            return mCalendarAdapter.getView(date, convertView, parent);
        }
    }

    /**
     * Builds the view for one date cell; convertView is either null or a cell that this adapter
     * made earlier.
     */
    public interface CalendarAdapter {
        View getView(DateTime date, View convertView, ViewGroup parent);
    }

    public interface OnDateSelectedListener {
        void onDateSelected(DateTime date);
    }
}
