/*
 * Fetches the current registration info on a background thread and passes the result, null on
 * IOException, to the menu's status display on the UI thread.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import com.fc2.web.kyomoniex.quake.Priority;

import java.io.IOException;

class LoadInfoTask extends AsyncTask<Void, Void, Priority> {
  final OptionMenu menu;

  LoadInfoTask(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  protected Priority doInBackground(Void... args) {
    Priority priority = null;
    try {
      // A failed fetch is swallowed here, so callers see only a null priority.
      priority = PushRegistrationManager.getInstance().fetchRegistrationInfo(menu);
    }
    catch (IOException e) {
    }
    return priority;
  }

  @Override
  protected void onPostExecute(Priority priority) {
    menu.showPriorityNotificationStatus(priority);
  }
}
