/*
 * Starts the in-app purchase flow for the priority notification product when its view is clicked.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class PriorityNotificationClickListener implements View.OnClickListener {
  final OptionMenu menu;

  PriorityNotificationClickListener(OptionMenu menu) {
    this.menu = menu;
  }
  @Override
  public void onClick(View v) {
    // Needs menu.billingHelper to be set before any click, since it is dereferenced without a
    // check.
    menu.billingHelper.getBuyIntent(menu, "priority_notification", menu.billingListener);
  }

}
