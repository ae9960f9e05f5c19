/*
 * Shows the location-required dialog for the automatic wave display setting only when the clicked
 * option's current value is 1.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class ShowIfSelectedHandler extends ViewClickAction {
  final OptionMenu menu;

  ShowIfSelectedHandler(OptionMenu menu) {
    this.menu = menu;
  }
  @Override
  void onViewClick(View v, int current) {
    // Any other value, such as 0, leaves the click with no effect.
    if (current == 1) {
      menu.showLocationRequiredDialog(v, AppConfig.automaticWaveDisplay);
    }
  }
}
