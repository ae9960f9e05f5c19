/*
 * Posts the current title to Twitter, with an image when a wave bitmap exists. The image is a 352
 * by 400 bitmap drawn from a background chosen by the map background setting, with the last wave
 * bitmap on top. Errors are logged, and monitor.drawing is reset in every case.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import twitter4j.TwitterException;

class ShareImageRunnable implements Runnable {
	ShareImageRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		try {
			if (monitor.lastWaveBitmap != null) {
				// A black map background picks the dark image; any other value picks the white
				// one.
				int backId = AppConfig.mapBackground.getInt() == Color.BLACK ? 
						R.drawable.kyomoniex_new_background : R.drawable.kyomoniex_new_background_white;
				Bitmap bitmap = Bitmap.createBitmap(352, 400, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(BitmapFactory.decodeResource(monitor.getResources(),
						backId), null, new Rect(0,0,352,400), null);
				// Both layers are stretched to the same 352 by 400 rectangle, so they line up
				// whatever their source sizes.
				canvas.drawBitmap(monitor.lastWaveBitmap, null, new Rect(0,0,352,400), null);
				new BitmapTweetTask(monitor, monitor.currentTitle, bitmap).run();
			} else {
				new TweetSender(monitor.currentTitle).send();
			}
		} catch (TwitterException tex) {
			Log.d("kyomoniex", "ツイート不可 TwitterException " + tex.getMessage());
			tex.printStackTrace();
		} catch (Throwable tt) {
			tt.printStackTrace();
		} finally {	
			monitor.drawing = false;
		}
	}
	
	final KyoshinMonitorEx monitor;

}
