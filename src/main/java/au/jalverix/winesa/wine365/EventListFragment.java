/*
 * Shows a row of category items above a list of events, filtered by the selected category and by
 * the date range passed to onSelectedDateChanged. Clicking a category, or a date change while
 * resumed, goes through updateListAdapter, which closes the old event results, queries new ones
 * through eventResults() and builds a fresh adapter over them. The fragment owns the open results
 * and closes them on replacement and in onDestroy. The current adapter is registered as a listener
 * on the inherited planner, and the lifecycle methods add and remove it as the fragment starts and
 * stops.
 */
package au.jalverix.winesa.wine365;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.adapter.EventListAdapter;
import au.jalverix.winesa.wine365.db.Results;
import au.jalverix.winesa.wine365.model.Category;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.FlurryEvents;
import au.jalverix.winesa.wine365.util.ThumbnailLoader;

import com.lorlano.list.ImageLoader;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventListFragment extends BaseFragment {

	private static final String KEY_DATE = "date";
	/**
	 * Formats the start date for the empty-list text as weekday, day, short month and four-digit
	 * year, in the application's time zone.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("EEE d MMM yyyy").withZone(Wine365Application.DATE_TIME_ZONE);
	
	private static final int DEFAULT_CATEGORY_COLOR = Color.BLACK;
	
	private TextView mEmptyView;
	private ListView mListView;
	private ViewGroup mCategoryViewGroup;

	/**
	 * The selected date range; when either end is null the date filter is partly or fully dropped
	 * by eventResults().
	 */
	private DateTime mStartDate;
	private DateTime mEndDate;
	
	private ImageLoader mThumbnailLoader;
	
	private Category mCategory; // null for All category
	/**
	 * Open query results owned by this fragment and read by the current adapter.
	 */
	private Results<Event> mEventResults;
	private EventListAdapter mEventListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the start date is saved and restored, so mEndDate stays null until
		// onSelectedDateChanged sets it.
		if (savedInstanceState != null) {
			mStartDate = (DateTime) savedInstanceState.getSerializable(KEY_DATE);
		}

		// Image loading
		mThumbnailLoader = new ThumbnailLoader(mHttpClient);
	}
	
	@Override
	public void onDestroy() {
		if (mEventResults != null) {
			mEventResults.close();
		}

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(R.id.list);
		mEmptyView = (TextView) view.findViewById(R.id.empty);
		// The list view shows the empty view while it has no items; its text
		// is set by updateEmptyView().
		mListView.setEmptyView(mEmptyView);
		registerForContextMenu(mListView);

		mCategoryViewGroup = (ViewGroup) view.findViewById(R.id.category_group);
		// The order matters here: the category views must exist, and the empty text must be set,
		// before showAllCategories() selects All and builds the first adapter.
		createCategories();
		
		updateEmptyView();
		showAllCategories();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable(KEY_DATE, mStartDate);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// See onStop()
		if (mEventListAdapter != null) {
			// The adapter got no planner callbacks while stopped, so its rows are redrawn before
			// it is registered again.
			mEventListAdapter.notifyDataSetChanged();
			mPlanner.addPlannerListener(mEventListAdapter);
		}
	}

	@Override
	public void onStop() {
		mThumbnailLoader.stop();
		
		// Remove planner listener while stopped; it is added again in onStart().
		if (mEventListAdapter != null) {
			mEventListAdapter.notifyDataSetChanged();
			mPlanner.removePlannerListener(mEventListAdapter);
		}

		super.onStop();
	}

	@Override
	void onDatabaseUpdated() {
		// Nothing is rebuilt unless the fragment is resumed; after a rebuild the selection goes
		// back to All.
		if (isResumed()) {
			createCategories();
			showAllCategories();
		}
	}
	
	@Override
	void onSelectedDateChanged(DateTime startDate, DateTime endDate) {
		mStartDate = startDate;
		mEndDate = endDate;
		
		// When not resumed, the new range is only stored and is picked up by the next
		// updateListAdapter() call.
		if (isResumed()) {
			updateEmptyView();
			updateListAdapter();
		}
	}
	
	private void createCategories() {
		mCategoryViewGroup.removeAllViews();

		// The All item comes first and passes a null category, which eventResults() reads as no
		// category filter.
		View allCategoryItemView = createCategoryView(getString(R.string.event_list_all), getResources().getColor(R.color.all_categories_item));
		allCategoryItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCategory(null);
			}
		});
		mCategoryViewGroup.addView(allCategoryItemView);
		
		// Create category views
		Results<Category> categories = mDatabase.getAllCategories();
		// finally closes the category results even if building a view throws.
		try {
			for (final Category category : categories) {
				final View categoryItemView = createCategoryView(category.getTitle(), category.getColor());
				categoryItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showCategory(category);
						
						// Scroll the clicked category into view
						mCategoryViewGroup.requestRectangleOnScreen(new Rect(categoryItemView.getLeft(), categoryItemView.getTop(), categoryItemView.getRight(), categoryItemView.getBottom()));
					}
				});
				mCategoryViewGroup.addView(categoryItemView);
			}
		}
		finally {
			categories.close();
		}
	}
	
	private void showAllCategories() {
		showCategory(null);
	}
	
	private void showCategory(Category category) {
		FlurryEvents.eventCategoryClicked(category);
		
		mCategory = category;
		updateListAdapter();
	}
	
	private void updateEmptyView() {
		String emptyText;
		// With no full range the generic text is shown; otherwise the start date is put into the
		// message.
		if (mStartDate == null || mEndDate == null) {
			emptyText = getString(R.string.event_list_empty);
		}
		else {
			emptyText = getString(R.string.event_list_empty_for_date, mStartDate.toString(DATE_FORMATTER));
		}
		mEmptyView.setText(emptyText);
	}
	
	private void updateListAdapter() {
		// The old results are closed before the new query. The old adapter also stops listening to
		// the planner, so only the adapter on screen gets callbacks.
		if (mEventResults != null) {
			mEventResults.close();
		}
		mEventResults = eventResults();
		
		if (mEventListAdapter != null) {
			mPlanner.removePlannerListener(mEventListAdapter);
		}
		mEventListAdapter = new EventListAdapter(getActivity(), mDatabase, mPlanner, mThumbnailLoader, mEventResults);
		mPlanner.addPlannerListener(mEventListAdapter);

		mListView.setAdapter(mEventListAdapter);
	}
	
	private Results<Event> eventResults() {
		if (mCategory != null) {
			// With a category and both dates set, events are limited to that category and range;
			// with a category but a missing date, all of that category's events are returned.
			return (mStartDate != null && mEndDate != null) ? mDatabase.getEvents(mCategory.getId(), mStartDate, mEndDate) : mDatabase.getEvents(mCategory.getId());
		}
		else {
			// With no category, a non-null start date selects a range query even if mEndDate is
			// null; with no start date, every event is returned.
			return (mStartDate != null) ? mDatabase.getEvents(mStartDate, mEndDate) : mDatabase.getAllEvents();
		}
	}
	
	private View createCategoryView(String title, Integer color) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.category_item, mCategoryViewGroup, false);
		TextView titleView = (TextView) v.findViewById(R.id.title);
		titleView.setText(title);
		// A null colour falls back to black; MULTIPLY tints the background by the category colour.
		// mutate() keeps the tint on this item's background, not on others from the same resource.
		v.getBackground().mutate().setColorFilter((color != null) ? color : DEFAULT_CATEGORY_COLOR, PorterDuff.Mode.MULTIPLY);
		return v;
	}
}
