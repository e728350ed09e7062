/*
 * Lists every session of one event, each with a star showing whether it is in the planner, and
 * toggles a session's planner membership when its row is tapped. The results are queried once in
 * onCreate and stay open until onDestroy, so the list never reloads; it is only redrawn. Between
 * onStart and onStop the activity listens to the planner and redraws the rows on each add or
 * remove. The stars therefore follow changes made on this screen or anywhere else.
 */
package au.jalverix.winesa.wine365;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.db.Results;
import au.jalverix.winesa.wine365.model.Session;
import au.jalverix.winesa.wine365.util.AdapterBuilder;
import au.jalverix.winesa.wine365.util.DateUtils;
import au.jalverix.winesa.wine365.util.FlurryEvents;
import au.jalverix.winesa.wine365.util.HolderBinder;
import au.jalverix.winesa.wine365.util.Notifications;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lists the sessions of one event, given by the "eventId" int extra. Tapping a session adds it to
 * or removes it from the planner.
 */
public class SessionListActivity extends BaseActivity implements Planner.PlannerListener {

	private ListView mListView;
	/**
	 * Open from onCreate until onDestroy; the adapter's list is built from it.
	 */
	private Results<Session> mSessionResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives -1, which is passed to the query like any other id.
		int eventId = getIntent().getIntExtra("eventId", -1);

		setContentView(R.layout.session_list_activity);

		// Set action bar preferences
		ActionBar actionBar = getSupportActionBar();
		// The action bar shows the logo and no title text.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				toggleSession((Session) parent.getItemAtPosition(position));
			}
		});

		// Queried only once, because planner changes alter only the stars, not which sessions
		// belong to the event.
		mSessionResults = mDatabase.getSessions(eventId);
		AdapterBuilder<Session> adapterBuilder = new AdapterBuilder<Session>(this)
				.setItemLayout(R.layout.session_list_item)
				.setBinder(new SessionBinder());
		mListView.setAdapter(adapterBuilder.build(mSessionResults.asList()));
	}

	@Override
	protected void onDestroy() {
		// The activity owns the session results and closes them once it is destroyed.
		mSessionResults.close();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Planner changes made while stopped are not heard, so the stars are redrawn before
		// listening again.
		mListView.invalidateViews();
		// Registered after the redraw; onStop removes it again, so no callback reaches a stopped
		// activity.
		mPlanner.addPlannerListener(this);
	}

	@Override
	protected void onStop() {
		// Remove planner listener while stopped; it is added again in onStart().
		mPlanner.removePlannerListener(this);

		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// The action bar's home item only finishes, which returns to the screen that started this
		// one.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onSessionAdded(Planner.Key key) {
		// invalidateViews rebinds the visible rows, so bindHolder asks the planner again. The key
		// is not used, because any visible star may have changed.
		mListView.invalidateViews();
	}

	@Override
	public void onSessionRemoved(Planner.Key key) {
		mListView.invalidateViews();
	}

	private void toggleSession(Session session) {
		// toggleSession returns true when the session ends up added and false when it ends up
		// removed, and the notification and FlurryEvents call follow that result. The star is
		// redrawn by onSessionAdded or onSessionRemoved, not here.
		if (mPlanner.toggleSession(session)) {
			Notifications.showPlannerNotification(this, Notifications.PlannerNotification.ADDED, session.getEvent());
			FlurryEvents.sessionAddedToPlanner(session);
		} else {
			Notifications.showPlannerNotification(this, Notifications.PlannerNotification.REMOVED, session.getEvent());
			FlurryEvents.sessionRemovedFromPlanner(session);
		}
	}

	/**
	 * Not static, because bindHolder reads the enclosing activity's mPlanner each time a row is
	 * bound.
	 */
	private class SessionBinder extends HolderBinder<Session, ViewHolder> {

		@Override
		protected ViewHolder newHolder(View convertView) {
			return new ViewHolder(convertView);
		}

		@Override
		protected void bindHolder(Session session, ViewHolder holder) {
			holder.dateView.setText(DateUtils.formatDate(session));
			holder.timeView.setText(DateUtils.formatTime(session));
			// The star reflects the planner at bind time; it is only updated when the rows are
			// invalidated.
			holder.plannerButton.setImageResource(mPlanner.containsSession(session) ?
					R.drawable.ic_action_star_on :
					R.drawable.ic_action_star_off);
		}
	}

	private static class ViewHolder {

		private final TextView dateView;
		private final TextView timeView;
		private final ImageView plannerButton;

		private ViewHolder(View v) {
			dateView = (TextView) v.findViewById(R.id.date);
			timeView = (TextView) v.findViewById(R.id.time);
			plannerButton = (ImageView) v.findViewById(R.id.planner_button);
		}
	}
}
