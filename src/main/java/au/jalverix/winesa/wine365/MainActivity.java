/*
 * Hosts three action-bar tabs (events, map, planner) that swap fragments into one content
 * container. It keeps a selected day that is shared by the horizontal calendar strip, the calendar
 * screen and the visible fragment. It refreshes the local database when more than an hour has
 * passed since the last recorded success, or on demand from the update menu item. When a refresh
 * is due at creation, UpdateDatabaseTask runs first, and only its success builds the tabs and
 * handles the launch intent. Intents may carry an event id to show on the map, or a push message
 * that is shown once per distinct text.
 */
package au.jalverix.winesa.wine365;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import au.jalverix.winesa.wine365.util.Dialogs;
import au.jalverix.winesa.wine365.util.FlurryEvents;
import au.jalverix.winesa.wine365.view.HorizontalCalendarView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlano.async.Task;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class MainActivity extends BaseActivity implements HorizontalCalendarView.OnDateSelectedListener {

    /**
     * Int extra naming an event that handleIntent shows on the map tab; when it is absent it reads
     * as -1 and is ignored.
     */
    public static final String EXTRA_EVENT_ID = "eventId";
    /**
     * String extra shown in a dialog, unless it equals the last message already stored as read.
     */
    public static final String EXTRA_PUSH_NOTIFICATION_MESSAGE = "pushNotificationMessage";

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SELECTED_DATE = "selectedDate";
    private static final String KEY_SELECTED_TAB_INDEX = "selectedTab";
    /**
     * Keys in this activity's private preferences; the update time is stored as epoch milliseconds
     * from System.currentTimeMillis.
     */
    private static final String PREF_KEY_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String PREF_KEY_LAST_READ_PUSH_NOTIFICATION_MESSAGE = "lastReadPushNotificationMessage";
    /**
     * One hour in milliseconds (3,600,000), compared against elapsed time in isUpdateRequired.
     */
    private static final long UPDATE_INTERVAL = Hours.ONE.toStandardDuration().getMillis();
    private static final int REQUEST_CODE_CALENDAR = 1;

    /**
     * Main-thread handler used to defer work until the current callback has returned.
     */
    private Handler mHandler = new Handler();
    /**
     * A single task instance is restarted for every update; onStart checks isRunning before
     * starting it again.
     */
    private UpdateDatabaseTask mUpdateDatabaseTask = new UpdateDatabaseTask();
    private SharedPreferences mPreferences;
    private ActionBar.Tab mEventsTab;
    private ActionBar.Tab mMapTab;
    private ActionBar.Tab mPlannerTab;
    private MapFragment mMapFragment;
    private DateTime mSelectedDate;
    private HorizontalCalendarView mHorizontalCalendarView;
    /**
     * Kept so onStop can dismiss the dialog.
     */
    private Dialog mPushNotificationDialog;
    /**
     * Becomes true once createTabs has run; it gates onNewIntent and decides what a successful
     * update and a dismissed error dialog do.
     */
    private boolean mTabsCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getPreferences is scoped to this activity, so these keys are not shared with other
        // activities.
        mPreferences = getPreferences(MODE_PRIVATE);
        if (savedInstanceState != null) {
            // May be null when no day was selected; it is restored before tabs exist, so the first
            // tab selection dispatches it.
            mSelectedDate = (DateTime) savedInstanceState.getSerializable(KEY_SELECTED_DATE);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);

        // setContentView triggers onContentChanged, which binds mHorizontalCalendarView before
        // onResume uses it.
        setContentView(R.layout.main_activity);

        // When an update is due, tabs are built and the intent handled only after it succeeds, so
        // any saved tab index is not restored on this path.
        if (isUpdateRequired()) {
            mUpdateDatabaseTask.start();
        } else {
            createTabs();
            if (savedInstanceState != null) {
                // -1 means no index was saved, for example when no tabs existed at save time.
                int index = savedInstanceState.getInt(KEY_SELECTED_TAB_INDEX, -1);
                if (index != -1) {
                    getSupportActionBar().setSelectedNavigationItem(index);
                }
            }
            handleIntent(getIntent());
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Before the first update has built the tabs, its success handles this intent instead.
        setIntent(intent);
        if (!mTabsCreated) {
            return;
        }
        // Handled on a later main-thread turn rather than inside onNewIntent itself.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                handleIntent(intent);
            }
        });
    }

    /**
     * The event id and the push message are checked independently, so one intent can both switch
     * to the map and open the dialog.
     */
    private void handleIntent(Intent intent) {
        int eventId = intent.getIntExtra(EXTRA_EVENT_ID, -1);
        if (eventId != -1) {
            showEventInMap(eventId);
        }

        String message = intent.getStringExtra(EXTRA_PUSH_NOTIFICATION_MESSAGE);
        String lastReadMessage = getLastReadPushNotificationMessage();
        // For example, with "A" stored as read, a message "A" is skipped, while "B" is shown and
        // stored; redelivering the same intent therefore shows its message only once.
        if ((message != null) && !message.equals(lastReadMessage)) {
            showPushNotificationDialog(message);
        }
    }

    /**
     * The message is stored as read before the dialog appears, so it stays read even when onStop
     * dismisses the dialog unseen.
     */
    private void showPushNotificationDialog(String message) {
        setLastReadPushNotificationMessage(message);
        mPushNotificationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.push_notification_dialog_ok, null)
                .show();
    }

    private void dismissPushNotificationDialog() {
        if (mPushNotificationDialog != null) {
            mPushNotificationDialog.dismiss();
            mPushNotificationDialog = null;
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs after setContentView in onCreate, so the calendar strip is bound before any date
        // can be selected.
        mHorizontalCalendarView = (HorizontalCalendarView) findViewById(R.id.horizontal_calendar);
        mHorizontalCalendarView.setOnDateSelectedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getSelectedNavigationIndex gives -1 when no tab is selected, which onCreate treats as
        // nothing to restore.
        outState.putInt(KEY_SELECTED_TAB_INDEX, getSupportActionBar().getSelectedNavigationIndex());
        outState.putSerializable(KEY_SELECTED_DATE, mSelectedDate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rechecked on every start, so returning after more than an hour triggers a refresh; the
        // isRunning check avoids a second start right after onCreate has started the task.
        if (isUpdateRequired() && !mUpdateDatabaseTask.isRunning()) {
            mUpdateDatabaseTask.start();
        }
    }

    @Override
    protected void onStop() {
        // The update is abandoned when the activity leaves the foreground; onStart starts it again
        // only if it is still due.
        mUpdateDatabaseTask.stop();
        dismissPushNotificationDialog();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume, so the today marker and the range follow a day change that
        // happened while paused.
        DateTime todayDate = startOfDay(DateTime.now().withZone(Wine365Application.DATE_TIME_ZONE));
        // For example, when resumed on the 15th at 14:30, the start is the 1st of that month at
        // midnight in DATE_TIME_ZONE and the end is the 1st of the same month a year later.
        DateTime startDate = createHorizontalCalendarStartDate();
        DateTime endDate = createHorizontalCalendarEndDate(startDate);
        mHorizontalCalendarView.setTodayDate(todayDate);
        mHorizontalCalendarView.setDateRange(startDate, endDate);
    }

    @Override
    public void onDateSelected(DateTime date) {
        setSelectedDate(date);
    }

    @Override
    public void onNoDateSelected() {
        setSelectedDate(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CALENDAR:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The date may be null if the calendar returned no selection.
                        final DateTime date = (DateTime) data.getSerializableExtra(CalendarActivity.EXTRA_DATE_SELECTED);
                        // Posted rather than applied inside onActivityResult, which runs before
                        // the activity has resumed.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setSelectedDate(date);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_activity_options, menu);

        MenuItem updateItem = menu.findItem(R.id.update_item);
        updateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FlurryEvents.actionBarUpdateButtonClicked();
                // Forces a refresh regardless of the stored update time.
                mUpdateDatabaseTask.start();
                return true;
            }
        });

        MenuItem calendarItem = menu.findItem(R.id.calendar_item);
        calendarItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FlurryEvents.actionBarCalendarButtonClicked();
                Intent intent = new Intent(MainActivity.this, CalendarActivity.class);
                // Passes the current selection, possibly null, so the calendar screen can
                // preselect it.
                intent.putExtra(CalendarActivity.EXTRA_DATE_SELECTED, mSelectedDate);
                startActivityForResult(intent, REQUEST_CODE_CALENDAR);
                return true;
            }
        });

        MenuItem searchItem = menu.findItem(R.id.search_item);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FlurryEvents.actionBarSearchButtonClicked();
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
            // Home is consumed without any action.
            case android.R.id.home:
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Each tab's listener looks up a fragment already restored under its tag, and adding the first
     * tab to an empty action bar selects it, which runs that listener.
     */
    private void createTabs() {
        ActionBar actionBar = getSupportActionBar();

        mEventsTab = actionBar.newTab()
            .setText(R.string.main_tab_events)
            .setIcon(R.drawable.ic_action_wine365)
            .setTabListener(new TabListener("events") {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    super.onTabSelected(tab, ft);
                    FlurryEvents.eventsTabClicked();
                }

                @Override
                protected BaseFragment onCreateFragment() {
                    return new EventListFragment();
                }
            });
        actionBar.addTab(mEventsTab);

        // A map fragment restored after recreation is reused by the map tab's listener.
        mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
        mMapTab = actionBar.newTab()
            .setText(R.string.main_tab_map)
            .setIcon(R.drawable.ic_action_map)
            .setTabListener(new TabListener("map") {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    super.onTabSelected(tab, ft);
                    FlurryEvents.mapTabClicked();
                }

                @Override
                protected BaseFragment onCreateFragment() {
                    // Unless createTabs found a restored map fragment, mMapFragment stays null
                    // until this listener creates one.
                    mMapFragment = new MapFragment();
                    return mMapFragment;
                }
            });
        actionBar.addTab(mMapTab);

        mPlannerTab = actionBar.newTab()
            .setText(R.string.main_tab_planner)
            .setIcon(R.drawable.ic_action_planner)
            .setTabListener(new TabListener("planner") {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    super.onTabSelected(tab, ft);
                    FlurryEvents.plannerTabClicked();
                }

                @Override
                protected BaseFragment onCreateFragment() {
                    return new PlannerFragment();
                }
            });
        actionBar.addTab(mPlannerTab);

        // Set only after all three tabs exist, so onNewIntent and the update callbacks see either
        // no tabs or all of them.
        mTabsCreated = true;
    }

    private void showEventInMap(final int eventId) {
        if (eventId != -1) {
            // Selecting the map tab adds or attaches the map fragment through its listener;
            // showEvent is then posted so that it runs after that fragment transaction has been
            // committed.
            getSupportActionBar().selectTab(mMapTab);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mMapFragment.showEvent(eventId);
                }
                
            });
        }
    }

    /**
     * Common path for date changes from the strip, its "no date" callback and the calendar screen:
     * it updates the strip and then notifies the fragment currently in the container.
     */
    private void setSelectedDate(DateTime date) {
        FlurryEvents.dateSelected(date);
        mSelectedDate = date;
        if (mHorizontalCalendarView != null) {
            mHorizontalCalendarView.setSelectedDate(mSelectedDate);
        }
        dispatchOnSelectedDateChanged(getCurrentFragment());
    }

    private void dispatchOnDatabaseUpdated() {
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onDatabaseUpdated();
        }
    }

    private void dispatchOnSelectedDateChanged(BaseFragment fragment) {
        DateTime fromDate = mSelectedDate;
        // A selected day becomes a one-day span; for example, the 5th at 00:00 gives the 5th at
        // 00:00 to the 6th at 00:00. No selection passes null for both bounds.
        DateTime toDate = (fromDate != null) ? fromDate.plusDays(1) : null;
        if (fragment != null) {
            fragment.onSelectedDateChanged(fromDate, toDate);
        }
    }

    private BaseFragment getCurrentFragment() {
        // Looks up the fragment in the content container, where each tab's fragment is added; this
        // is null when none is there.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void updateLastUpdateTime() {
        // commit writes synchronously, so the timestamp is on disk before the tabs are built.
        mPreferences.edit().putLong(PREF_KEY_LAST_UPDATE_TIME, System.currentTimeMillis()).commit();
    }

    private long getLastUpdateTime() {
        // Defaults to 0 when no update has succeeded, so the first launch always requires one.
        return mPreferences.getLong(PREF_KEY_LAST_UPDATE_TIME, 0);
    }

    private boolean isUpdateRequired() {
        // For example, with the last update at 10:00, the check is false at 10:59 and true from
        // just after 11:00; if the clock is set back, the difference goes negative and no update
        // is due until it passes an hour again.
        return (System.currentTimeMillis() - getLastUpdateTime()) > UPDATE_INTERVAL;
    }

    private void setLastReadPushNotificationMessage(String message) {
        mPreferences.edit().putString(PREF_KEY_LAST_READ_PUSH_NOTIFICATION_MESSAGE, message).commit();
    }

    private String getLastReadPushNotificationMessage() {
        return mPreferences.getString(PREF_KEY_LAST_READ_PUSH_NOTIFICATION_MESSAGE, null);
    }

    private static DateTime createHorizontalCalendarStartDate() {
        // Midnight of the first day of the current month in the app's time zone.
        return startOfDay(DateTime.now().withZone(Wine365Application.DATE_TIME_ZONE)).withDayOfMonth(1);
    }

    private static DateTime createHorizontalCalendarEndDate(DateTime startDate) {
        return startDate.plusYears(1);
    }

    private static DateTime startOfDay(DateTime dateTime) {
        // Keeps the date and zone and zeroes every time field below the day.
        return dateTime.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    /**
     * Gives a tab's fragment a fixed lifecycle: it is created once on first selection under a
     * fixed tag, and after that it is detached and reattached rather than recreated.
     */
    private abstract class TabListener implements ActionBar.TabListener {

        private final String mTag;
        private BaseFragment mFragment;

        private TabListener(String tag) {
            mTag = tag;
            // Reuses a fragment that the manager restored under this tag, so recreating the
            // activity does not add a duplicate.
            mFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(mTag);
        }

        @Override
        public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment == null) {
                mFragment = onCreateFragment();
                ft.add(R.id.content, mFragment, mTag);
            } else {
                ft.attach(mFragment);
            }
            // Every tab switch pushes the current date span to the fragment being shown.
            dispatchOnSelectedDateChanged(mFragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                // Detaching keeps the fragment instance, so later reselection attaches this same
                // object.
                ft.detach(mFragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Do nothing.
        }

        protected abstract BaseFragment onCreateFragment();

    }

    /**
     * Refreshes the database through mDatabase.update(mApi) in doInBackground while a loading
     * dialog is shown, then reports the result through onSuccess or onException.
     */
    private class UpdateDatabaseTask extends Task<Void, Void> implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        private Dialog mLoadingDialog;

        @Override
        protected Void doInBackground() throws Exception {
            mDatabase.update(mApi);
            return null;
        }

        @Override
        protected void onPreExecute() {
            mLoadingDialog = Dialogs.showLoadingDialog(MainActivity.this, R.string.main_updating);
            // Cancelling the loading dialog stops the task.
            mLoadingDialog.setOnCancelListener(this);
        }

        @Override
        protected void onPostExecute() {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        @Override
        protected void onSuccess(Void result) {
            // Only a success resets the hourly timer; a failure leaves the update due, so the next
            // onStart retries it.
            updateLastUpdateTime();
            // The first success builds the tabs and handles the intent. Later successes only notify
            // the visible fragment.
            if (!mTabsCreated) {
                createTabs();
                handleIntent(getIntent());
            } else {
                dispatchOnDatabaseUpdated();
            }
        }

        @Override
        protected void onException(Exception e) {
            Log.e(TAG, "Failed to update database", e);
            // Dismissing the error dialog reaches onDismiss below, which closes the activity if no
            // tabs exist yet.
            Dialogs.showErrorDialog(MainActivity.this, e).setOnDismissListener(this);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            stop();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!mTabsCreated) {
                finish();
            }
        }

    }

}
