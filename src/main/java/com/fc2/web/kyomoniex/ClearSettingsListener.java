/*
 * On any dialog button wired to it, sets both the image-attached and tweets-wave-image settings to
 * 0.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class ClearSettingsListener implements DialogInterface.OnClickListener {
  final OptionMenu menu;
  
  ClearSettingsListener(OptionMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The which argument is ignored, so every button this listener is attached to clears both
    // values.
    AppConfig.imageAttached.setValue(0);
    AppConfig.tweetsWaveImage.setValue(0);
  }
}
