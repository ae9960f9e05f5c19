/*
 * Copies the displayMap setting into PlaybackMode's borehole flag on every click. Neither the
 * click's value nor the held menu is read.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

import com.fc2.web.kyomoniex.quake.PlaybackMode;

class BoreholeModeHandler extends ViewClickAction {
  final OptionMenu menu;
  
  BoreholeModeHandler(OptionMenu menu) {
    this.menu = menu;
  }
  
  @Override
  void onViewClick(View v, int current) {
    // Borehole mode is on only when displayMap's state is exactly 1; any other value turns it off.
    PlaybackMode.setBoreholeMode(AppConfig.displayMap.getState() == 1);
  }

}
