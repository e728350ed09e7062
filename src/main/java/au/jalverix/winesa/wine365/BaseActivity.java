/*
 * Base for the app's activities. onCreate copies the shared HTTP client, API and planner from the
 * application object and acquires a database handle, which onDestroy releases, so subclasses can
 * use these fields once super.onCreate has run. onStart and onStop bracket an analytics session
 * around the visible period.
 */
package au.jalverix.winesa.wine365;

import android.os.Bundle;

import au.jalverix.winesa.wine365.api.Api;
import au.jalverix.winesa.wine365.db.Database;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.lorlano.httpclient.client.HttpClient;

public class BaseActivity extends SherlockFragmentActivity {

	protected HttpClient mHttpClient;
	protected Api mApi;
	protected Database mDatabase;
	protected Planner mPlanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHttpClient = getWine365Application().getHttpClient();
		mApi = getWine365Application().getApi();
		// Each acquire here is paired with the release in onDestroy.
		mDatabase = Database.acquire(this);
		mPlanner = getWine365Application().getPlanner();
	}

	@Override
	protected void onDestroy() {
		mDatabase.release();
		super.onDestroy();
	}

	public Wine365Application getWine365Application() {
		// The cast throws ClassCastException unless the manifest's application class is
		// Wine365Application.
		return (Wine365Application) getApplication();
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

}
