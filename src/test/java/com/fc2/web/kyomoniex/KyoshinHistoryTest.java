/*
 * Tests the history kept by EarthquakeHistoryService and the KyoshinHistory screen that binds to
 * it. Entry is a small Token sent as a Serializable extra, so tests choose each entry's time and
 * level. send() calls onStartCommand directly with an eqInfoType byte. openHistory registers that
 * same service's binder for bindService before building the activity. The tests cover trimming to
 * the history count, level filtering, newest-first order, survival across a new service instance,
 * and how repeated and newer EEW reports are handled. They also check the replay time a tap sets.
 * tearDown clears the static listeners a test installs.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fc2.web.kyomoniex.quake.EewHub;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.SourceListener;
import com.fc2.web.kyomoniex.quake.TimeSyncManager;
import com.fc2.web.kyomoniex.quake.Token;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 32, 33 and the history tap of job 8: EarthquakeHistoryService feeds KyoshinHistory. */
@RunWith(RobolectricTestRunner.class)
public class KyoshinHistoryTest {
	/** A history entry with a time and the intensity level that the list filter compares; each is its own event. */
	static class Entry implements Token, Serializable {
		/**
		 * Time in milliseconds; each entry in a test gets its own.
		 */
		final long time;
		final int level;

		Entry(long time, int level) {
			this.time = time;
			this.level = level;
		}

		/**
		 * isSameKind needs equal time and level, while isCompatible needs equal time but a
		 * different level. Both cast the other token to Entry, so a different Token type throws
		 * ClassCastException.
		 */
		public boolean isSameKind(Token other) { return ((Entry) other).time == time && ((Entry) other).level == level; }
		public boolean matchesLevel(int minimum) { return level >= minimum; }
		public boolean isCompatible(Token other) { return ((Entry) other).time == time && ((Entry) other).level != level; }
		public long getTime() { return time; }
		/**
		 * Entries never expire, so only the history count removes them.
		 */
		public boolean isExpired() { return false; }
		public String toString() { return "entry " + time; }
	}

	private Application app;
	private ServiceController<EarthquakeHistoryService> service;
	/**
	 * One hour back, so even the latest entry, 11 minutes later, lies in the past.
	 */
	private final long start = System.currentTimeMillis() - 3600000L;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		AppConfig.historyNumber.setValue(0);     // keep 10 entries
		AppConfig.eewListCondition.setValue(3);  // list intensity 1.5 (level 2) and up
		AppConfig.saveItems(app);
		service = Robolectric.buildService(EarthquakeHistoryService.class).create();
	}

	@After
	public void tearDown() {
		PlaybackMode.listener = null;
		EewHub.setSourceListener(null);
	}

	private void send(byte type, Entry entry) {
		Intent intent = new Intent(app, EarthquakeHistoryService.class);
		intent.putExtra("eqInfoType", type);
		if (entry != null) intent.putExtra("earthquakeInfo", entry);
		// Calling onStartCommand directly (startId 1) handles the entry on the test thread before
		// send returns.
		service.get().onStartCommand(intent, 0, 1);
	}

	/**
	 * Robolectric then hands this service's binder to the activity's bindService. Idling the main
	 * looper lets the connection callback and list fill run before the activity is returned.
	 */
	private KyoshinHistory openHistory() {
		Intent intent = new Intent(app, EarthquakeHistoryService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, EarthquakeHistoryService.class), service.get().onBind(intent));
		ActivityController<KyoshinHistory> controller = Robolectric.buildActivity(KyoshinHistory.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Times in adapter order; the list is empty when no adapter is set.
	 */
	private List<Long> shownTimes(KyoshinHistory activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		List<Long> times = new ArrayList<Long>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			times.add(((Token) adapter.getItem(i)).getTime());
		}
		return times;
	}

	@Test
	public void listShowsNewestFirstFilteredAndCutAtTheHistoryCount() {
		byte[] types = {2, 12, 13};
		for (int i = 0; i < 12; i++) {
			// Types cycle 2, 12, 13 and levels cycle 0 to 3; times are one minute apart, so no two
			// entries share a time.
			send(types[i % 3], new Entry(start + i * 60000L, i % 4));
		}
		KyoshinHistory activity = openHistory();
		// the two oldest went over the count of 10; levels 2 and 3 of what stays are listed
		List<Long> expected = new ArrayList<Long>();
		// Keeping 10 entries drops i = 0 and 1. Of i = 2 to 11, levels 2 and 3 are i = 2, 3, 6, 7,
		// 10, 11, so the list reads 11, 10, 7, 6, 3, 2 from newest.
		for (int i = 11; i >= 2; i--) {
			if (i % 4 >= 2) expected.add(start + i * 60000L);
		}
		assertEquals(expected, shownTimes(activity));

		// the history outlives the service, and type 4 clears it
		service.destroy();
		service = Robolectric.buildService(EarthquakeHistoryService.class).create();
		// A fresh service instance still sees the newest entry, i = 11, at getFromEnd(0).
		assertEquals(start + 11 * 60000L, service.get().getFromEnd(0).getTime());
		// Type 4 is sent with no earthquakeInfo extra.
		send((byte) 4, null);
		assertTrue(service.get().isHistoryEmpty());
	}

	/** Pushes an EEW report as GCM delivers it and hands what GcmIntentService starts for the history to it. */
	private void pushEew(long origin, String reportNumber, String epicenter) {
		String[] extras = {"type", "pga", "eew", "true", "startTime", "" + origin, "getTime", "" + origin,
			"maxPGA", "131072", "newEarthquake", "true", "regionList", "[13]", "reportNumber", reportNumber,
			"northLatitude", "" + 35 * 65536, "eastLongitude", "" + 139 * 65536, "epicenter", epicenter,
			"depth", "10km", "magnitude", "5.0", "maxStrength", "5", "maxIntensity", "5"};
		GcmIntentServiceTest.push(app, extras);
		// Drains every started service; only intents for EarthquakeHistoryService are delivered,
		// and the rest are discarded.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(EarthquakeHistoryService.class.getName())) {
				service.get().onStartCommand(started, 0, 1);
			}
		}
	}

	@Test
	public void pushedEewRepeatIsDroppedNewerReportReplacesAndAnotherEventGetsItsRow() {
		AppState.debugMode = false;
		// Trace: the Other event at start, then the event's report 2, the same report again, and
		// report 3. The repeat is dropped and report 3 replaces report 2, leaving two rows.
		pushEew(start, "1", "Other");
		pushEew(start + 1200000L, "2", "Event");
		pushEew(start + 1200000L, "2", "Event");   // repeat
		pushEew(start + 1200000L, "3", "Event");   // newer report of the same event
		EewInfo newest = (EewInfo) service.get().getFromEnd(0);
		assertEquals(3, newest.reportNum);
		assertEquals(start, service.get().getFromEnd(1).getTime());
		// Asking past the last entry returns null instead of throwing.
		assertEquals(null, service.get().getFromEnd(2));
	}

	@Test
	public void tapReplaysFromTwelveSecondsBeforeTheEvent() {
		final List<String> notes = new ArrayList<String>();
		// A dynamic proxy records the second argument of each onSourcePair call. Any method
		// returning boolean answers false, and others answer null.
		EewHub.setSourceListener((SourceListener) Proxy.newProxyInstance(SourceListener.class.getClassLoader(),
				new Class[] { SourceListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onSourcePair")) notes.add((String) args[1]);
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
		// A primary offset of 500 ms is subtracted on top of the 12 s lead in the expected target.
		PlaybackMode.listener = new TimeSyncManager() {
			@Override
			public int getPrimaryOffset() {
				return 500;
			}
		};
		send((byte) 2, new Entry(start, 3));
		send((byte) 2, new Entry(start + 60000L, 3));
		KyoshinHistory activity = openHistory();

		// Position 1 of the newest-first list is the older entry, at start.
		shadowOf((ListView) activity.findViewById(R.id.listView1)).performItemClick(1);

		// With start as the event time: start - 12000 - 500, that is start - 12500.
		assertTrue(notes.contains("set playback mode targetTime=" + (start - 12000L - 500)));
		assertTrue(activity.isFinishing());
	}
}
