/*
 * Runs a local event search and lists the matches, taking the query from the launching or any
 * later intent. setContentView in onCreate triggers onContentChanged, which finds the list and
 * builds the first adapter, so the query must be read before that call. Each new intent replaces
 * the query and reruns the search through updateListAdapter, which closes the old results and
 * swaps the adapter. The adapter listens to the planner only between onStart and onStop.
 */
package au.jalverix.winesa.wine365;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import au.jalverix.winesa.wine365.adapter.EventListAdapter;
import au.jalverix.winesa.wine365.db.Results;
import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.util.ThumbnailLoader;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlano.list.ImageLoader;

public class EventSearchActivity extends BaseActivity {

	private String mSearchQuery;

	private ImageLoader mThumbnailLoader;

	private ListView mListView;
	private Results<Event> mEventResults;
	private EventListAdapter mEventListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Typing while this activity has focus starts a new local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// The query is passed to searchEvents as is, even when the intent has no query extra.
		mSearchQuery = getIntent().getStringExtra(SearchManager.QUERY);

		// Image loading
		mThumbnailLoader = new ThumbnailLoader(mHttpClient);
		
		setContentView(R.layout.event_search_activity);

		// Set action bar preferences
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
	}

	@Override
	protected void onDestroy() {
		if (mEventResults != null) {
			mEventResults.close();
		}
		super.onDestroy();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// This runs from setContentView in onCreate, so the list exists and the first search runs
		// before onStart.
		mListView = (ListView) findViewById(R.id.list);
		mListView.setEmptyView(findViewById(R.id.empty));
		registerForContextMenu(mListView);

		updateListAdapter();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new search replaces the shown results in place instead of stacking another activity.
		mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
		updateListAdapter();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// See onStop()
		if (mEventListAdapter != null) {
			mEventListAdapter.notifyDataSetChanged();
			mPlanner.addPlannerListener(mEventListAdapter);
		}
	}

	@Override
	protected void onStop() {
		// Unlike the fragment, this does not redraw rows on stop; onStart redraws them before
		// listening again.
		mThumbnailLoader.stop();
		
		// Remove planner listener while stopped; it is added again in onStart().
		if (mEventListAdapter != null) {
			mPlanner.removePlannerListener(mEventListAdapter);
		}

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.event_search_activity_options,
				menu);

		// Hook up search button to onSearchRequested()
		MenuItem searchItem = menu.findItem(R.id.search_item);
		searchItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onSearchRequested();
						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// The home button ends the activity instead of going up.
		case android.R.id.home:
			// Close the search results
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
	
	private void updateListAdapter() {
		// The same swap as in the fragment: close the old results, unregister the old adapter,
		// then register and attach the new one.
		if (mEventResults != null) {
			mEventResults.close();
		}
		mEventResults = mDatabase.searchEvents(mSearchQuery);
		
		if (mEventListAdapter != null) {
			mPlanner.removePlannerListener(mEventListAdapter);
		}
		mEventListAdapter = new EventListAdapter(this, mDatabase, mPlanner, mThumbnailLoader, mEventResults);
		mPlanner.addPlannerListener(mEventListAdapter);

		mListView.setAdapter(mEventListAdapter);
	}
}
