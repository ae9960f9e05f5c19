/*
 * Writes a bitmap into a private PNG file in the app's storage, then tweets the text with that
 * file attached through TweetSender, on the calling thread. Failures to save or to send are only
 * logged.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

import twitter4j.TwitterException;

class BitmapTweetTask implements Runnable {
  private String text;
  private Bitmap bitmap;
  private Context context;

  BitmapTweetTask(Context context, String text, Bitmap bitmap) {
    this.context = context;
    this.text = text;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    String saveFileName = "tempTweetWithBitmap.png";
    // String literals are interned, so every run of this task locks the same object and writes and
    // uploads the one shared file in turn.
    synchronized (saveFileName) {
      BufferedOutputStream bos;
      boolean ok = false;
      try {
        bos = new BufferedOutputStream(
          context.openFileOutput(saveFileName, Context.MODE_PRIVATE)
        );
        // Android ignores the quality value for PNG, which is lossless. When compress returns
        // false, ok stays false and nothing is sent.
        ok = bitmap.compress(Bitmap.CompressFormat.PNG, 50 /* 0-100 */, bos);
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (ok) {
        File file = context.getFileStreamPath(saveFileName);
        try {
          TweetSender sender = new TweetSender(text, file);
          sender.send();
        } catch (TwitterException e) {
          String msg = "ツイート不可 TwitterException " + e.getMessage();
          Log.d("kyomoniex", msg);
          e.printStackTrace();
        }
      }
    }
  }
}
