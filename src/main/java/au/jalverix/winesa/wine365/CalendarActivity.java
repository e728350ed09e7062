/*
 * Shows a month calendar above a clear button as an overlay for picking a date. Picking a date,
 * clearing or cancelling all go through animateOutWithResult, which plays the exit animations and
 * then finishes the activity. A pick returns RESULT_OK with the date under EXTRA_DATE_SELECTED,
 * and a clear returns RESULT_OK with a null date. A cancel sets no result. Days that have events
 * get an indicator, which the adapter decides by querying the database handle held from onCreate
 * to onDestroy.
 */
package au.jalverix.winesa.wine365;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.util.BaseAnimationListener;

import com.flurry.android.FlurryAgent;
import com.lorlano.view.AbstractCalendarAdapter;
import com.lorlano.view.CalendarView;

import org.joda.time.DateTime;

/**
 * Month calendar presenting the user with the ability to pick a specific date.
 */
public class CalendarActivity extends Activity implements CalendarView.OnDateSelectedListener {

	private static final String TAG = CalendarActivity.class.getSimpleName();

	/** Key to return the selected date from the activity. */
	public static final String EXTRA_DATE_SELECTED = "dateSelected";

	private ViewGroup mClearViewGroup;
	private ViewGroup mCalendarViewGroup;
	private View mClearButton;

	private Database mDatabase;

	private CalendarView mCalendarView;

	/** Set once the exit animation has started, so it only runs once. */
	private boolean mFinishing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before setContentView, because setContentView triggers onContentChanged, which
		// installs the adapter that queries mDatabase.
		mDatabase = Database.acquire(this);
		setContentView(R.layout.calendar_activity);
	}

	@Override
	protected void onDestroy() {
		mDatabase.release();
		super.onDestroy();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		mClearViewGroup = (ViewGroup) findViewById(R.id.clear_group);
		mCalendarViewGroup = (ViewGroup) findViewById(R.id.calendar_group);
		// A click on the calendar group counts as a cancel, just like the back button.
		mCalendarViewGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});

		mClearButton = findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clear is told apart from cancel by returning RESULT_OK with a null date, whereas
				// cancel leaves the result unset.
				animateOutWithResult(null, true);
			}
		});

		mCalendarView = (CalendarView) findViewById(R.id.calendar);
		mCalendarView.setDateTimeZone(Wine365Application.DATE_TIME_ZONE);
		mCalendarView.setCalendarAdapter(new EventCalendarAdapter(mCalendarView));
		mCalendarView.setOnDateSelectedListener(this);
		// The caller may pass the current date; without one, the calendar opens on the first
		// instant of the current month.
		DateTime selectedDate = (DateTime) getIntent().getSerializableExtra(EXTRA_DATE_SELECTED);
		if (selectedDate != null) {
			mCalendarView.setSelectedDate(selectedDate);
		} else {
			mCalendarView.setSelectedDate(nowMonth());
		}

		animateIn();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDateSelected(DateTime date) {
		animateOutWithResult(date, true);
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private void cancel() {
		animateOutWithResult(null, false);
	}

	private void animateIn() {
		mClearViewGroup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.calendar_clear_in));
		mCalendarViewGroup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.calendar_month_in));
	}

	private void animateOutWithResult(final DateTime date, final boolean setResult) {
		// Guards against a second tap or back press starting the exit again and calling setResult
		// and finish twice.
		if (!mFinishing) {
			mFinishing = true;
			mClearViewGroup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.calendar_clear_out));
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.calendar_month_out);
			anim.setAnimationListener(new BaseAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The result is set only when the month's exit animation ends, right before
					// finish, so a cancel finishes with no result.
					if (setResult) {
						setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATE_SELECTED, date));
					}
					finish();
				}
			});
			mCalendarViewGroup.startAnimation(anim);
		}
	}

	private static DateTime nowMonth() {
		// For example, 14:35:12.250 on the 17th becomes 00:00:00.000 on the 1st of that month, in
		// the default zone of DateTime.now().
		return DateTime.now().withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	private class EventCalendarAdapter extends AbstractCalendarAdapter {

		private EventCalendarAdapter(CalendarView view) {
			super(CalendarActivity.this, view);
		}

		@Override
		protected boolean isIndicatorVisible(DateTime date) {
			// A day shows the indicator when the database reports events between its start and the
			// same time one day later.
			return mDatabase.hasEventsBetween(date, date.plusDays(1));
		}

		@Override
		protected Drawable getIndicatorDrawable(DateTime date) {
			// Every marked day uses the same icon.
			return getResources().getDrawable(R.drawable.icon);
		}

	}

}
