/*
 * Feeds events to StatisticalAnalysisService through onStartCommand, the way a push would, and
 * reads them back through its query methods. Queries answer through ResultCallback on a worker
 * thread, so each query gets a Result whose latch the test waits on. The cases cover daily counts
 * per intensity and region, the gaps between events grouped into bars, and deleting old records.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 34 and the queries behind jobs 35 and 36: what StatisticalAnalysisService records and reads back. */
@RunWith(RobolectricTestRunner.class)
public class StatisticalAnalysisServiceTest {
	static final long DAY = 86400000L, HOUR = 3600000L;
	static final int TOKYO = 27, SOYA = 0;   // prefectures in the Kanto and Hokkaido regions
	/**
	 * Midday UTC of yesterday. Dividing by DAY drops to UTC midnight, half a day is added, and
	 * subtracting a day keeps every offset used below in the past.
	 */
	static final long NOON = System.currentTimeMillis() / DAY * DAY + DAY / 2 - DAY;

	private StatisticalAnalysisService service;

	/** Collects what a query hands back on its worker thread. */
	static class Result implements ResultCallback {
		final CountDownLatch done = new CountDownLatch(1);
		LinkedList rows;
		/**
		 * Holds the number of lines deleted for a delete query, or the minutes per bar for an
		 * interval query.
		 */
		int value;

		public void onLabelsLoaded(String[] labels, LinkedList data) { rows = data; done.countDown(); }
		public void onRecordsDeleted(int lines) { value = lines; done.countDown(); }
		public void onRecordsLoaded(LinkedList data, int minutesPerBar, long last) { rows = data; value = minutesPerBar; done.countDown(); }

		Result await() throws InterruptedException {
			// Fails after ten seconds instead of hanging when the callback never comes.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}

	/** Starts the service with an event the way the push receiver does. */
	static void record(StatisticalAnalysisService service, long time, int region, int scale) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticalAnalysisService.class);
		intent.putExtra("time", time);
		intent.putExtra("region", region);
		intent.putExtra("scale", scale);
		// Called directly on the built service, so the record is written without the system
		// starting it. Start id 1 is reused every time.
		service.onStartCommand(intent, 0, 1);
	}

	@Before
	public void setUp() {
		service = Robolectric.buildService(StatisticalAnalysisService.class).create().get();
	}

	private LinkedList days(boolean largeRegions, int region) throws InterruptedException {
		Result result = new Result();
		service.queryPeriodGraph(-1000, largeRegions, region, result);
		return result.await().rows;
	}

	/** year, month, day, all, then the counts of intensity 0 or less, 1, 2, 3, 4, 5 or more */
	private static int[] day(long time, int... counts) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int[] row = new int[10];
		row[0] = c.get(Calendar.YEAR);
		row[1] = c.get(Calendar.MONTH) + 1;
		row[2] = c.get(Calendar.DATE);
		System.arraycopy(counts, 0, row, 3, counts.length);
		return row;
	}

	@Test
	public void dailyRowsCountEachDayByIntensityAndRegion() throws InterruptedException {
		record(service, NOON - 9 * DAY, TOKYO, 2);
		record(service, NOON - 6 * DAY, SOYA, 4);
		record(service, NOON - 2 * DAY, TOKYO, 1);
		record(service, NOON - 2 * DAY + HOUR, TOKYO, 3);
		record(service, NOON - 2 * DAY + HOUR, TOKYO, 1);   // the same event again, weaker: kept at 3

		LinkedList all = days(true, -1);
		assertEquals(3, all.size());
		// Day -9 has one event, counted in the intensity 2 column (the third count).
		assertArrayEquals(day(NOON - 9 * DAY, 1, 0, 0, 1, 0, 0, 0), (int[]) all.get(0));
		assertArrayEquals(day(NOON - 6 * DAY, 1, 0, 0, 0, 0, 1, 0), (int[]) all.get(1));
		// Two events that day: the intensity 1 one at noon, and the event an hour later, counted
		// once at its stronger intensity 3.
		assertArrayEquals(day(NOON - 2 * DAY, 2, 0, 1, 0, 1, 0, 0), (int[]) all.get(2));

		// Region 2 with largeRegions true keeps only the two Tokyo days. largeRegions false with
		// region 0 picks the single Soya day, and region 7 has none.
		assertEquals(2, days(true, 2).size());    // Kanto
		assertEquals(1, days(false, 0).size());   // northern Hokkaido
		assertEquals(0, days(true, 7).size());    // Kyushu
	}

	@Test
	public void intervalRowsCountGapsBetweenEventsAtTheMinimumIntensity() throws InterruptedException {
		long now = System.currentTimeMillis();
		record(service, now - 6 * HOUR, TOKYO, 3);
		record(service, now - 5 * HOUR, TOKYO, 1);
		record(service, now - 4 * HOUR, SOYA, 2);
		record(service, now - 1 * HOUR, TOKYO, 2);
		Result gaps = new Result();
		// The first argument is the lowest intensity counted, since the intensity 1 event is
		// dropped. Region -1 covers all regions, as it does in the daily query.
		service.queryIntensityGraph(2, 5, true, -1, gaps);
		gaps.await();
		// gaps of 120 and 180 minutes in bars of 10 minutes; the intensity 1 event is left out
		assertEquals(10, gaps.value);
		assertEquals(2, gaps.rows.size());
		// Rows are {bar index, count}. A 120-minute gap in bars of 10 minutes is bar 12, and the
		// 180-minute gap is bar 18.
		assertArrayEquals(new int[] { 12, 1 }, (int[]) gaps.rows.get(0));
		assertArrayEquals(new int[] { 18, 1 }, (int[]) gaps.rows.get(1));
	}

	@Test
	public void intervalBarsOfAMonthOrLongerCountWholeBars() throws InterruptedException {
		long now = System.currentTimeMillis();
		record(service, now - 800 * DAY, TOKYO, 3);
		record(service, now - 700 * DAY, TOKYO, 3);
		Result gaps = new Result();
		service.queryIntensityGraph(2, 5, true, -1, gaps);
		gaps.await();
		// 700 quiet days ask for bars of 43920 minutes; the gap of 100 days falls in bar 3
		assertEquals(43920, gaps.value);
		assertEquals(1, gaps.rows.size());
		assertArrayEquals(new int[] { 3, 1 }, (int[]) gaps.rows.get(0));
	}

	@Test
	public void deletingOldRecordsKeepsTheNewerOnes() throws InterruptedException {
		record(service, NOON - 70 * DAY, TOKYO, 2);
		record(service, NOON - 40 * DAY, SOYA, 3);
		record(service, NOON - 10 * DAY, TOKYO, 1);
		Result deleted = new Result();
		// Only the 70-day and 40-day records go. The 10-day record stays and becomes the one daily
		// row left.
		service.deleteOldRecords(-1, deleted);
		assertEquals(2, deleted.await().value);
		LinkedList left = days(true, -1);
		assertEquals(1, left.size());
		assertArrayEquals(day(NOON - 10 * DAY, 1, 0, 1, 0, 0, 0, 0), (int[]) left.get(0));
	}
}
