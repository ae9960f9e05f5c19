/*
 * Tests that an EEW arriving two ways ends up as an EewInfo on EewFeed's listener, which pushes
 * every info into a blocking queue. Setup resets the shared statics (debug mode,
 * PlaybackMode.listener and both EEW settings), installs the queueing QuakeTracker, and builds
 * OptionMenu on its notification page. forgetTokens undoes that static state after each test. One
 * test authorises Twitter, switches reception on, and posts tweets until the stream delivers one.
 * The other selects a row of the EEW test spinner and reads back the sample it dispatches; both
 * compare fields, with coordinates held scaled by 65536.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fc2.web.kyomoniex.quake.EewFeed;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.QuakeTracker;
import com.fc2.web.kyomoniex.servers.TwitterServer;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5 in resident mode: an EEW from the followed Twitter account's stream, and one from the
 * settings' sample CSV row, reaches EewFeed's listener. The hypo JSON path is in PipelineTest.
 */
@RunWith(RobolectricTestRunner.class)
public class EewFeedTest {
	/**
	 * A LinkedBlockingQueue lets the listener add from whatever thread dispatches the EEW while
	 * the test thread polls, with or without a timeout.
	 */
	private final BlockingQueue<EewInfo> received = new LinkedBlockingQueue<EewInfo>();
	private TwitterServer server;
	private OptionMenu menu;

	@Before
	public void openNotificationPage() throws Exception {
		server = TwitterServer.shared(); // before twitter4j reads its configuration
		// The @After method is run first as well, so tokens or a listener left in statics by an
		// earlier test, even one that failed before its teardown, are gone before this page is
		// built.
		forgetTokens();
		AppState.debugMode = true;
		PlaybackMode.listener = null;
		AppConfig.init(RuntimeEnvironment.getApplication());
		// Both settings are set to 0 before the page is built, so the later click or spinner
		// selection is the only change the test makes to them.
		AppConfig.receiveEew.setValue(0);
		AppConfig.eewTest.setValue(0);
		// Only updateEew is overridden; each info it is given is queued for the assertions.
		EewFeed.setListener(new QuakeTracker() {
			@Override
			public void updateEew(EewInfo info) {
				received.add(info);
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionMenu.class);
		// The SELECT extra opens the menu on the notification page, whose rows include the
		// receiveEew and eewTest controls that widget() looks up.
		intent.putExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", R.id.item_notification);
		menu = Robolectric.buildActivity(OptionMenu.class, intent).setup().get();
	}

	/** TweetSender keeps its tokens in statics, which outlive a test; other tests start from none too. */
	@After
	public void forgetTokens() {
		AppState.debugMode = false;
		EewFeed.setListener(null);
		TweetSender.requestToken = null;
		TweetSender.accessToken = null;
		if (TweetSender.twitter != null) TweetSender.twitter.setOAuthAccessToken(null);
	}

	/**
	 * Walks the OptionMenu list and returns the second child of the first row whose first child is
	 * a TextView whose text equals the item's title. Rows that are not ViewGroups are skipped. An
	 * absent title fails the test with AssertionError instead of returning null.
	 */
	private View widget(PreferenceItem item) {
		ViewGroup list = (ViewGroup) menu.findViewById(R.id.OptionMenu);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
					&& ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(item.getTitle())) {
				return ((ViewGroup) row).getChildAt(1);
			}
		}
		throw new AssertionError("no row " + item.getTitle());
	}

	@Test
	public void aTweetOfTheFollowedAccountIsDispatched() throws Exception {
		// Authorise with the PIN the stand-in's page shows.
		TweetSender.authorize(menu);
		// pinOnPage reads the PIN from the activity that authorize started. completeAuthorization
		// then sets TweetSender's static tokens, which forgetTokens clears afterwards.
		TweetSender.completeAuthorization(TweetSenderTest.pinOnPage(shadowOf(menu).getNextStartedActivity()));
		// The resident service's start finds Twitter unreachable, so the follow lookup fails.
		int port = URI.create(server.baseUrl()).getPort();
		server.stop();
		new UpdateSettingsRunnable(null).run();
		server.start(port);
		// Switching EEW reception on starts the stream (TwitterInitTask).
		widget(AppConfig.receiveEew).performClick();
		String tweet = "[EEW] ID：20240101161010 SEQ：3 震源地：能登半島沖 緯度：37.5 経度：137.2 震源深さ：10km "
				+ "発生日時：2024/01/01 16:10:10 マグニチュード：7.4 最大震度：6強 #yurekuru";
		EewInfo eew = null;
		// The stream connects in the background: tweet until it is heard.
		for (int i = 0; i < 50 && eew == null; i++) {
			server.postAs("yurekuru", tweet);
			eew = received.poll(200, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no EEW from the stream", eew);
		assertEquals("能登半島沖", eew.regionName);
		// Latitude is kept in 16.16 fixed point: 37.5 is stored as 2457600, and dividing by
		// 65536.0 gives it back within 1e-4.
		assertEquals(37.5, eew.latitude / 65536.0, 1e-4);
		assertEquals("7.4", eew.magnitude);
		assertEquals(8, eew.displayIntensity);
		assertEquals(3, eew.reportNum);
		assertEquals("yurekuru", eew.source);
	}

	@Test
	public void theEewTestRowDispatchesASampleCsvLine() {
		Spinner row = (Spinner) widget(AppConfig.eewTest);
		row.setSelection(2);
		// The selection listener is called directly with position 2, so the sample is dispatched
		// on this thread before poll(), which does not wait.
		row.getOnItemSelectedListener().onItemSelected(row, null, 2, 2);
		EewInfo eew = received.poll();
		assertNotNull(eew);
		assertEquals("岩手県沖", eew.regionName);
		// Longitude uses the same 65536 scale as latitude.
		assertEquals(142.3, eew.longitude / 65536.0, 1e-4);
		assertEquals("30km", eew.depth);
		assertEquals("4.9", eew.magnitude);
		assertEquals(3, eew.displayIntensity);
		assertEquals(2, eew.reportNum);
		assertEquals("ND20131227193128", eew.reportId);
	}
}
