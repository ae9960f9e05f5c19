/*
 * Shows a titled message dialog with a single close button on the given menu. Title and message
 * can be given as strings or resource ids; the id forms resolve them through the menu at
 * construction time, before the dialog is built.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;

class MessageDialogRunnable2 implements Runnable {
  final OptionMenu menu;
  String message;
  String title;

  MessageDialogRunnable2(OptionMenu menu, int titleId, int messageId) {
    this(menu, menu.getString(titleId), menu.getString(messageId));
  }

  MessageDialogRunnable2(OptionMenu menu, int titleId, String message) {
    this(menu, menu.getString(titleId), message);
  }

  MessageDialogRunnable2(OptionMenu menu, String title, String message) {
    this.menu = menu;
    this.title = title;
    this.message = message;
  }

  /**
   * Builds and shows the dialog directly on the calling thread, unlike posting this Runnable
   * elsewhere.
   */
  void show2() {
    run();
  }

  @Override
  public void run() {
    // Skips the dialog while the activity is finishing, since it could not be shown on a closing
    // window.
    if (!menu.isFinishing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(menu);

      builder.setTitle(title);
      builder.setMessage(message);

      builder.setNeutralButton(R.string.close, new MessageCloseListener(this));

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }
}
