package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.quake.PsWaveListener;
import com.fc2.web.kyomoniex.quake.ValueMapper;
import com.fc2.web.kyomoniex.lib.ImageBitmap;

class ImageResultCallback implements PsWaveListener {
  final TweetImageTask owner;

  ImageResultCallback(TweetImageTask owner) {
    this.owner = owner;
  }

  @Override
  public void onPsWaveImage(ValueMapper e) {
    // Null results are ignored. owner.renderer must already exist; onLoaded creates it before
    // requesting the image.
    if (e != null) {
      owner.renderer.setAltMap(((ImageBitmap) e).getBitmap());
    }
  }
}
