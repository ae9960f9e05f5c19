/*
 * Background task that calls PushRegistrationManager.registerSilently with the menu of the handler
 * that created it.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

class SilentRegistrationTask extends AsyncTask<Void, Void, Void> {
  final SilentRegistrationClickHandler owner;

  SilentRegistrationTask(SilentRegistrationClickHandler owner) {
    this.owner = owner;
  }

  @Override
  protected Void doInBackground(Void... arg) {
    // Re-registers on a worker thread; nothing is reported back to the menu afterward.
    PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
    // This runs on the worker thread, so registerSilently must not update views directly.
    registrationManager.registerSilently(owner.menu);
    return null;
  }
}
