/*
 * Menu click action that re-registers for push messages off the UI thread through
 * SilentRegistrationTask. It passes itself, so the task can reach the menu.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class SilentRegistrationClickHandler extends ViewClickAction {
  final OptionMenu menu;

  SilentRegistrationClickHandler(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  void onViewClick(View v, int current) {
    // Same guard as AutoUpdateClickHandler: skipped in debug mode or when not registered.
    if (!AppState.debugMode) {
      PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
      if (registrationManager.isRegistered()) {
        new SilentRegistrationTask(this).execute();
      }
    }
  }
}
