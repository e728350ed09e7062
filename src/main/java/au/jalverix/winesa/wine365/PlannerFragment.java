/*
 * Shows the planner's sessions, either all of them or only those inside the selected date range,
 * and opens a session's event when its row is tapped. onCreate builds the adapter builder once.
 * Each start refreshes the empty text, reloads the list, and then listens to the planner until
 * onStop. Every reload closes the previous Results before querying again, so at most one Results
 * is open at a time, and onDestroy closes the last one. Database and date callbacks reload only
 * while resumed and leave the catching up to onStart.
 */
package au.jalverix.winesa.wine365;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.db.Results;
import au.jalverix.winesa.wine365.model.Session;
import au.jalverix.winesa.wine365.util.AdapterBuilder;
import au.jalverix.winesa.wine365.util.DateUtils;
import au.jalverix.winesa.wine365.util.HolderBinder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Lists the planned sessions, or only those on the selected date, and reloads them whenever the
 * planner changes while started.
 */
public class PlannerFragment extends BaseFragment implements Planner.PlannerListener {

	/**
	 * Same format as EventListFragment's empty text for a date.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("EEE d MMM yyyy").withZone(Wine365Application.DATE_TIME_ZONE);

	/**
	 * The list shows this view instead of itself whenever the adapter is empty; its text depends
	 * on whether a date is selected.
	 */
	private TextView mEmptyView;
	private ListView mListView;

	/**
	 * Both dates are null while no date is selected.
	 */
	private DateTime mStartDate;
	/**
	 * Passed with mStartDate to the database query, while the empty text uses only mStartDate.
	 */
	private DateTime mEndDate;

	private AdapterBuilder<Session> mAdapterBuilder;
	/**
	 * Backs the current adapter's list. It is null until the first onStart, and it is closed and
	 * replaced on every reload.
	 */
	private Results<Session> mSessionResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same builder serves every reload; only the list passed to build() changes.
		mAdapterBuilder = new AdapterBuilder<Session>(getActivity())
				.setItemLayout(R.layout.planner_list_item)
				.setBinder(new SessionBinder());
	}

	@Override
	public void onDestroy() {
		if (mSessionResults != null) {
			// The fragment owns the current results and closes them once it is destroyed.
			mSessionResults.close();
		}

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.planner_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(R.id.list);
		mEmptyView = (TextView) view.findViewById(R.id.empty);
		// With an empty view set, the list hides itself and shows mEmptyView whenever the adapter
		// has no items.
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The adapter's items come from mSessionResults.asList(), so the cast to Session
				// holds. The detail screen is opened for the session's event, not for the session.
				Session session = (Session) parent.getItemAtPosition(position);
				startActivity(EventDetailActivity.getEventDetailIntent(getActivity(), session.getEvent()));
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// The list is loaded here rather than in onViewCreated(), so planner changes made while
		// stopped are picked up too.
		updateEmptyView();
		updateListAdapter();
		// Registered after the first load. Because onStop removes it, onSessionAdded and
		// onSessionRemoved only arrive between onStart and onStop, which is why they reload
		// without checking isResumed().
		mPlanner.addPlannerListener(this);
	}

	@Override
	public void onStop() {
		// Remove planner listener while stopped; it is added again in onStart().
		mPlanner.removePlannerListener(this);

		super.onStop();
	}

	@Override
	void onDatabaseUpdated() {
		// Skipped unless resumed; the next onStart reloads anyway.
		if (isResumed()) {
			updateListAdapter();
		}
	}

	@Override
	void onSelectedDateChanged(DateTime startDate, DateTime endDate) {
		mStartDate = startDate;
		mEndDate = endDate;

		// The dates are stored even when not resumed; onStart() applies them otherwise.
		if (isResumed()) {
			updateEmptyView();
			updateListAdapter();
		}
	}

	@Override
	public void onSessionAdded(Planner.Key key) {
		updateListAdapter();
	}

	@Override
	public void onSessionRemoved(Planner.Key key) {
		updateListAdapter();
	}

	private void updateEmptyView() {
		String emptyText;
		// A null in either date counts as no selection, which is the same test updateListAdapter
		// uses to choose its query.
		if (mStartDate == null || mEndDate == null) {
			emptyText = getString(R.string.planner_empty);
		}
		else {
			// Only the start date appears, in the pattern EEE d MMM yyyy: short weekday, unpadded
			// day, short month and four-digit year, all in Adelaide time.
			emptyText = getString(R.string.planner_no_events_for_date, mStartDate.toString(DATE_FORMATTER));
		}
		mEmptyView.setText(emptyText);
	}

	private void updateListAdapter() {
		// Close the old results before replacing them.
		if (mSessionResults != null) {
			mSessionResults.close();
		}
		// Both queries are keyed by the planner's current session keys, so a session removed from
		// the planner drops out on the next reload. With a range, only the planned sessions inside
		// it are fetched.
		mSessionResults = (mStartDate != null && mEndDate != null) ? mDatabase.getSessions(mStartDate, mEndDate, mPlanner.getSessionKeys()) : mDatabase.getSessions(mPlanner.getSessionKeys());

		// A new adapter is set every time, so the view never keeps a list taken from the results
		// closed just above.
		mListView.setAdapter(mAdapterBuilder.build(mSessionResults.asList()));
	}

	/**
	 * Needs no fragment state, so it is static. It fills each row with the event's title and the
	 * session's date and time as DateUtils formats them.
	 */
	private static class SessionBinder extends HolderBinder<Session, ViewHolder> {

		@Override
		protected ViewHolder newHolder(View convertView) {
			return new ViewHolder(convertView);
		}

		@Override
		protected void bindHolder(Session session, ViewHolder holder) {
			holder.titleView.setText(session.getEvent().getTitle());
			holder.dateView.setText(DateUtils.formatDate(session));
			holder.timeView.setText(DateUtils.formatTime(session));
		}
	}

	/**
	 * Holds the row's three text views, found once when newHolder builds the holder for a row
	 * view.
	 */
	private static class ViewHolder {

		private final TextView titleView;
		private final TextView dateView;
		private final TextView timeView;

		private ViewHolder(View v) {
			titleView = (TextView) v.findViewById(R.id.title);
			dateView = (TextView) v.findViewById(R.id.date);
			timeView = (TextView) v.findViewById(R.id.time);
		}
	}
}
