/*
 * Drives TweetSender end to end against the shared TwitterServer. Each test opens the
 * authorisation URL that TweetSender hands to the browser and reads the PIN from it. It then
 * completes authorisation with that PIN and checks what the server recorded. Tokens live in
 * TweetSender statics and in AppConfig, so both are cleared before each test and the statics again
 * after it. The server keeps earlier posts, so tests count posts before sending and read only the
 * newest one.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fc2.web.kyomoniex.servers.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import twitter4j.TwitterException;

/**
 * TweetSender against the Twitter stand-in: image tweets (the statistics graph, the map), the
 * wrong-PIN and unauthorised paths, and the text rule of the automatic tweets. The settings page's
 * own path is in OptionMenuTwitterTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweetSenderTest {
	private TwitterServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The server is shared and keeps every earlier test's posts, which is why the tests
		// compare post counts instead of expecting an empty list.
		server = TwitterServer.shared(); // before twitter4j reads its configuration
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig.init(activity);
		// Each test starts unauthorised, as on a fresh install.
		AppConfig.oauthAccessToken.setString(null);
		AppConfig.oauthAccessTokenSecret.setString(null);
		AppConfig.tweetHeader.setString("");
		// Every expected tweet below ends in " #quake" because of this tail, and the header stays
		// empty unless a test sets it.
		AppConfig.tweetTail.setString("#quake");
		// Called here as well as after each test, so a test begins with no tokens even when an
		// earlier test class left some behind.
		forgetTokens();
	}

	/** TweetSender keeps its tokens in statics, which outlive a test; other tests start from none too. */
	@After
	public void forgetTokens() {
		TweetSender.requestToken = null;
		TweetSender.accessToken = null;
		// twitter may still be null if nothing has created it yet; clearing its access token keeps
		// an earlier authorisation from carrying into the next send.
		if (TweetSender.twitter != null) TweetSender.twitter.setOAuthAccessToken(null);
	}

	/** Opens the page TweetSender sends the browser to and reads the PIN it shows. */
	private String pinShown() throws Exception {
		TweetSender.authorize(activity);
		// authorize must have started the browser intent; if none was started,
		// getNextStartedActivity gives null and pinOnPage fails.
		return pinOnPage(shadowOf(activity).getNextStartedActivity());
	}

	/** Reads the PIN that the stand-in's authorisation page, opened by the browser intent, shows. */
	static String pinOnPage(Intent browser) throws Exception {
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String page;
		// The authorisation page is fetched over HTTP from the URL held in the intent's data.
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The PIN is the run of digits that follows oauth_pin"> and ends at the next "<", so
		// ">1234<" gives "1234".
		Matcher m = Pattern.compile("oauth_pin\">(\\d+)<").matcher(page);
		// The whole page is the failure message, so a missing PIN shows what the server actually
		// served.
		assertTrue(page, m.find());
		return m.group(1);
	}

	private TwitterServer.Post lastPost(int countBefore) {
		List<TwitterServer.Post> posts = server.posts();
		// Exactly one new post must have arrived since countBefore was taken.
		assertEquals(countBefore + 1, posts.size());
		return posts.get(posts.size() - 1);
	}

	@Test
	public void aBitmapTweetArrivesWithItsImage() throws Exception {
		TweetSender.completeAuthorization(pinShown());
		Bitmap graph = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		graph.eraseColor(Color.BLUE);
		int before = server.posts().size();
		// run is called directly, so the upload finishes on the test thread before the server is
		// read; the tail is appended after a space.
		new BitmapTweetTask(activity, "graph 2024", graph).run();
		TwitterServer.Post post = lastPost(before);
		assertEquals("graph 2024 #quake", post.text);
		// Decoding the uploaded bytes checks that the image arrived with its 320x200 size and that
		// its centre pixel (160,100) is still blue.
		Bitmap got = BitmapFactory.decodeByteArray(post.media, 0, post.media.length);
		assertEquals(320, got.getWidth());
		assertEquals(200, got.getHeight());
		assertEquals(Color.BLUE, got.getPixel(160, 100));
	}

	@Test
	public void aWrongPinIsRefusedAndTheRightOneStillAuthorises() throws Exception {
		String pin = pinShown();
		try {
			// Prefixing "wrong" gives a PIN that cannot match, and the server answers with status
			// 401.
			TweetSender.completeAuthorization("wrong" + pin);
			fail("a wrong PIN was accepted");
		} catch (TwitterException e) {
			assertEquals(401, e.getStatusCode());
		}
		assertFalse(TweetSender.isAuthorized());
		int before = server.posts().size();
		try {
			// With no access token, send must throw before anything reaches the server, which the
			// unchanged post count confirms.
			new TweetSender("not yet").send();
			fail("sent without authorisation");
		} catch (TwitterException expected) {
		}
		assertEquals(before, server.posts().size());
		// The held request token is kept, so the PIN can be typed again.
		TweetSender.completeAuthorization(pin);
		// The PIN from the first page is still accepted after the refused attempt.
		assertTrue(TweetSender.isAuthorized());
		// Authorising again, after a tweet, takes a fresh request token.
		new TweetSender("authorised").send();
		// pinShown calls authorize again, so this PIN belongs to a new request token.
		TweetSender.completeAuthorization(pinShown());
		new TweetSender("authorised again").send();
		// lastPost(before + 1) expects two posts since before: "authorised" and this one.
		assertEquals("authorised again #quake", lastPost(before + 1).text);
	}

	@Test
	public void aLongTweetGetsHeaderAndFooterAndIsCutAtTheLastSpace() throws Exception {
		TweetSender.completeAuthorization(pinShown());
		AppConfig.tweetHeader.setString("[EEW]");
		// The words word0 to word39 make 269 characters, and with "[EEW] " and " #quake" the full
		// text is 282, well past the limit.
		StringBuilder words = new StringBuilder("word0");
		for (int i = 1; i < 40; i++) words.append(" word").append(i);
		int before = server.posts().size();
		new TweetSender(words.toString()).send();
		String text = lastPost(before).text;
		// Header, message and footer, cut at the last space within 137 characters.
		String full = "[EEW] " + words + " #quake";
		// lastIndexOf(' ', 137) searches backward from index 137, so no word is split; here the
		// cut falls inside the message and " #quake" is dropped with the rest.
		assertEquals(full.substring(0, full.lastIndexOf(' ', 137)), text);
		assertTrue(text.length() <= 137);
	}
}
