/*
 * Click action for the EEW-receiving switch. When the switch turns on and Twitter is authorized,
 * it starts TwitterInitTask in the background.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class ReceiveEewClickHandler extends ViewClickAction {
  final OptionMenu menu;
  
  ReceiveEewClickHandler(OptionMenu menu) {
    this.menu = menu;
  }
  
  @Override
  void onViewClick(View v, int current) {
  	// Acts only when switched on (1); without Twitter authorization it shows a prompt instead of
  	// streaming.
  	if (current == 1) {
      if (TweetSender.isAuthorized()) {
  		  new TwitterInitTask(this).execute();
  	  }
  	  else {
  	    menu.showSummaryText(AppConfig.receiveEew.getTitle(), menu.getString(R.string.msg_twitter_app_auth_required));
  	  }
  	}
  }
}
