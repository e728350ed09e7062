/*
 * Sets up and tears down each Robolectric test so that the app talks only to a local EventsServer
 * over a private copy of the data. The setup fixes the clock, copies the data tree, starts the
 * server, and points the http proxy properties at the server's port. The teardown stops the
 * server, restores the system clock and clears Database's static instance, so no state survives
 * into the next test. The static helpers fill the database through the real update path, reach the
 * menu that ActionBarSherlock built, and pump the main looper while background work finishes.
 */
package au.jalverix.winesa.wine365;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import au.jalverix.winesa.wine365.db.Database;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.EventsServer;

/**
 * Runs the app in Robolectric against the stand-in events server, serving a copy of stubs/data
 * that a test may change, reached through the JVM's proxy settings. Joda's clock is fixed a month
 * before the sample events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Ten in the morning in Adelaide time, the zone the app uses to show dates.
	 */
	static final DateTime NOW = new DateTime(2026, 12, 15, 10, 0, Wine365Application.DATE_TIME_ZONE);

	@Rule
	public TemporaryFolder mTemporaryFolder = new TemporaryFolder();

	protected File mData;
	protected EventsServer mServer;

	@Before
	public void startServer() throws IOException {
		// Fixed before anything reads Joda's clock, so all the app's date logic sees NOW.
		DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
		mData = mTemporaryFolder.newFolder("data");
		Path source = Paths.get("stubs/data");
		// Files.walk visits a directory before its contents, so each folder exists before files
		// are copied into it. The try-with-resources closes the walk.
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Maps each source path to the same relative path under mData; for example, a file
				// at stubs/data/x.json goes to mData/x.json.
				Path target = mData.toPath().resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		mServer = EventsServer.start(mData, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is read back from the running server rather than assumed.
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
	}

	@After
	public void stopServer() {
		mServer.stop();
		// Restores the real clock for whatever runs after this test.
		DateTimeUtils.setCurrentMillisSystem();
		// The next test's application opens its own database.
		ReflectionHelpers.setStaticField(Database.class, "sDatabase", null);
	}

	/**
	 * Fills the database from the stand-in server through the app's own update.
	 */
	static Wine365Application fillDatabase() throws Exception {
		Wine365Application app = (Wine365Application) RuntimeEnvironment.getApplication();
		// The database is released once the update finishes. The app is returned so that callers
		// can reach its planner or API.
		Database db = Database.acquire(app);
		db.update(app.getApi());
		db.release();
		return app;
	}

	/**
	 * The options menu that ActionBarSherlock built for the activity, whose items run the app's
	 * own listeners.
	 */
	static Menu optionsMenu(SherlockFragmentActivity activity) {
		// Reads ActionBarSherlock's private fields mSherlock and mMenu by name; a rename in that
		// library would break this helper.
		Object sherlock = ReflectionHelpers.getField(activity, "mSherlock");
		return ((MenuWrapper) ReflectionHelpers.getField(sherlock, "mMenu")).unwrap();
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks work.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1500 rounds of a 10 ms sleep, about 15 seconds plus the time spent idling. Each
		// sleep lets background threads progress, and idle() then runs whatever they posted to the
		// main thread.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a condition that became true in the last round still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out");
		}
	}

}
