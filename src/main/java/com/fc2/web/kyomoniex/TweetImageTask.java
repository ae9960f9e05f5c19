/*
 * Once the map image from map.url loads, builds a SeismicMapRenderer from a background, the image,
 * the timestamp, a marker height, the area points and the location. It renders the result and
 * tweets it with BitmapTweetTask on the same thread. When the map is done and circle display is
 * on, it also asks PsWaveTask for a P/S wave image, which ImageResultCallback writes into the
 * renderer. setMap and setText must be called before run.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.PsWaveTask;
import com.fc2.web.kyomoniex.quake.TweetMap;
import com.fc2.web.kyomoniex.quake.UrlLoader;
import com.fc2.web.kyomoniex.quake.ValueMapper;
import com.fc2.web.kyomoniex.lib.ImageBitmap;

class TweetImageTask extends UrlLoader implements Runnable {
  Context context;
  TweetMap map; 
  SeismicMapRenderer renderer;
  String text;

  TweetImageTask(Context context) {
    this.context = context;
  }

  /**
   * Converts 16.16 fixed point to an int, rounding half up by adding 0x8000 before the shift.
   * Example: 0x18000 (1.5) gives 2.
   */
  private static int fixedToInt(long a) {
    a = 0x8000L + a; // round
    return (int)(a >> 0x10);
  }
  /**
   * Scales by 65536 and truncates toward zero. Example: 1.5 gives 0x18000.
   */
  private static long doubleToFixed(double f) {
    return ( (long)(0x10000L * f) );
  }
  private static int roundFixed(int a) { 
    return (0x8000 + a) >> 0x10;
  }

  @Override
  protected void onStatusError(int responseCode) {
    String msg = "ツイート不可: 画像を取得できませんでした。response=" + responseCode;
    Log.d( "kyomoniex", msg );
  }

  void setMap(TweetMap map) {
    this.map = map;
  }

  @Override
  protected void onLoaded(ValueMapper obj) {
    int backgroundId, colorScheme, y;
    colorScheme = -1;
    // cutoffSign picks the new or the old background set. A background colour other than black
    // picks the white variant and sets the colour scheme to black; otherwise colorScheme stays -1.
    int cutoffSign = EewSource.isCutoffPassed() ? 1 : -1;
    if (cutoffSign > 0) {
      if (AppConfig.mapBackground.getInt() == Color.BLACK) {
        backgroundId = R.drawable.kyomoniex_new_background;
      } else { // background invert
        backgroundId = R.drawable.kyomoniex_new_background_white;
        colorScheme = Color.BLACK;
      }
    } else {
      if (AppConfig.mapBackground.getInt() == Color.BLACK) {
        backgroundId = R.drawable.kyomoniex_background;
      } else { // background invert
        backgroundId = R.drawable.kyomoniex_background_white;
        colorScheme = Color.BLACK;
      }
    }
    // The renderer must exist before the image request, because ImageResultCallback writes into it.
    renderer = new SeismicMapRenderer();
    renderer.setColorScheme(colorScheme);
    Resources res = context.getResources();
    renderer.setBaseMap(BitmapFactory.decodeResource(res, backgroundId));
    renderer.setOverlay(((ImageBitmap) obj).getBitmap());
    renderer.setPgaTime(map.timestamp);
    // 16.16 固定小数点でマーカー位置を計算
    y = fixedToInt(doubleToFixed(-41.79999923706055) * map.maxPga);
    y = roundFixed(y);
    renderer.setMarkerY(255 + y);
    renderer.setPoints(map.weakAreas, map.midAreas, map.strongAreas);
    if (map.position != null) {
      renderer.setLocation(map.position.getLocation());
    }
    // The P/S wave image is requested only when the map is done and the circle display is on.
    if (map.done && AppConfig.psWaveCircleDisplay.getBoolean()) {
      PsWaveTask task = new PsWaveTask();
      task.setHost(EewSource.getTertiary());
      task.setListener(new ImageResultCallback(this));
      task.requestImage(map.timestamp);
    }
    renderer.render();
    Bitmap image = renderer.getBuffer();
    // Runs the tweet directly, not on a new thread, so this call waits for the upload.
    new BitmapTweetTask(context, text, image).run();
  }

  void setText(String text) {
    this.text = text;
  }

	@Override
	public void run() {
		// setMap must be called first, since the map's url is passed to load.
		load(map.url, true);
	}
}
