/*
 * Shows one event's full details, loaded from the database by the id in the launching intent.
 * onCreate reads the event and its next session from now, then setContentView triggers
 * onContentChanged, which fills each detail row, hides rows with no data and starts the image
 * load. The options menu offers map, planner and share actions. The planner listener, registered
 * from onStart to onStop, keeps the star item in step with planner changes. A background task
 * decodes the event image; onStop stops it and onStart restarts it while the placeholder is still
 * shown.
 */
package au.jalverix.winesa.wine365;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import au.jalverix.winesa.wine365.model.Event;
import au.jalverix.winesa.wine365.model.Session;
import au.jalverix.winesa.wine365.util.FlurryEvents;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lorlano.async.Task;
import com.lorlano.bitmap.BitmapDecoder;
import com.lorlano.view.Views;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventDetailActivity extends BaseActivity implements Planner.PlannerListener {

	private static final String TAG = EventDetailActivity.class.getSimpleName();

	public static final String EXTRA_EVENT_ID = "eventId";

	/**
	 * Formats as hour, minutes and AM/PM followed by day/month/four-digit year, converted to the
	 * app's date zone.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("h:mm a dd/MM/yyyy").withZone(Wine365Application.DATE_TIME_ZONE);

	private static final String DESCRIPTION_MIME_TYPE = "text/html";
	private static final String DESCRIPTION_ENCODING = "UTF-8";
	/**
	 * Wrapping the description in a body with zero margin and padding removes the WebView's
	 * default inset around the HTML.
	 */
	private static final String BODY_START_TAG = "<body style=\"margin: 0; padding: 0\">";
	private static final String BODY_END_TAG = "</body>";
	/**
	 * The WebView raises any smaller font in the description HTML to this size.
	 */
	private static final int MINIMUM_DESCRIPTION_FONT_SIZE = 14;

	private Event mEvent;
	/**
	 * May be null when no session lies ahead; the date row is then hidden.
	 */
	private Session mNextSession;

	private BitmapDecoder mBitmapDecoder;
	private ImageView mImageView;
	/**
	 * Decodes the image URI through the shared HTTP client off the main thread, then swaps the
	 * bitmap in for the placeholder and shows the view. On failure it logs the exception and shows
	 * the error view instead. onContentChanged starts it, onStop stops it and onStart restarts it.
	 */
	private Task<Void, Bitmap> mLoadImageTask = new Task<Void, Bitmap>() {
		@Override
		protected Bitmap doInBackground() throws Exception {
			return mBitmapDecoder.decode(mEvent.getImage().getUri());
		}

		@Override
		protected void onSuccess(Bitmap result) {
			mImageView.setImageBitmap(result);
			Views.display(mImageView);
		}

		@Override
		protected void onException(Exception e) {
			Log.e(TAG, "Error loading image", e);
			Views.display(EventDetailActivity.this, R.id.error);
		}
	};

	/**
	 * Null until onCreateOptionsMenu runs, so updatePlannerMenuItem does nothing when it is called
	 * earlier.
	 */
	private MenuItem mPlannerMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built before setContentView, because onContentChanged may start the image task, which
		// uses this decoder.
		mBitmapDecoder = new BitmapDecoder.Builder() //
				.setHttpClient(mHttpClient) //
				.setLoggingEnabled(true) //
				.setScaled(false) //
				.build();

		// Falls back to -1 when the extra is absent; getIntent and getEventDetailIntent always set
		// it.
		int eventId = getIntent().getIntExtra(EXTRA_EVENT_ID, -1);
		mEvent = mDatabase.getEvent(eventId);
		mNextSession = mDatabase.getNextSession(DateTime.now(), eventId);

		// Logs the view only on a fresh launch; a recreated activity receives a non-null bundle
		// and is not counted again.
		if (savedInstanceState == null) {
			FlurryEvents.eventViewed(mEvent);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);

		// Must follow the database reads above, since the onContentChanged it triggers uses mEvent
		// and mNextSession.
		setContentView(R.layout.event_detail_activity);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		View imageViewGroup = findViewById(R.id.image_group);
		Event.Image image = mEvent.getImage();
		mImageView = (ImageView) findViewById(R.id.image);
		// The placeholder reports the image's own width and height, so the layout reserves the
		// image's space before the bitmap arrives.
		imageViewGroup.setVisibility(image != null ? View.VISIBLE : View.GONE);
		if (image != null) {
			Drawable placeholder = new ImagePlaceholderDrawable(image);
			mImageView.setImageDrawable(placeholder);
			mLoadImageTask.start();
		}

		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(mEvent.getTitle());

		TextView costView = (TextView) findViewById(R.id.cost);
		// Hidden when the cost is null or empty; formatCost otherwise adds a leading dollar sign
		// if one is missing.
		costView.setVisibility(Strings.isNullOrEmpty(mEvent.getCost()) ? View.GONE : View.VISIBLE);
		costView.setText(formatCost(mEvent.getCost()));

		TextView addressView = (TextView) findViewById(R.id.address);
		addressView.setVisibility(Strings.isNullOrEmpty(mEvent.getAddress()) ? View.GONE : View.VISIBLE);
		addressView.setText(mEvent.getAddress());

		View dateRowView = findViewById(R.id.date_row);
		TextView dateView = (TextView) findViewById(R.id.date);
		// formatSessionDate returns null when there is no session or no start date, which hides
		// the whole row.
		String dateStr = formatSessionDate(mNextSession);
		dateRowView.setVisibility(dateStr != null ? View.VISIBLE : View.GONE);
		dateView.setText(dateStr);

		View recursRowView = findViewById(R.id.recurs_row);
		TextView recursView = (TextView) findViewById(R.id.recurs);
		// The row needs both a recurrence and non-empty readable text; the text line checks for a
		// missing recurrence on its own.
		recursRowView.setVisibility(mEvent.getRecurrence() == null || Strings.isNullOrEmpty(mEvent.getRecurrence().getReadable()) ? View.GONE : View.VISIBLE);
		recursView.setText(mEvent.getRecurrence() != null ? mEvent.getRecurrence().getReadable() : null);

		View contactRowView = findViewById(R.id.contact_row);
		contactRowView.setVisibility(Strings.isNullOrEmpty(mEvent.getContactName()) ? View.GONE : View.VISIBLE);
		TextView contactView = (TextView) findViewById(R.id.contact);
		contactView.setText(mEvent.getContactName());

		View phoneRowView = findViewById(R.id.phone_row);
		phoneRowView.setVisibility(Strings.isNullOrEmpty(mEvent.getContactPhone()) ? View.GONE : View.VISIBLE);
		TextView phoneView = (TextView) findViewById(R.id.phone);
		phoneView.setText(mEvent.getContactPhone());
		// The listener is attached even when the row is hidden; callPhoneNumber also ignores a
		// null or empty number.
		phoneRowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callPhoneNumber(mEvent.getContactPhone());
			}
		});

		View emailRowView = findViewById(R.id.email_row);
		emailRowView.setVisibility(Strings.isNullOrEmpty(mEvent.getContactEmail()) ? View.GONE : View.VISIBLE);
		TextView emailView = (TextView) findViewById(R.id.email);
		emailView.setText(mEvent.getContactEmail());
		emailRowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				email(mEvent.getContactEmail());
			}
		});

		View facebookRowView = findViewById(R.id.facebook_row);
		facebookRowView.setVisibility(mEvent.getFacebookEventPageUri() != null ? View.VISIBLE : View.GONE);
		TextView facebookView = (TextView) findViewById(R.id.facebook);
		// The text is set only when the URI exists; the click handler passes a possibly null URI,
		// which startWebBrowser ignores.
		if (mEvent.getFacebookEventPageUri() != null) {
			facebookView.setText(mEvent.getFacebookEventPageUri().toString());
		}
		facebookRowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startWebBrowser(mEvent.getFacebookEventPageUri());
			}
		});

		View websiteRowView = findViewById(R.id.website_row);
		websiteRowView.setVisibility(mEvent.getWebsiteUri() != null ? View.VISIBLE : View.GONE);
		TextView websiteView = (TextView) findViewById(R.id.website);
		if (mEvent.getWebsiteUri() != null) {
			websiteView.setText(mEvent.getWebsiteUri().toString());
		}

		websiteRowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startWebBrowser(mEvent.getWebsiteUri());
			}
		});

		WebView descriptionView = (WebView) findViewById(R.id.description);
		descriptionView.setVerticalScrollBarEnabled(false);
		descriptionView.getSettings().setMinimumFontSize(MINIMUM_DESCRIPTION_FONT_SIZE);
		// The base URL is null and the description is wrapped by removeMargin, so a missing
		// description loads an empty body.
		descriptionView.loadDataWithBaseURL(null, removeMargin(mEvent.getDescription()), DESCRIPTION_MIME_TYPE, DESCRIPTION_ENCODING, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.event_detail_options, menu);

		MenuItem mapItem = menu.findItem(R.id.map_item);
		// Shown only when both coordinates are non-zero, so a location lying exactly on either
		// zero axis also hides the map action.
		mapItem.setVisible(mEvent.getLatitude() != 0 && mEvent.getLongitude() != 0);
		mapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(MapActivity.getMapIntent(EventDetailActivity.this, mEvent));
				return true;
			}
		});

		mPlannerMenuItem = menu.findItem(R.id.planner_item);
		mPlannerMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The planner handles the choice, and the star updates through onSessionAdded and
				// onSessionRemoved, not here.
				mPlanner.pickSessions(EventDetailActivity.this, mDatabase, mEvent);
				return true;
			}
		});
		// Sets the initial icon and title now that mPlannerMenuItem exists.
		updatePlannerMenuItem();

		MenuItem shareItem = menu.findItem(R.id.share_item);
		ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		Intent shareIntent = shareIntent();
		shareActionProvider.setShareIntent(shareIntent);
		shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				// Logs the chosen app's package only when the intent names a component.
				if (intent != null && intent.getComponent() != null) {
					FlurryEvents.sharedEvent(mEvent, intent.getComponent().getPackageName());
				}
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The home button just finishes, returning to whatever screen launched this one.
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
	protected void onStart() {
		super.onStart();
		// Registered only while started; onStop removes it.
		mPlanner.addPlannerListener(this);
		// Restarts an image load that onStop cut short; a loaded bitmap replaces the placeholder.
		if (mImageView.getDrawable() instanceof ImagePlaceholderDrawable && !mLoadImageTask.isRunning()) {
			mLoadImageTask.start();
		}
	}

	@Override
	protected void onStop() {
		// Stops the image load when the activity leaves the screen; onStart starts it again.
		mLoadImageTask.stop();
		mPlanner.removePlannerListener(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Catches planner changes made while the listener was removed, such as from another
		// screen.
		updatePlannerMenuItem();
	}

	@Override
	public void onSessionAdded(Planner.Key sessionKey) {
		updatePlannerMenuItem();
	}

	@Override
	public void onSessionRemoved(Planner.Key sessionKey) {
		updatePlannerMenuItem();
	}

	/**
	 * Creates an intent for the event with the given id.
	 * 
	 * @param context
	 *            the activity context.
	 * @param eventId
	 *            the event id.
	 * @return the {@code Intent}, not null.
	 */
	public static Intent getIntent(Context context, int eventId) {
		Preconditions.checkNotNull(context);
		return new Intent(context, EventDetailActivity.class).putExtra(EXTRA_EVENT_ID, eventId);
	}

	/**
	 * Creates an intent to start this activity.
	 * 
	 * @param context
	 *            the context.
	 * @param event
	 *            the event.
	 * @return the intent, not null.
	 * @throws NullPointerException
	 *             if either {@code context} or {@code event} are {@code null}.
	 */
	public static Intent getEventDetailIntent(Context context, Event event) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(event);
		return getIntent(context, event.getId());
	}

	private void startWebBrowser(Uri uri) {
		if (uri != null) {
			// A URI with no scheme gets http added so a browser activity can resolve it.
			Uri browserUri = uri.getScheme() == null ? uri.buildUpon().scheme("http").build() : uri;
			startActivity(new Intent(Intent.ACTION_VIEW, browserUri));
		}
	}

	private void callPhoneNumber(String number) {
		if (!Strings.isNullOrEmpty(number)) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
		}
	}

	private void email(String email) {
		if (!Strings.isNullOrEmpty(email)) {
			// Opens a chooser with a plain-text message addressed to the contact, with the event
			// title as the subject.
			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this) //
					.setType("text/plain") //
					.setEmailTo(new String[] { email }) //
					.setSubject(mEvent.getTitle());
			builder.startChooser();
		}
	}

	private Intent shareIntent() {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this) //
				.setType("text/plain") //
				.setSubject(mEvent.getTitle());
		Uri shareUri = shareUri();
		String description = shareDescription();
		// The shared text is the event's link when one exists, otherwise the plain-text
		// description, and null when neither exists.
		builder.setText(shareUri != null ? shareUri.toString() : description);
		return builder.getIntent();
	}

	private Uri shareUri() {
		// The Facebook event page takes priority over the website.
		return mEvent.getFacebookEventPageUri() != null ? mEvent.getFacebookEventPageUri() : mEvent.getWebsiteUri();
	}

	private String shareDescription() {
		// Html.fromHtml turns the stored HTML into plain text for sharing.
		return Strings.isNullOrEmpty(mEvent.getDescription()) ? null : Html.fromHtml(mEvent.getDescription()).toString();
	}

	private void updatePlannerMenuItem() {
		if (mPlannerMenuItem != null) {
			// Shows a filled star with a remove title when any of the event's sessions is in the
			// planner, and an empty star with an add title otherwise.
			if (mPlanner.containsEvent(mEvent)) {
				mPlannerMenuItem.setIcon(R.drawable.ic_action_star_on);
				mPlannerMenuItem.setTitle(R.string.event_detail_action_planner_remove);
			} else {
				mPlannerMenuItem.setIcon(R.drawable.ic_action_star_off);
				mPlannerMenuItem.setTitle(R.string.event_detail_action_planner_add);
			}
		}
	}

	private String formatSessionDate(Session session) {
		String s = null;
		if (session != null) {
			Event event = session.getEvent();
			DateTime startDateTime = session.getStartDate();
			DateTime endDateTime = session.getEndDate();
			if (startDateTime != null) {
				// All-day events show only the start inside the all-day text. Timed events show
				// start and end when both exist, or just the start. A missing start yields null.
				s = event.isAllDay()
						? getString(R.string.event_detail_session_date_all_day, formatDateTime(startDateTime))
						: endDateTime != null
								? getString(R.string.event_detail_session_date_time, formatDateTime(startDateTime), formatDateTime(endDateTime))
								: formatDateTime(startDateTime);
			}
		}
		return s;
	}

	private String formatDateTime(DateTime dateTime) {
		return dateTime.toString(DATE_FORMATTER);
	}

	/**
	 * Formats the cost by ensuring it starts with a '$'.
	 * 
	 * @param cost
	 *            the un-formatted cost.
	 * @return the formatted cost, or null if the cost is null or empty.
	 */
	private static String formatCost(String cost) {
		// For example, an empty cost yields null, "15" becomes "$15", and "$15" is left unchanged.
		if (Strings.isNullOrEmpty(cost)) {
			cost = null;
		} else if (!cost.startsWith("$")) {
			cost = "$" + cost;
		}
		return cost;
	}

	/**
	 * Removes the margin around the given HTML data.
	 * 
	 * @param data
	 *            the HTML.
	 * @return the HTML with margins removed; a null description gives an empty body.
	 */
	private static String removeMargin(String data) {
		// For example, a null description yields the body tags with nothing between them.
		return BODY_START_TAG + Strings.nullToEmpty(data) + BODY_END_TAG;
	}

	private static class ImagePlaceholderDrawable extends ColorDrawable {

		private final Event.Image mImage;

		public ImagePlaceholderDrawable(Event.Image image) {
			super(Color.TRANSPARENT);
			mImage = image;
		}

		@Override
		public int getIntrinsicWidth() {
			return mImage.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return mImage.getHeight();
		}

	}

}
