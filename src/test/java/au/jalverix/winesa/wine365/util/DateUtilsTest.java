/*
 * Checks the date and time strings shown on rows: a single date, a range that names the year once,
 * and a range across a new year that names both years. Times are shown in the app's zone, whatever
 * zone the DateTime carries.
 */
package au.jalverix.winesa.wine365.util;

import static org.junit.Assert.assertEquals;

import au.jalverix.winesa.wine365.Wine365Application;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DateUtilsTest {

	/**
	 * Builds whole-hour times directly in the app's zone, so no conversion is involved.
	 */
	private static DateTime date(int year, int month, int day, int hour) {
		return new DateTime(year, month, day, hour, 0, Wine365Application.DATE_TIME_ZONE);
	}

	@Test
	public void formatDateShowsTheYearOnceUnlessTheRangeCrossesIt() {
		assertEquals("13 Feb 2027", DateUtils.formatDate(date(2027, 2, 13, 11), date(2027, 2, 13, 16)));
		assertEquals("15 Jan to 5 Feb 2027", DateUtils.formatDate(date(2027, 1, 15, 17), date(2027, 2, 5, 20)));
		assertEquals("30 Dec 2026 to 2 Jan 2027", DateUtils.formatDate(date(2026, 12, 30, 17), date(2027, 1, 2, 20)));
		assertEquals("15 Jan 2027", DateUtils.formatDate(date(2027, 1, 15, 17), null));
		// Database dates come back in the device's zone: the days are still Adelaide's.
		DateTime nineAm = new DateTime(2027, 1, 19, 22, 30, DateTimeZone.UTC);
		// 22:30 UTC on 19 Jan plus the +10:30 offset the events carry in January is 9:00 AM on 20
		// Jan.
		assertEquals("20 Jan 2027", DateUtils.formatDate(nineAm, nineAm.plusHours(6)));
		// Starting an hour earlier, at 8:00 AM local time, still falls on 20 Jan.
		assertEquals("20 Jan 2027", DateUtils.formatDate(nineAm.minusHours(1), nineAm));
	}

	@Test
	public void formatTimeShowsAdelaideTimes() {
		// 06:30 UTC plus 10:30 is 5:00 PM, and three hours later is 8:00 PM.
		DateTime start = new DateTime(2027, 1, 15, 6, 30, DateTimeZone.UTC);
		assertEquals("5:00 PM to 8:00 PM", DateUtils.formatTime(start, start.plusHours(3)));
		assertEquals("5:00 PM", DateUtils.formatTime(start, null));
	}

}
