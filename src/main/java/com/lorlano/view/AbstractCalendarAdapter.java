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

/**
 * Base for calendar cells. It inflates nf_calendar_item, then binds the background, day number and
 * optional indicator. Subclasses change the look through the protected hooks.
 */
public abstract class AbstractCalendarAdapter implements CalendarView.CalendarAdapter {
    private final Context         mContext;
    private final LayoutInflater  mLayoutInflater;
    private final CalendarView    mCalendarView;

    public AbstractCalendarAdapter(Context context, CalendarView calendarView) {
        if (context == null) throw new NullPointerException("context");
        if (calendarView == null) throw new NullPointerException("calendarView");

        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mCalendarView = calendarView;
    }

    @Override
    public View getView(DateTime min_date, View convert_view, ViewGroup parent) {
        ViewHolder holder;
        if (convert_view == null) {
            convert_view = mLayoutInflater.inflate(R.layout.nf_calendar_item, parent, false);
            holder = new ViewHolder(convert_view);
            // The holder is kept in the tag so recycled views skip findViewById. Any convert_view
            // passed in must have come from this method.
            convert_view.setTag(holder);
        } else {
            holder = (ViewHolder) convert_view.getTag();
        }

        bindView(min_date, holder);
        return convert_view;
    }

    protected Drawable getIndicatorDrawable(DateTime min_date) {
        return new ColorDrawable(Color.BLACK);
    }

    protected Drawable getBackgroundDrawable(DateTime min_date) {
        Resources resources = mContext.getResources();
        // Today takes priority over the current-month style, and any other date gets the inactive
        // style.
        return isDateToday(min_date) ? resources.getDrawable(R.drawable.nf_calendar_item_background_today) :
                isDateInCalendarCurrentMonth(min_date) ? resources.getDrawable(R.drawable.nf_calendar_item_background_active_month) :
                        resources.getDrawable(R.drawable.nf_calendar_item_background_inactive_month);
    }

    protected boolean isIndicatorVisible(DateTime min_date) {
        return false;
    }

    public boolean isDateToday(DateTime min_date) {
        DateTime now = DateTime.now();
        // Day of year and year are read in the given DateTime's own zone and compared with now in
        // the default zone, so the result depends on the zone the date carries.
        return min_date.getDayOfYear() == now.getDayOfYear() && min_date.getYear() == now.getYear();
    }

    public boolean isDateInCalendarCurrentMonth(DateTime min_date) {
        // Only the month of year is compared, so the same month in another year also counts as
        // current. Returns false while no month is highlighted.
        return mCalendarView.getCurrentHighlightedMonth() != null &&
                mCalendarView.getCurrentHighlightedMonth().getMonthOfYear() == min_date.getMonthOfYear();
    }

    private void bindView(DateTime min_date, ViewHolder holder) {
        // Hooks see the hour set to zero, while minutes, seconds and millis are left as they were.
        DateTime date = min_date.withHourOfDay(0);
        holder.view.setBackgroundDrawable(getBackgroundDrawable(date));
        holder.dayOfMonthView.setText(String.valueOf(date.getDayOfMonth()));

        if (isIndicatorVisible(date)) {
            holder.indicatorView.setImageDrawable(getIndicatorDrawable(date));
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the cell's layout the same whether or not the
            // indicator shows.
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
    }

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
