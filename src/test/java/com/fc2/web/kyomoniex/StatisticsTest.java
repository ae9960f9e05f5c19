/*
 * Opens the statistics activity against a service built inside the test, with events recorded into
 * it beforehand. The graphs are read back as bitmaps and judged by the colour at the foot of each
 * bar. The activity binds the service, so openStatistics registers that same instance's binder
 * before the activity starts. Graphs are drawn asynchronously, so each spinner change is followed
 * by waiting until the ImageView shows a new bitmap object. Further tests check the delete
 * dialog's report and that the tweet button posts the graph as PNG media to the local
 * TwitterServer.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.fc2.web.kyomoniex.servers.TwitterServer;

/** Jobs 35 to 37: StaisticalAnalysisActivity graphs, deletes and tweets what the service recorded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1000dp")
public class StatisticsTest {
	private static final long DAY = StatisticalAnalysisServiceTest.DAY, HOUR = StatisticalAnalysisServiceTest.HOUR;
	private static final int TOKYO = StatisticalAnalysisServiceTest.TOKYO, SOYA = StatisticalAnalysisServiceTest.SOYA;

	private Application app;
	private StatisticalAnalysisService service;
	/**
	 * Shares the service test's noon, so record times fall mid-day just as they do there.
	 */
	private final long noon = StatisticalAnalysisServiceTest.NOON;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(StatisticalAnalysisService.class).create().get();
	}

	/**
	 * TweetSender's tokens are static, and the tweet test authorises, so they are cleared after
	 * every test.
	 */
	@After
	public void forgetTokens() {
		TweetSender.requestToken = null;
		TweetSender.accessToken = null;
		if (TweetSender.twitter != null) TweetSender.twitter.setOAuthAccessToken(null);
	}

	private void record(long time, int region, int scale) {
		StatisticalAnalysisServiceTest.record(service, time, region, scale);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds, each taking 50 ms of real time and advancing 200 ms of main-looper
		// time, about five seconds of real time in all.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(condition.getAsBoolean());
	}

	private StaisticalAnalysisActivity openStatistics() throws InterruptedException {
		Intent intent = new Intent(app, StatisticalAnalysisService.class);
		// Registers this test's service, so the activity's bind reaches the instance holding the
		// recorded events.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, StatisticalAnalysisService.class), service.onBind(intent));
		ActivityController<StaisticalAnalysisActivity> controller =
				Robolectric.buildActivity(StaisticalAnalysisActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the window focus, as a real launch would, after the looper has settled.
		controller.windowFocusChanged(true);
		return controller.get();
	}

	private static Bitmap shownGraph(StaisticalAnalysisActivity activity) {
		Drawable drawable = ((ImageView) activity.findViewById(R.id.graph_image)).getDrawable();
		// Null until a graph has been set. The cast assumes the image is always a BitmapDrawable.
		return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
	}

	/** The colour at the foot of each bar, left to right, along the row just above the x axis. */
	private static List<Integer> barFeet(Bitmap bitmap) {
		// The row and the x range are fixed offsets from the bitmap edges. If the graph's margins
		// change, the scan will miss the bar feet.
		int y = bitmap.getHeight() - 100 - 2;
		List<Integer> feet = new ArrayList<Integer>();
		int previous = 0;
		for (int x = 62; x < bitmap.getWidth() - 102; x++) {
			int pixel = bitmap.getPixel(x, y);
			if (Color.alpha(pixel) != 255 || pixel == Color.GRAY) pixel = 0;   // edges and frame
			// A colour is recorded each time the scan moves onto a new non-background colour. Two
			// touching bars of one colour therefore count as one, while a gap between them makes
			// them count twice.
			if (pixel != 0 && pixel != previous) feet.add(pixel);
			previous = pixel;
		}
		return feet;
	}

	@Test
	public void dailyGraphHasOneBarForEachDayWithRecords() throws InterruptedException {
		record(noon - 9 * DAY, TOKYO, 2);
		record(noon - 6 * DAY, SOYA, 4);
		record(noon - 2 * DAY, TOKYO, 1);
		record(noon - 2 * DAY + HOUR, TOKYO, 3);
		StaisticalAnalysisActivity activity = openStatistics();
		waitFor(() -> shownGraph(activity) != null);
		int two = Color.rgb(0, 204, 3), three = Color.rgb(208, 255, 7), four = Color.rgb(255, 146, 0);
		// the strongest intensity of a day is at the foot of its bar; days without records have none
		final Bitmap allRegions = shownGraph(activity);
		// Day -9 shows intensity 2, day -6 shows 4, and day -2 shows 3, its stronger event.
		assertEquals(List.of(two, four, three), barFeet(allRegions));

		((Spinner) activity.findViewById(R.id.spinner2)).setSelection(3);   // Kanto
		waitFor(() -> shownGraph(activity) != allRegions);
		// Spinner index 3 drops the Soya day, leaving the two Tokyo days.
		assertEquals(List.of(two, three), barFeet(shownGraph(activity)));
	}

	@Test
	public void intervalGraphShowsTheNowLineAndABarForEachGap() throws InterruptedException {
		long now = System.currentTimeMillis();
		record(now - 6 * HOUR, TOKYO, 3);
		record(now - 4 * HOUR, SOYA, 2);
		record(now - 1 * HOUR, TOKYO, 2);
		// the NOW line one hour after the last event, then the bars of the two gaps
		int bar = Color.rgb(128, 160, 255), nowLine = Color.rgb(224, 12, 0);
		// The gaps of 120 and 180 minutes give the two bars of the same colour.
		assertEquals(List.of(nowLine, bar, bar), barFeet(intervalGraph()));
	}

	@Test
	public void intervalGraphWithBarsLongerThanAnHourStillDraws() throws InterruptedException {
		long now = System.currentTimeMillis();
		record(now - 20 * DAY, TOKYO, 2);
		record(now - 10 * DAY, TOKYO, 2);
		record(now - 3 * HOUR, TOKYO, 2);
		record(now - 1 * HOUR, TOKYO, 2);
		// the ten-day gap makes the bars 120 minutes wide on an axis in hours; the two-hour gap is the one bar shown
		assertEquals(List.of(Color.rgb(224, 12, 0), Color.rgb(128, 160, 255)), barFeet(intervalGraph()));
	}

	/** The statistics screen's graph of the intervals between events of intensity 2 and up. */
	private Bitmap intervalGraph() throws InterruptedException {
		StaisticalAnalysisActivity activity = openStatistics();
		waitFor(() -> shownGraph(activity) != null);
		final Bitmap daily = shownGraph(activity);
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(3);   // intensity 2 and up
		// Waits for a bitmap other than the daily one, so the graph returned is the interval
		// graph.
		waitFor(() -> shownGraph(activity) != daily);
		return shownGraph(activity);
	}

	@Test
	public void deleteMenuReportsTheRecordsOlderThanTheChoice() throws InterruptedException {
		record(noon - 70 * DAY, TOKYO, 2);
		record(noon - 40 * DAY, SOYA, 3);
		record(noon - 10 * DAY, TOKYO, 1);
		StaisticalAnalysisActivity activity = openStatistics();
		shadowOf(activity).clickMenuItem(R.id.item_delete_database);
		// Idled so the choice dialog is showing before it is read as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(0);   // older than 1 month
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion answers through a callback, so the test waits until a newer dialog replaces
		// the choice dialog.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != choice);
		// The two records older than a month, at 70 and 40 days, are reported; the 10-day record
		// is kept.
		String deleted = app.getString(R.string.delete) + ": 2" + app.getString(R.string.records);
		assertEquals(deleted, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void tweetButtonPostsTheGraphUnderItsTitle() throws Exception {
		TwitterServer twitter = TwitterServer.shared();
		int before = twitter.posts().size();
		record(noon - DAY, TOKYO, 2);
		StaisticalAnalysisActivity activity = openStatistics();
		waitFor(() -> shownGraph(activity) != null);
		// Authorises directly, without the settings screen. Opening the authorisation URL takes
		// the browser's place, and the PIN is then taken from the server for the current request
		// token.
		TweetSender.authorize(activity);
		new URL(shadowOf(activity).getNextStartedActivity().getDataString()).openStream().close();   // the browser
		TweetSender.completeAuthorization(twitter.pinFor(TweetSender.requestToken.getToken()));

		activity.findViewById(R.id.button1).performClick();
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Pressing the positive button without typing sends whatever text the dialog already
		// holds.
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> twitter.posts().size() > before);
		// Index before is the first post made during this test, because the shared server keeps
		// earlier posts.
		TwitterServer.Post post = twitter.posts().get(before);
		assertTrue(post.text.contains(activity.periodLabels[0] + " " + activity.regionLabels[0]));
		// Bytes 1 to 3 of a PNG file's signature are the ASCII letters PNG, so this checks that
		// the media is a PNG image.
		assertEquals("PNG", new String(post.media, 1, 3, "US-ASCII"));
	}
}
