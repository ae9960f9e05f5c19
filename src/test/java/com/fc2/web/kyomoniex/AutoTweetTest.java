package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.RouteCandidate;
import com.fc2.web.kyomoniex.servers.StandInServer;
import com.fc2.web.kyomoniex.servers.TwitterServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 31: with automatic tweets on, an alert is tweeted: in push mode its text (TweetTask), in
 * resident mode with the map image (KmexService.onLog, TweetImageTask).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoTweetTest {
	private TwitterServer server;
	private int before;

	@Before
	public void authorise() throws Exception {
		server = TwitterServer.shared(); // before twitter4j reads its configuration
		forgetTokens();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig.init(activity);
		AppConfig.automaticTweets.setValue(1);
		AppConfig.tweetHeader.setString("");
		AppConfig.tweetTail.setString("#quake");
		TweetSender.authorize(activity);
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
		for (int i = 0; i < 100 && server.posts().size() == before; i++) {
			Thread.sleep(100);
		}
		List<TwitterServer.Post> posts = server.posts();
		assertEquals(before + 1, posts.size());
		return posts.get(before);
	}

	@Test
	public void aPushedEewIsTweeted() throws Exception {
		long t = System.currentTimeMillis();
		EewInfo eew = EewInfo.fromFields("" + (t - 1000), "" + t, "131072", "true", "[13]", "1", "" + 35 * 65536,
			"" + 139 * 65536, "Tokyo", "10km", "5.0", "5", "5");
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), EarthquakeNotificationService.class)
			.putExtra("eqInfoType", (byte) 12).putExtra("earthquakeInfo", eew);
		Robolectric.buildService(EarthquakeNotificationService.class, intent).create().startCommand(0, 1);
		assertEquals(eew.getTitle() + " #quake", nextPost().text);
	}

	@Test
	public void aReportInResidentModeIsTweetedWithTheMap() throws Exception {
		StandInServer monitoring = new StandInServer(new File("stubs/servers/example-scenario.txt")).start();
		monitoring.useAsProxy();
		AppState.debugMode = true;
		ServiceController<KmexService> service = Robolectric.buildService(KmexService.class).create();
		try {
			// The map of the report, as Earthquake hands it on with the report's text.
			long t = EewClock.estimateNow() - 3000;
			RouteCandidate map = new RouteCandidate(0, 0, EewSource.getCurrent().buildAcmapSUrl(t), new ArrayList(), new ArrayList(), new ArrayList());
			map.timestamp = t;
			service.get().onLog("Report: intensity 3 in Miyagi", map);
			TwitterServer.Post post = nextPost();
			assertEquals("Report: intensity 3 in Miyagi #quake", post.text);
			assertNotNull(post.media);
			Bitmap image = BitmapFactory.decodeByteArray(post.media, 0, post.media.length);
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
