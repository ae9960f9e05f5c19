/*
 * Calls the push registration manager's silent registration on a background thread, using the
 * owner's menu as context, and returns nothing.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

class AutoUpdateTask extends AsyncTask<Void, Void, Void> {
  final AutoUpdateClickHandler owner;

  AutoUpdateTask(AutoUpdateClickHandler owner) {
    this.owner = owner;
  }

  @Override
  protected Void doInBackground(Void... arg) {
    PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
    registrationManager.registerSilently(owner.menu);
    return null;
  }
}
