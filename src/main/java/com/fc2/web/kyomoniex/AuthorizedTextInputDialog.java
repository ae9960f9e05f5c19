/*
 * A text input dialog that opens only once Twitter authorization is done; otherwise it shows a
 * not-authorized summary message.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class AuthorizedTextInputDialog extends TextInputDialog {
  final OptionMenu menu;

  AuthorizedTextInputDialog(OptionMenu menu, String message, int lineCount, boolean numericOnly, String positiveLabel,
      PreferenceItem preference, InputResultHandler resultHandler) {
    super(menu, message, lineCount, numericOnly, positiveLabel, preference, resultHandler);
    this.menu = menu;
  }

  @Override
  void onViewClick(View v, int current) {
    // Without authorization no dialog is built at all, so no input reaches the result handler.
    if (TweetSender.isAuthorized()) {
      super.onViewClick(v, current);
    }
    else {
      menu.showSummaryText(menu.getString(R.string.tweet_confirmation), menu.getString(R.string.not_autorized));
    }
  }
}
