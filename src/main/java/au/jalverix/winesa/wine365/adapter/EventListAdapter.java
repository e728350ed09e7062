/*
 * Shows a cursor of events as list rows, each with a thumbnail, title, date and a star button that
 * shows whether the planner holds the event. getView inflates a new row or reuses a recycled one,
 * caching its child views in a ViewHolder kept as the row's tag, and bindView then fills the row
 * from the event at that position. Tapping a row opens the event's detail screen, and tapping the
 * star hands the event to the planner's session picker. As a planner listener, the adapter redraws
 * its rows whenever a session is added or removed, which is how the star keeps up with planner
 * changes.
 */
package au.jalverix.winesa.wine365.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.EventDetailActivity;
import au.jalverix.winesa.wine365.Planner;
import au.jalverix.winesa.wine365.R;
import au.jalverix.winesa.wine365.db.Cursor;
import au.jalverix.winesa.wine365.db.Database;
import au.jalverix.winesa.wine365.db.Results;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.DateUtils;

import com.google.common.base.Preconditions;
import com.lorlano.list.ImageLoader;

public class EventListAdapter extends BaseAdapter implements Planner.PlannerListener {

	//
	// Private Fields
	//

	private final Activity mActivity;
	private final Database mDatabase;
	private final Planner mPlanner;
	private final ImageLoader mThumbnailLoader;
	/**
	 * Read from the results once at construction; getCount, getItem and getItemId all use this
	 * same cursor.
	 */
	private final Cursor<Event> mCursor;

	//
	// Constructor
	//

	public EventListAdapter(Activity activity,
							Database database,
							Planner planner,
							ImageLoader thumbnailLoader,
							Results<Event> results) {
		mActivity = Preconditions.checkNotNull(activity);
		mDatabase = Preconditions.checkNotNull(database);
		mPlanner = Preconditions.checkNotNull(planner);
		mThumbnailLoader = Preconditions.checkNotNull(thumbnailLoader);
		mCursor = Preconditions.checkNotNull(results).getCursor();
	}

	//
	// Public
	//

	@Override
	public int getCount() {
		return mCursor.size();
	}

	@Override
	public Event getItem(int position) {
		return mCursor.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// ViewHolder stored as the tag. Recycled rows reuse the holder found in their tag and skip
		// the findViewById lookups.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.event_list_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Event event = getItem(position);
		bindView(event, holder);
		return convertView;
	}

	@Override
	public void onSessionAdded(Planner.Key key) {
		// Redrawing the rows reruns updatePlannerButton for each one, so the star matches the
		// planner after a session change.
		notifyDataSetChanged();
	}

	@Override
	public void onSessionRemoved(Planner.Key key) {
		notifyDataSetChanged();
	}

	//
	// Private
	//

	private void bindView(final Event event, ViewHolder holder) {
		// Listeners are set again on every bind, because a recycled row would otherwise keep the
		// click handler of the event it last showed.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startActivity(EventDetailActivity.getEventDetailIntent(mActivity, event));
			}
		});

		Event.Image thumbnailImage = event.getThumbnail();
		if (thumbnailImage != null) {
			// The tag holds the image object last loaded into this view, compared by identity. If
			// a recycled row already holds the same instance, the load is skipped. Otherwise
			// cropped images fill the view with CENTER_CROP, others fit whole with FIT_CENTER, and
			// a new load starts.
			if (holder.thumbnailView.getTag() != thumbnailImage) {
				holder.thumbnailView.setScaleType(thumbnailImage.isCropped() ?
						ImageView.ScaleType.CENTER_CROP :
						ImageView.ScaleType.FIT_CENTER);
				holder.thumbnailView.setTag(thumbnailImage);
				mThumbnailLoader.load(thumbnailImage.getUri(), holder.thumbnailView);
			}
		} else {
			// Clearing the tag along with the reset means that if this view later binds the image
			// it showed before, the identity check fails and the image is loaded again.
			holder.thumbnailView.setTag(null);
			mThumbnailLoader.reset(holder.thumbnailView);
		}

		holder.titleView.setText(event.getTitle());

		holder.summaryView.setText(null);
		holder.summaryView.setVisibility(View.GONE);

		String formattedDate = DateUtils.formatDate(event);
		holder.dateView.setText(formattedDate);
		holder.dateView.setVisibility(View.GONE);

		updatePlannerButton(event, holder);
		holder.plannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlanner.pickSessions(mActivity, mDatabase, event);
			}
		});
	}

	private void updatePlannerButton(Event event, ViewHolder holder) {
		holder.plannerButton.setImageResource(mPlanner.containsEvent(event) ?
				R.drawable.ic_action_star_on :
				R.drawable.ic_action_star_off);
	}

	//
	// Inner Classes
	//

	private class ViewHolder {

		//
		// Private Fields
		//

		private final View view;
		private final ImageView thumbnailView;
		private final TextView titleView;
		private final TextView summaryView;
		private final TextView dateView;
		private final ImageButton plannerButton;

		//
		// Constructor
		//

		private ViewHolder(View v) {
			view = v;
			thumbnailView = (ImageView) v.findViewById(R.id.thumbnail);
			titleView = (TextView) v.findViewById(R.id.title);
			summaryView = (TextView) v.findViewById(R.id.summary);
			dateView = (TextView) v.findViewById(R.id.date);
			plannerButton = (ImageButton) v.findViewById(R.id.planner_button);
		}
	}
}
