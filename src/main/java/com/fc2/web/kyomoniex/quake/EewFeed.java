/*
 * Turns Twitter posts, CSV text or synthetic test points into EewInfo alerts and hands each one to
 * a single registered QuakeTracker. startStream resolves the follow names to user ids and opens a
 * filtered twitter4j stream. EewStatusListener then parses matching posts and calls dispatch,
 * which dispatchCsv and nextTestAlert also use. All state is static and shared, so the
 * credentials, follow list and listener must be set before startStream.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.Iterator;

import twitter4j.FilterQuery;
import twitter4j.Friendship;
import twitter4j.ResponseList;
import twitter4j.StatusListener;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.auth.AccessToken;

public class EewFeed
{
	/**
	 * User ids of the followed accounts, in lookup order. Stays null until a startStream lookup
	 * succeeds, and EewStatusListener ignores every status while it is null.
	 */
	static long[] followIds;

	private static String[] followNames;

	private static String consumerKey;

	private static String consumerSecret;

	private static String accessToken;

	private static String accessTokenSecret;

	private static QuakeTracker listener;

	private static TwitterStream stream;

	static Twitter twitter = null;

	static StatusListener statusListener = new EewStatusListener();

	static int testLatitude = 30, testLongitude = 129;

	public static void initFollowList()
	{
		// Must run before startStream, which reads followNames only until its stream is built.
		followNames = new String[] { "yurekuru" };
	}

	public synchronized static void setListener(QuakeTracker newListener)
	{
		EewFeed.listener = newListener;
	}

	public static void dispatchCsv(String content)
	{
		EewInfo alert = EewInfo.parseMap(content);
		dispatch(alert);
	}

	public static void setConsumerKeys(String consumerKey, String consumerSecret)
	{
		EewFeed.consumerKey = consumerKey;
		EewFeed.consumerSecret = consumerSecret;
	}

	/**
	 * Creates the shared Twitter client on first use, then looks up the friendships of the given
	 * screen names and collects their ids in response order. An IllegalStateException while
	 * setting credentials is only printed. Any TwitterException makes the result null, which
	 * startStream treats as failure.
	 */
	static long[] lookupFollowIds(String[] screenNames)
	{
		long[] userIds;
		if (twitter == null) {
			twitter = TwitterFactory.getSingleton();
			try {
				twitter.setOAuthConsumer(consumerKey, consumerSecret);
				twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
		try {
			ResponseList<Friendship> friendships = twitter.lookupFriendships(screenNames);
			userIds = new long[friendships.size()];
			int index = 0;
			Iterator<Friendship> it = friendships.iterator();
			while (it.hasNext()) {
				Friendship friendship = it.next();
				userIds[index] = friendship.getId();
				System.out.println(friendship.getScreenName() + "=" + userIds[index]);
				++index;
			}
		} catch (TwitterException ex) {
			ex.printStackTrace();
			userIds = null;
		}
		return userIds;
	}

	public static void startStream()
	{
		// Only the first call whose follow lookup succeeds builds the stream and reads credentials
		// and followIds, so set them beforehand; after a failed lookup the next call tries again.
		if (stream == null) {
			followIds = lookupFollowIds(followNames);
			if (followIds == null) {
				return;
			}
			stream = new TwitterStreamFactory().getInstance();
			stream.setOAuthConsumer(consumerKey, consumerSecret);
			stream.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
			stream.addListener(statusListener);
			FilterQuery filter = new FilterQuery();
			filter.follow( followIds);
			stream.filter(filter);
		}
	}

	/**
	 * A null alert or an unset listener is dropped silently. Holding the class lock stops
	 * setListener from swapping the listener during a delivery.
	 */
	static synchronized void dispatch(EewInfo alert)
	{
		if (alert == null) {
		} else if (listener == null) {
		} else {
			listener.updateEew(alert);
		}
	}

	public static void setAccessTokens(String token, String tokenSecret)
	{
		EewFeed.accessToken = token;
		EewFeed.accessTokenSecret = tokenSecret;
	}

	/**
	 * Dispatches and returns an alert at the current test point, then moves latitude north by 2
	 * degrees. It starts a new column 2 degrees east once latitude passes that column's limit of
	 * 38, 40, 41 or 46. For example (38,129) is sent, latitude becomes 40, which exceeds 38, so
	 * the next point is (30,131).
	 */
	public static EewInfo nextTestAlert()
	{
		EewInfo eew = EewInfo.fromCoordinates(testLatitude, testLongitude);
		dispatch(eew);
		if (testLatitude >= 30) {
			testLatitude += 2;
			if (testLongitude <= 134) {
				if (testLatitude > 38) {
					testLatitude = 30;
					testLongitude = testLongitude + 2;
				}
			} else if (testLongitude <= 136) {
				if (testLatitude > 40) {
					testLatitude = 30;
					testLongitude = testLongitude + 2;
				}
			} else if (testLongitude <= 137) {
				if (testLatitude > 41) {
					testLatitude = 30;
					testLongitude = testLongitude + 2;
				}
			} else if (testLongitude <= 146) {
				if (testLatitude > 46) {
					testLatitude = 30;
					testLongitude = testLongitude + 2;
				}
			}
			// Past the last northern column the walk jumps to the southern sweep, which starts at
			// (24,122).
			if (testLatitude > 46 && testLongitude >= 146) {
				testLatitude = 24;
				testLongitude = 122;
			}
		} else {
			testLatitude += 2;
			// The southern sweep covers latitudes 24 to 28. After its longitude-132 column the
			// walk returns to (30,129).
			if (testLatitude > 29) {
				if (testLongitude >= 131) {
					testLatitude = 30;
					testLongitude = 129;
				} else {
					testLatitude = 24;
					testLongitude = testLongitude + 2;
				}
			}
		}
		return eew;
	}
}
