/*
 * Shows a horizontally scrolling strip of day cells with month headers, plus a separate today cell
 * and a month label that follows the scroll position. setDateRange rebuilds the strip, putting a
 * month header before every first-of-month day, and the inner scroll view records each header's
 * right edge on layout so a scroll offset can be mapped to a month by binary search. Selection is
 * held in mSelectedDate and mSelectedDayView: taps toggle it and notify the listener, while
 * setSelectedDate changes it without notifying. Saved state carries the four dates, and restoring
 * rebuilds the today cell and the strip from them.
 */
package au.jalverix.winesa.wine365.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.jalverix.winesa.wine365.R;

import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class HorizontalCalendarView extends FrameLayout {

    private static final String TAG = HorizontalCalendarView.class.getSimpleName();

    /**
     * Day cells keyed by date; lookups only hit for a DateTime equal to one produced from
     * mStartDate by plusDays, so the time of day and zone must match too.
     */
    private Map<DateTime, View> mDayViews = Maps.newHashMap();
    private Map<DateTime, View> mMonthViews = Maps.newHashMap();
    /**
     * Month starts in the order their headers were added, indexed the same way as
     * mMonthViewXPositions.
     */
    private List<DateTime> mMonths = Lists.newArrayList();
    private ViewGroup mViewGroup;
    private DateTime mTodayDate;
    private DateTime mStartDate;
    private DateTime mEndDate;
    private View mTodayDayView;
    private DateTime mSelectedDate;
    private View mSelectedDayView;
    private DateTime mMonth;
    private TextView mMonthView;
    /**
     * Right edge of each month header in strip coordinates, ascending because headers sit left to
     * right in the LinearLayout; refreshed on each layout of the scroll view.
     */
    private int[] mMonthViewXPositions;
    private OnDateSelectedListener mOnDateSelectedListener;
    /**
     * Set while the listener runs so a callback that changes the selection does not fire a nested
     * event.
     */
    private boolean mDispatchingDateEvent;

    public HorizontalCalendarView(Context context) {
        this(context, null);
    }

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.horizontal_calendar, this);

        HorizontalScrollView scrollView = new HorizontalScrollView(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                // Reallocate only when the month count changed since the last layout; otherwise
                // the array is overwritten in place.
                if (mMonthViewXPositions == null || mMonthViewXPositions.length != mMonths.size()) {
                    mMonthViewXPositions = new int[mMonths.size()];
                }

                if (mMonthViewXPositions != null) {
                    for (int i=0; i<mMonths.size(); i++) {
                        DateTime month = mMonths.get(i);
                        View monthView = mMonthViews.get(month);
                        // Every month in mMonths has a header in mMonthViews, because both are
                        // filled together during the rebuild.
                        mMonthViewXPositions[i] = monthView.getLeft() + monthView.getWidth();
                    }
                }
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Runs on every scroll step; setMonth skips the label update while the month stays
                // the same.
                setMonth(findMonthAtPosition(l));
            }

            private DateTime findMonthAtPosition(int x) {
                DateTime time = null;
                if (mMonthViewXPositions != null && !mMonths.isEmpty()) {
                    // binarySearch returns -(insertion point)-1 on a miss, so with edges [0, 400,
                    // 900] and x = 500 it returns -3, which gives index 1, the month whose header
                    // ends at 400.
                    int result = Arrays.binarySearch(mMonthViewXPositions, x);
                    if (result < 0) {
                        // Not an exact hit: take the month whose end lies just before x, clamped to the list
                        result = Math.min(Math.max(-result - 2, 0), mMonths.size() - 1);
                    }
                    time = mMonths.get(result);
                }
                return time;
            }
        };
        scrollView.setHorizontalScrollBarEnabled(false);
        ViewGroup scrollViewGroup = (ViewGroup) findViewById(R.id.scroll_group);
        scrollViewGroup.addView(scrollView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mViewGroup = new LinearLayout(context);
        // The LinearLayout holding headers and cells is the scroll view's only child and grows to
        // the full strip width.
        scrollView.addView(mViewGroup,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // The today cell sits outside the scrolling strip and is bound from mTodayDate rather than
        // from the range.
        mTodayDayView = findViewById(R.id.today);
        mTodayDayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItemSelectedAndDate(mTodayDayView, mTodayDate);
            }
        });

        mMonthView = (TextView) findViewById(R.id.month);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the four dates are saved; cells and headers are rebuilt from them on restore.
        Parcelable superState = super.onSaveInstanceState();
        HorizontalCalendarSavedState horizontalCalendarSavedState =
                new HorizontalCalendarSavedState(superState);
        horizontalCalendarSavedState.selectedDate = mSelectedDate;
        horizontalCalendarSavedState.todayDate = mTodayDate;
        horizontalCalendarSavedState.startDate = mStartDate;
        horizontalCalendarSavedState.endDate = mEndDate;
        return horizontalCalendarSavedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of another type belongs to the superclass and is passed through untouched.
        if (!(state instanceof HorizontalCalendarSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            HorizontalCalendarSavedState horizontalCalendarSavedState =
                    (HorizontalCalendarSavedState) state;
            super.onRestoreInstanceState(horizontalCalendarSavedState.getSuperState());
            mSelectedDate = horizontalCalendarSavedState.selectedDate;
            mTodayDate = horizontalCalendarSavedState.todayDate;
            mStartDate = horizontalCalendarSavedState.startDate;
            mEndDate = horizontalCalendarSavedState.endDate;
            // Rebuilding the strip needs a non-null start and end date, because the rebuild loop
            // calls isBefore on them.
            updateTodayDayView();
            updateDayAndMonthViews();
        }
    }

    public void setSelectedDate(DateTime date) {
        // Selecting the current date again does nothing; the listener is never called from here.
        if (!Objects.equal(date, mSelectedDate)) {
            if (date != null) {
                View itemView = mDayViews.get(date);
                if (itemView != null) {
                    selectItem(itemView);
                    // A date outside the range still becomes mSelectedDate, but no cell is
                    // highlighted or scrolled to.
                    scrollTo(itemView, false);
                }
            } else {
                deselectItem();
            }
            selectDate(date, false);
        }
    }

    public DateTime getSelectedDate() {
        return mSelectedDate;
    }

    public void setTodayDate(DateTime todayDate) {
        DateTime oldTodayDate = mTodayDate;
        mTodayDate = todayDate;
        // The new date is stored even when unchanged, but the today cell is rebound and the strip
        // scrolled only on a change.
        if (!Objects.equal(oldTodayDate, todayDate)) {
            updateTodayDayView();
            updateScrollPosition();
        }
    }

    public DateTime getTodayDate() {
        return mTodayDate;
    }

    public void setDateRange(DateTime startDate, DateTime endDate) {
        DateTime oldStartDate = mStartDate;
        DateTime oldEndDate = mEndDate;
        mStartDate = startDate;
        mEndDate = endDate;
        // A rebuild happens only when either end changed; otherwise the existing cells are kept.
        if (!Objects.equal(oldStartDate, startDate) ||
                !Objects.equal(oldEndDate, endDate)) {
            updateDayAndMonthViews();
            updateScrollPosition();
        }
    }

    public DateTime getStartDate() {
        return mStartDate;
    }

    public DateTime getEndDate() {
        return mEndDate;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mOnDateSelectedListener = listener;
    }

    public OnDateSelectedListener getOnDateSelectedListener() {
        return mOnDateSelectedListener;
    }

    private void setMonth(DateTime month) {
        // Compares references; findMonthAtPosition returns elements of mMonths, so the same
        // instance repeats while the scroll stays in one month. A null month (no months built)
        // leaves the label as it was.
        if (mMonth != month && month != null) {
            mMonth = month;
            mMonthView.setText(monthLabel(mMonth));
        }
    }

    private void updateTodayDayView() {
        bindDayView(mTodayDate, mTodayDayView);
    }

    private void updateDayAndMonthViews() {
        Stopwatch stopwatch = new Stopwatch().start();
        // Clears the views, both maps and the month list together so they stay in step for
        // onLayout and findMonthAtPosition.
        mViewGroup.removeAllViews();
        mDayViews.clear();
        mMonthViews.clear();
        mMonths.clear();

        boolean first = true;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The end date is exclusive: a range from 30 Jan to 3 Feb yields 30, 31, the FEB header, 1
        // and 2.
        for (DateTime date = mStartDate; date.isBefore(mEndDate); date = date.plusDays(1)) {
            if (date.getDayOfMonth() == 1) {
                View monthView = layoutInflater.inflate(R.layout.horizontal_calendar_month,
                        mViewGroup, false);
                bindMonthView(date, monthView);
                mViewGroup.addView(monthView);
                mMonthViews.put(date, monthView);
                mMonths.add(date);
                // The first header gets zero width, so the strip does not open with a header, yet
                // its right edge still enters mMonthViewXPositions.
                if (first) {
                    first = false;
                    monthView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            monthView.getLayoutParams().height));
                }
            }

            final View dayView = layoutInflater.inflate(R.layout.horizontal_calendar_day,
                    mViewGroup, false);
            bindDayView(date, dayView);

            final DateTime finalDate = date;
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItemSelectedAndDate(dayView, finalDate);
                    // After a tap the cell is brought into view with animation.
                    scrollTo(dayView, false);
                }
            });

            mViewGroup.addView(dayView);
            mDayViews.put(date, dayView);

        }
        // The selected date's new cell, if the range has it, takes over from the removed one.
        if (mSelectedDayView != mTodayDayView) {
            mSelectedDayView = mDayViews.get(mSelectedDate);
            if (mSelectedDayView != null) {
                mSelectedDayView.setSelected(true);
            }
        }
        // Stopwatch prints its elapsed time when concatenated.
        Log.d(TAG, "Created day and month views in " + stopwatch);
    }

    private void updateScrollPosition() {
        // An existing selection takes priority over today, and its cell is scrolled to at once.
        if (mSelectedDayView != null) {
            scrollTo(mSelectedDayView, true);
        } else if (mTodayDate != null){
            final View todayDayView = mDayViews.get(mTodayDate);
            if (todayDayView != null) {
                // The today cell's bounds are read when the runnable runs 100 ms later on the main
                // thread, after the freshly added cells have had a chance to be laid out.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollTo(todayDayView, true);
                    }
                }, 100);
            }
        }
    }

    private void bindDayView(DateTime date, View dayView) {
        TextView numberView = (TextView) dayView.findViewById(R.id.number);
        // A null date blanks both the number and the weekday label, which happens for the today
        // cell before a today date is set.
        numberView.setText(date != null ? String.valueOf(date.getDayOfMonth()) : null);

        TextView labelView = (TextView) dayView.findViewById(R.id.label);
        labelView.setText(dayOfWeekLabel(date));
    }

    private void bindMonthView(DateTime month, View monthView) {
        TextView labelView = (TextView) monthView.findViewById(R.id.label);
        labelView.setText(monthLabel(month));
    }

    private void toggleItemSelectedAndDate(View itemView, DateTime date) {
        toggleItemSelected(itemView);
        // If the toggle left the cell unselected, the date becomes null, so the listener gets
        // onNoDateSelected.
        date = !itemView.isSelected() ? null : date;
        selectDate(date, true);
    }

    private void selectDate(DateTime date, boolean dispatch) {
        mSelectedDate = date;
        if (dispatch) {
            dispatchDateEvent();
        }
    }

    private void toggleItemSelected(View itemView) {
        // Only one cell is highlighted at a time: a different previously selected cell is cleared
        // first.
        if (mSelectedDayView != null && mSelectedDayView != itemView && mSelectedDayView.isSelected()) {
            mSelectedDayView.setSelected(false);
        }
        // Tapping the already selected cell deselects it and forgets it as the selected view.
        if (itemView.isSelected()) {
            itemView.setSelected(false);
            mSelectedDayView = null;
        } else {
            itemView.setSelected(true);
            mSelectedDayView = itemView;
        }
    }

    private void selectItem(View itemView) {
        if (mSelectedDayView != null && mSelectedDayView != itemView && mSelectedDayView.isSelected()) {
            mSelectedDayView.setSelected(false);
        }
        // Unlike toggleItemSelected, this never deselects; a cell that is already selected is left
        // as it is.
        if (!itemView.isSelected()) {
            itemView.setSelected(true);
            mSelectedDayView = itemView;
        }
    }

    private void deselectItem() {
        if (mSelectedDayView != null && mSelectedDayView.isSelected()) {
            mSelectedDayView.setSelected(false);
        }
        mSelectedDayView = null;
    }

    private void scrollTo(View v, boolean immediate) {
        // The cell's bounds are relative to mViewGroup, so the enclosing scroll view scrolls to
        // show them; immediate true jumps without animating.
        mViewGroup.requestRectangleOnScreen(new Rect(
                        v.getLeft(), v.getTop(), v.getRight(), v.getBottom()),
                immediate);
    }

    private void dispatchDateEvent() {
        // Ignored while a dispatch is already running or when no listener is set.
        if (!mDispatchingDateEvent && mOnDateSelectedListener != null) {
            try {
                mDispatchingDateEvent = true;
                if (mSelectedDate != null) {
                    mOnDateSelectedListener.onDateSelected(mSelectedDate);
                } else {
                    mOnDateSelectedListener.onNoDateSelected();
                }
            } finally {
                // Cleared in finally so an exception from the listener does not block every later
                // event.
                mDispatchingDateEvent = false;
            }
        }
    }

    private String dayOfWeekLabel(DateTime date) {
        // Uses the default locale for both the short weekday text and the upper-casing.
        return date != null ? date.dayOfWeek().getAsShortText().toUpperCase() : null;
    }

    private String monthLabel(DateTime month) {
        return month.monthOfYear().getAsShortText().toUpperCase();
    }

    /**
     * Receives selection changes made by taps only, with onNoDateSelected when the tapped cell was
     * deselected.
     */
    public static interface OnDateSelectedListener {
        void onDateSelected(DateTime date);
        void onNoDateSelected();
    }

    private static class HorizontalCalendarSavedState extends BaseSavedState {
        /**
         * Builds the state back from a parcel through the constructor that reads the four dates.
         */
        public static final Creator<HorizontalCalendarSavedState> CREATOR
                = new Creator<HorizontalCalendarSavedState>() {
            @Override
            public HorizontalCalendarSavedState createFromParcel(Parcel source) {
                return new HorizontalCalendarSavedState(source);
            }

            @Override
            public HorizontalCalendarSavedState[] newArray(int size) {
                return new HorizontalCalendarSavedState[size];
            }
        };
        private DateTime selectedDate;
        private DateTime todayDate;
        private DateTime startDate;
        private DateTime endDate;

        private HorizontalCalendarSavedState(Parcelable superState) {
            super(superState);
        }

        private HorizontalCalendarSavedState(Parcel source){
            super(source);
            // Read order must match the write order in writeToParcel; each date is carried as a
            // Serializable and may be null.
            selectedDate = (DateTime) source.readSerializable();
            todayDate = (DateTime) source.readSerializable();
            startDate = (DateTime) source.readSerializable();
            endDate = (DateTime) source.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSerializable(selectedDate);
            dest.writeSerializable(todayDate);
            dest.writeSerializable(startDate);
            dest.writeSerializable(endDate);
        }
    }
}
