/*
 * Receives the tweet, report, quake, cancel, warning and status events that EewHub forwards while
 * this listener is registered.
 */
package com.fc2.web.kyomoniex.quake;

public interface EventListener {

	void onTweet(String text);
	
	void onImageTweet(String text, TweetMap map);
	
	void onReport(EewInfo e);
	
	void onQuake(QuakeReport q);
	
	void onCancel(CancelQuakeAlert c);

	void onWarning(QuakeAlert q);
	
	void onStatus(HoleDetector h);

	void onQuakeUpdate(QuakeReport q);
}
