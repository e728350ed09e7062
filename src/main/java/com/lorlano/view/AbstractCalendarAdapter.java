/*
 * Base CalendarView adapter that builds and binds one grid cell per date from a shared item
 * layout. getView inflates or reuses a cell, and bindView fills in its background, day number and
 * indicator through hooks that can be overridden. Subclasses override getIndicatorDrawable,
 * getBackgroundDrawable and isIndicatorVisible to mark dates. The background choice reads the
 * CalendarView's highlighted month, so a cell's look follows whichever month that view currently
 * highlights.
 */
package com.lorlano.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlano.ui.R;

import org.joda.time.DateTime;

public abstract class AbstractCalendarAdapter implements CalendarView.CalendarAdapter {
    private final Context         mContext;
    private final LayoutInflater  mLayoutInflater;
    private final CalendarView    mCalendarView;

    public AbstractCalendarAdapter(Context context, CalendarView calendarView) {
        // Both arguments are checked at construction, so a missing one fails here rather than on
        // the first bind.
        if (context == null) throw new NullPointerException("context");
        if (calendarView == null) throw new NullPointerException("calendarView");

        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mCalendarView = calendarView;
    }

    @Override
    public View getView(DateTime date, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.nf_calendar_item, parent, false);
            holder = new ViewHolder(convertView);
            // The holder is kept in the tag so recycled views skip findViewById. Any convertView
            // passed in must have come from this method.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(date, holder);
        return convertView;
    }

    /**
     * Used only when isIndicatorVisible returns true for the date; by default it is a plain black
     * fill.
     */
    protected Drawable getIndicatorDrawable(DateTime date) {
        return new ColorDrawable(Color.BLACK);
    }

    protected Drawable getBackgroundDrawable(DateTime date) {
        Resources resources = mContext.getResources();
        // Today takes priority over month membership: a cell for today that lies outside the
        // highlighted month still gets the today background.
        return isDateToday(date) ? resources.getDrawable(R.drawable.nf_calendar_item_background_today) :
                isDateInCalendarCurrentMonth(date) ? resources.getDrawable(R.drawable.nf_calendar_item_background_active_month) :
                        resources.getDrawable(R.drawable.nf_calendar_item_background_inactive_month);
    }

    protected boolean isIndicatorVisible(DateTime date) {
        return false;
    }

    public boolean isDateToday(DateTime date) {
        // Matches on year and day of year only, ignoring time, so any hour on today's date counts.
        DateTime now = DateTime.now();
        return date.getDayOfYear() == now.getDayOfYear() && date.getYear() == now.getYear();
    }

    public boolean isDateInCalendarCurrentMonth(DateTime date) {
        // Returns false until a month is highlighted; after that only the month-of-year numbers
        // are compared.
        return mCalendarView.getCurrentHighlightedMonth() != null &&
                mCalendarView.getCurrentHighlightedMonth().getMonthOfYear() == date.getMonthOfYear();
    }

    private void bindView(DateTime cellDate, ViewHolder holder) {
        // The hour is zeroed before any hook sees the date; minutes, seconds and millis pass
        // through from the cell date unchanged.
        DateTime date = cellDate.withHourOfDay(0);
        holder.view.setBackgroundDrawable(getBackgroundDrawable(date));
        holder.dayOfMonthView.setText(String.valueOf(date.getDayOfMonth()));

        if (isIndicatorVisible(date)) {
            holder.indicatorView.setImageDrawable(getIndicatorDrawable(date));
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space in the cell's layout.
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caches a cell's child views; it is built once for each inflated cell.
     */
    private class ViewHolder {
        private final View                   view;
        private final TextView               dayOfMonthView;
        private final ImageView              indicatorView;

        private ViewHolder(View v) {
            view = v;
            dayOfMonthView = (TextView) v.findViewById(R.id.day_of_month);
            indicatorView = (ImageView) v.findViewById(R.id.indicator);
        }
    }

}
