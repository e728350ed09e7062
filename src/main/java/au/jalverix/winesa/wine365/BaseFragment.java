/*
 * Base for the app's fragments, filling the same protected fields as BaseActivity in onCreate. It
 * reaches the application through the host activity, and it acquires a database handle with that
 * activity as context, releasing it in onDestroy. The two date and database hooks do nothing here,
 * so subclasses override only the ones they need.
 */
package au.jalverix.winesa.wine365;

import android.os.Bundle;

import au.jalverix.winesa.wine365.api.Api;
import au.jalverix.winesa.wine365.db.Database;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlano.httpclient.client.HttpClient;

import org.joda.time.DateTime;

public class BaseFragment extends SherlockFragment {

	protected HttpClient mHttpClient;
	protected Api mApi;
	protected Database mDatabase;
	protected Planner mPlanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHttpClient = getWine365Application().getHttpClient();
		mApi = getWine365Application().getApi();
		// getActivity() is non-null here because onCreate runs while attached, and the handle is
		// released in onDestroy.
		mDatabase = Database.acquire(getActivity());
		mPlanner = getWine365Application().getPlanner();
	}

	@Override
	public void onDestroy() {
		mDatabase.release();
		super.onDestroy();
	}

	void onSelectedDateChanged(DateTime startDate, DateTime endDate) {
	}

	void onDatabaseUpdated() {
	}

	public Wine365Application getWine365Application() {
		// Works only while attached to a BaseActivity host; any other host type throws
		// ClassCastException.
		return ((BaseActivity) getActivity()).getWine365Application();
	}

}
