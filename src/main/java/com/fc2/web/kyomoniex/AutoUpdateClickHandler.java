/*
 * On click, starts a silent push re-registration in the background, but only outside debug mode
 * and only when a registration already exists.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class AutoUpdateClickHandler extends ViewClickAction {
  final OptionMenu menu;

  AutoUpdateClickHandler(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  void onViewClick(View v, int current) {
    if (!AppState.debugMode) {
      PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
      if (registrationManager.isRegistered()) {
        // Runs on an AsyncTask so that the registration call stays off the UI thread.
        new AutoUpdateTask(this).execute();
      }
    }
  }
}
