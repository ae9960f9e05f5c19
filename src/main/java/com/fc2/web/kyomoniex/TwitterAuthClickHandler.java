/*
 * Starts Twitter application authorization in a background task on each click.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class TwitterAuthClickHandler extends ViewClickAction {
  final OptionMenu menu;
  
  TwitterAuthClickHandler(OptionMenu menu) {
    this.menu = menu;
  }
  
  @Override
  void onViewClick(View v, int current) {
    new TwitterAuthTask(this).execute();
  }
}
