/*
 * Asks the push server, on a background thread, for the registration status of the chosen priority
 * carrier, then shows that status on the menu. A consumable purchase is used up only when a status
 * came back.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import com.fc2.web.kyomoniex.quake.Priority;

import java.io.IOException;

class FetchInfoTask extends AsyncTask<Void, Void, Priority> {
  final OptionMenu menu;
  String title;
  String message;

  FetchInfoTask(OptionMenu menu, String title, String message) {
    this.menu = menu;
    this.title = title;
    this.message = message;
  }

  @Override
  protected Priority doInBackground(Void... args) {
    Priority priority = null;
    try {
      // The priority delivery setting gives the carrier value sent in the request.
      int carrier = AppConfig.priorityDelivery.getValue();
      priority = PushRegistrationManager.getInstance().getServerRegistration(menu, carrier);
    }
    catch (IOException e) {
    }
    return priority;
  }

  @Override
  protected void onPostExecute(Priority priority) {
    menu.showPriorityNotificationStatus(priority);
    // Consumes the purchase named by title only on success and when a billing helper is present.
    if (priority != null && menu.billingHelper != null) {
      menu.billingHelper.consumePurchase(menu, title, menu.billingListener);
    }
  }
}
