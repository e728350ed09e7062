/*
 * Starts every test from a database filled by a successful update from the application's API, and
 * releases it afterwards. The tests then rewrite the JSON files in mData and update again. They
 * check that a parse failure changes no table, that null start or end times drop only an event's
 * sessions, and how planner keys select individual sessions.
 */
package au.jalverix.winesa.wine365.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.jalverix.winesa.wine365.AppTest;
import au.jalverix.winesa.wine365.Planner;
import au.jalverix.winesa.wine365.Wine365Application;
import au.jalverix.winesa.wine365.model.Session;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppTest {

	private Wine365Application mApp;
	private Database mDatabase;

	/**
	 * After this update there are 2 categories, 3 events and 4 sessions for event 102, the counts
	 * the tests assert against.
	 */
	@Before
	public void update() throws Exception {
		mApp = (Wine365Application) RuntimeEnvironment.getApplication();
		mDatabase = Database.acquire(mApp);
		mDatabase.update(mApp.getApi());
	}

	/**
	 * Pairs with the acquire in update(), so each test gives back the database it took.
	 */
	@After
	public void release() {
		mDatabase.release();
	}

	@Test
	public void failedUpdateKeepsEveryTableAndThrowsTheParseError() throws Exception {
		// The categories file alone is valid and adds category 9, while events.json is cut off in
		// the middle of an object.
		Files.write(new File(mData, "categories.json").toPath(), "{\"9\": {\"ID\": 9, \"title\": \"New\"}}".getBytes("UTF-8"));
		Files.write(new File(mData, "events.json").toPath(), "[{\"ID\": 1, ".getBytes("UTF-8"));
		try {
			mDatabase.update(mApp.getApi());
			// This is reached only if update() does not throw; the AssertionError from fail() is
			// not caught by the JsonParseException clause.
			fail();
		} catch (JsonParseException expected) {
		}
		// Category 9 is absent even though its file parsed, so a failure in any part leaves all
		// tables as they were.
		assertEquals(2, mDatabase.getAllCategories().asList().size());
		assertEquals(3, mDatabase.getAllEvents().asList().size());
		assertEquals(4, mDatabase.getSessions(102).asList().size());
	}

	@Test
	public void eventsWithoutStartOrEndStillUpdate() throws Exception {
		File events = new File(mData, "events.json");
		// Sets 101's end and 103's start to null and leaves 102's times untouched.
		Files.write(events.toPath(), new String(Files.readAllBytes(events.toPath()), "UTF-8")
				.replace("\"end\": \"2027-02-13T16:00:00+10:30\"", "\"end\": null")
				.replace("\"start\": \"2027-03-06T11:00:00+10:30\"", "\"start\": null").getBytes("UTF-8"));
		mDatabase.update(mApp.getApi());
		// Both events are kept, without sessions.
		assertEquals(3, mDatabase.getAllEvents().asList().size());
		assertTrue(mDatabase.getSessions(101).asList().isEmpty());
		assertTrue(mDatabase.getSessions(103).asList().isEmpty());
		assertEquals(4, mDatabase.getSessions(102).asList().size());
	}

	@Test
	public void sessionsInPlannerMatchAllThreeKeyParts() throws Exception {
		// An empty key set yields no sessions, not all of them.
		assertTrue(mDatabase.getSessions(Collections.<Planner.Key>emptySet()).asList().isEmpty());

		List<Session> weekly = mDatabase.getSessions(102).asList();
		Planner planner = mApp.getPlanner();
		// Only the second of 102's four weekly sessions is planned, so the result holds two
		// sessions, not five.
		planner.addSession(weekly.get(1));
		planner.addSession(mDatabase.getFirstSession(101));
		List<Session> planned = mDatabase.getSessions(planner.getSessionKeys()).asList();
		assertEquals(2, planned.size());
		// Results come in start date order: 102's 22 Jan session before 101's 13 Feb one.
		assertEquals(weekly.get(1).getStartDate(), planned.get(0).getStartDate());
		assertEquals(101, planned.get(1).getEvent().getId());

		// The range from the start of 22 Jan to the start of 23 Jan drops 101's planned session
		// and keeps 102's.
		DateTime day = weekly.get(1).getStartDate().withTimeAtStartOfDay();
		List<Session> onDay = mDatabase.getSessions(day, day.plusDays(1), planner.getSessionKeys()).asList();
		assertEquals(1, onDay.size());
		assertEquals(102, onDay.get(0).getEvent().getId());
	}

}
