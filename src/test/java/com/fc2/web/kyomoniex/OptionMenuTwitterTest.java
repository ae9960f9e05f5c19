/*
 * Drives the Twitter page of the settings screen end to end. Each test starts unauthorised and
 * asks for authorisation. It reads the PIN from the page the browser intent points at, types it
 * into the PIN dialog, and then sends a test tweet, which the local TwitterServer records. Clicks
 * run synchronously, but the authorisation and tweet tasks finish on background threads, so
 * waitFor polls and drains the main looper until their dialog or post appears. TweetSender keeps
 * its tokens in statics, so they are cleared both before and after every test.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.fc2.web.kyomoniex.servers.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Twitter page of the settings against the Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OptionMenuTwitterTest {
	private TwitterServer server;
	private OptionMenu menu;

	/**
	 * Order matters here: the shared TwitterServer is obtained first, then the saved and static
	 * tokens are cleared, and only then is the activity built, so it starts with no tokens at all.
	 * The extra selects the Twitter item when the menu opens.
	 */
	@Before
	public void openTwitterPage() throws Exception {
		server = TwitterServer.shared(); // before twitter4j reads its configuration
		// Unauthorised, as on a fresh install.
		AppConfig.oauthAccessToken.setString(null);
		AppConfig.oauthAccessTokenSecret.setString(null);
		// Called here as well as after each test, so tokens left behind by a test in another class
		// cannot leak into this one.
		forgetTokens();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionMenu.class);
		intent.putExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", R.id.item_twitter);
		menu = Robolectric.buildActivity(OptionMenu.class, intent).setup().get();
	}

	/** TweetSender keeps its tokens in statics, which outlive a test; other tests start from none too. */
	@After
	public void forgetTokens() {
		TweetSender.requestToken = null;
		TweetSender.accessToken = null;
		if (TweetSender.twitter != null) TweetSender.twitter.setOAuthAccessToken(null);
	}

	/**
	 * Finds the settings row whose first child is a TextView carrying the item's title, and clicks
	 * that row's second child. Rows that are not ViewGroups are skipped. When no row matches, it
	 * throws an AssertionError naming the title, so a renamed item fails loudly instead of
	 * clicking nothing.
	 */
	private void click(PreferenceItem item) {
		ViewGroup list = (ViewGroup) menu.findViewById(R.id.OptionMenu);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
					&& ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(item.getTitle())) {
				((ViewGroup) row).getChildAt(1).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + item.getTitle());
	}

	/** Types into the text dialog just opened and presses its positive button. */
	private static void enter(String text) {
		// Takes the most recently shown dialog, so it must be called right after the click that
		// opened it. The dialog's view must be an EditText, or the cast fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The tasks run on background threads and post their dialogs to the main looper. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, which is about ten seconds of real time. Each round drains
		// the main looper so that posted dialogs get shown. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown or the latest one has no message, so callers can
		// compare against it with equals and no null check.
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	/** Authorise: the browser opens the stand-in's page, which shows the PIN. */
	private String pinShownInBrowser() throws Exception {
		click(AppConfig.getApplicationAuthentication());
		// Authorisation starts the browser activity from a background task, so this waits until an
		// intent is recorded before taking it.
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		return TweetSenderTest.pinOnPage(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void authorisesWithThePinAndATestTweetArrives() throws Exception {
		String pin = pinShownInBrowser();
		click(AppConfig.getPin());
		enter(pin);
		String complete = menu.getString(R.string.authentication_complete);
		// Success is detected only by the completion message showing up in the latest dialog.
		waitFor(() -> complete.equals(shownMessage()));
		assertTrue(TweetSender.isAuthorized());

		// Counted before sending because the shared server keeps posts across tests; the new post
		// is the last in the list.
		int before = server.posts().size();
		click(AppConfig.getTweetTest());
		enter("テストツイート from the settings");
		waitFor(() -> server.posts().size() > before);
		List<TwitterServer.Post> posts = server.posts();
		assertEquals("テストツイート from the settings", posts.get(posts.size() - 1).text);
		assertNull(posts.get(posts.size() - 1).media);
	}

	@Test
	public void aWrongPinIsRefusedWithTheFailureMessageAndNoTweetCanBeSent() throws Exception {
		String pin = pinShownInBrowser();
		click(AppConfig.getPin());
		// Appending a digit makes the PIN differ from the one the server issued.
		enter(pin + "0");
		String fail = menu.getString(R.string.authentication_fail);
		waitFor(() -> fail.equals(shownMessage()));
		assertFalse(TweetSender.isAuthorized());

		int before = server.posts().size();
		click(AppConfig.getTweetTest());
		// No waitFor is needed here: the refusal message is already the latest dialog right after
		// the click, and the post count stays the same.
		assertEquals(menu.getString(R.string.not_autorized), shownMessage());
		assertEquals(before, server.posts().size());
	}
}
