/*
 * Authorises TweetSender against the shared TwitterServer before each test, then drives an event
 * through EarthquakeNotificationService or KmexService and waits for the new post. The post count
 * read right after authorisation is the baseline for nextPost, so every positive case must produce
 * exactly one new post. forgetTokens serves both as the first step of setup and as the teardown.
 * This keeps TweetSender's static tokens and AppState.debugMode from carrying over between tests.
 * Tests that use the monitoring StandInServer clear the proxy properties it sets in their finally
 * blocks.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.TweetMap;
import com.fc2.web.kyomoniex.servers.StandInServer;
import com.fc2.web.kyomoniex.servers.TwitterServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 31: with automatic tweets on, an alert is tweeted: in push mode its text (TweetTask), in
 * resident mode with the map image (KmexService.onLog, TweetImageTask), and a revised intensity
 * report with the map of the open screen (KyoshinMonitorEx.enqueueEvent); with them off, nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoTweetTest {
	/**
	 * Obtained before anything else so that twitter4j picks up its configuration.
	 */
	private TwitterServer server;
	/**
	 * Number of posts on the server once authorisation is done; nextPost expects exactly one more.
	 */
	private int before;

	@Before
	public void authorise() throws Exception {
		server = TwitterServer.shared(); // before twitter4j reads its configuration
		forgetTokens();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig.init(activity);
		// Value 1 turns automatic tweets on for every test. With an empty header and a tail of
		// "#quake", the expected text is the body followed by " #quake".
		AppConfig.automaticTweets.setValue(1);
		AppConfig.tweetHeader.setString("");
		AppConfig.tweetTail.setString("#quake");
		TweetSender.authorize(activity);
		// Finishes OAuth with the PIN read from the page that authorize started as an activity.
		TweetSender.completeAuthorization(TweetSenderTest.pinOnPage(shadowOf(activity).getNextStartedActivity()));
		before = server.posts().size();
	}

	/** TweetSender keeps its tokens in statics, which outlive a test; other tests start from none too. */
	@After
	public void forgetTokens() {
		AppState.debugMode = false;
		TweetSender.requestToken = null;
		TweetSender.accessToken = null;
		if (TweetSender.twitter != null) TweetSender.twitter.setOAuthAccessToken(null);
	}

	/** The tweet that arrives within 10 s, or a failure. */
	private TwitterServer.Post nextPost() throws InterruptedException {
		// Polls up to 100 times at 100 ms, so at most 10 s, and stops as soon as the count moves.
		for (int i = 0; i < 100 && server.posts().size() == before; i++) {
			Thread.sleep(100);
		}
		List<TwitterServer.Post> posts = server.posts();
		// A second extra post fails here as well as a missing one.
		assertEquals(before + 1, posts.size());
		return posts.get(before);
	}

	@Test
	public void aPushedEewIsTweeted() throws Exception {
		long t = System.currentTimeMillis();
		// Latitude and longitude are passed as whole degrees times 65536, the same fixed-point
		// form Coordinate takes elsewhere.
		EewInfo eew = EewInfo.fromFields("" + (t - 1000), "" + t, "131072", "true", "[13]", "1", "" + 35 * 65536,
			"" + 139 * 65536, "Tokyo", "10km", "5.0", "5", "5");
		// Type byte 12 carries an EewInfo, as in the notification service's own tests.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), EarthquakeNotificationService.class)
			.putExtra("eqInfoType", (byte) 12).putExtra("earthquakeInfo", eew);
		Robolectric.buildService(EarthquakeNotificationService.class, intent).create().startCommand(0, 1);
		// The tweet is the EEW title with the configured tail appended.
		assertEquals(eew.getTitle() + " #quake", nextPost().text);
	}

	/** Pushes a revised intensity report as GCM delivers it, and runs the notification service that it starts. */
	private void pushIntensityReport(Application app) {
		String now = "" + System.currentTimeMillis();
		String[] extras = {"type", "int", "startTime", now, "getTime", now, "maxPGA", "131072", "maxJmaIntIndex", "4",
			"increaseMaxJmaInt", "true", "reportJmaIntIndexByRegion", "8192", "jmaIntIndexByRegion", "0000000000000400"};
		// The empty loop drains services the screen started earlier, so only those started by this
		// push are examined below.
		while (shadowOf(app).getNextStartedService() != null) {
			// services the screen started before
		}
		GcmIntentServiceTest.push(app, extras);
		// Only EarthquakeNotificationService intents are run; other started services are consumed
		// and ignored.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(EarthquakeNotificationService.class.getName())) {
				Robolectric.buildService(EarthquakeNotificationService.class, started).create().startCommand(0, 1);
			}
		}
	}

	@Test
	public void anIntensityReportWhileTheScreenIsOpenIsTweetedWithTheMapOnlyWithAutomaticTweets() throws Exception {
		StandInServer monitoring = new StandInServer(new File("stubs/servers/example-scenario.txt")).start();
		monitoring.useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		// The system's part: the services the screen binds.
		Intent bind = new Intent(app, KmexService.class), bindHistory = new Intent(app, EarthquakeHistoryService.class);
		ServiceController<KmexService> service = Robolectric.buildService(KmexService.class, bind).create();
		// Registers the service's binder so the activity's bindService receives this very
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, KmexService.class), service.get().onBind(bind));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindHistory, new ComponentName(app, EarthquakeHistoryService.class),
			Robolectric.buildService(EarthquakeHistoryService.class, bindHistory).create().get().onBind(bindHistory));
		try {
			KyoshinMonitorEx monitor = Robolectric.buildActivity(KyoshinMonitorEx.class).setup().get();
			// Waits up to 300 rounds of 100 ms looper time plus 100 ms sleep for the first wave
			// bitmap, since the tweet needs the open screen's map.
			for (int i = 0; i < 300 && monitor.lastWaveBitmap == null; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(100);
			}
			AppConfig.automaticTweets.setValue(0);
			pushIntensityReport(app);
			// No post can be awaited here, so a fixed 2 s wait gives an unwanted tweet time to
			// arrive before the count is checked.
			Thread.sleep(2000);
			assertEquals(before, server.posts().size());

			AppConfig.automaticTweets.setValue(1);
			pushIntensityReport(app);
			// With automatic tweets on, the post must carry an image.
			assertNotNull(nextPost().media);
		} finally {
			service.destroy();
			monitoring.stop();
			// Cleared so that later tests connect without the proxy that useAsProxy set.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void aReportInResidentModeIsTweetedWithTheMap() throws Exception {
		StandInServer monitoring = new StandInServer(new File("stubs/servers/example-scenario.txt")).start();
		monitoring.useAsProxy();
		// Reset to false by forgetTokens after the test.
		AppState.debugMode = true;
		ServiceController<KmexService> service = Robolectric.buildService(KmexService.class).create();
		try {
			// The map of the report, as Earthquake hands it on with the report's text.
			long t = EewClock.estimateNow() - 3000;
			// Score and maxPga are 0 with empty area lists; the image comes from the URL built for
			// time t.
			TweetMap map = new TweetMap(0, 0, EewSource.getCurrent().buildAcmapSUrl(t), new ArrayList(), new ArrayList(), new ArrayList());
			map.timestamp = t;
			service.get().onImageTweet("Report: intensity 3 in Miyagi", map);
			TwitterServer.Post post = nextPost();
			assertEquals("Report: intensity 3 in Miyagi #quake", post.text);
			assertNotNull(post.media);
			Bitmap image = BitmapFactory.decodeByteArray(post.media, 0, post.media.length);
			// The decoded attachment must be a 352 by 400 image.
			assertEquals(352, image.getWidth());
			assertEquals(400, image.getHeight());
		} finally {
			service.destroy();
			monitoring.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
