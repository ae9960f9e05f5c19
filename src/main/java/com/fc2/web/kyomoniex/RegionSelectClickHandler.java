/*
 * Shows an explanatory summary when a notification area is already set; otherwise opens the region
 * selection screen.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;
import android.view.View;

class RegionSelectClickHandler extends ViewClickAction {
  final OptionMenu menu;

  RegionSelectClickHandler(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  void onViewClick(View v, int current) {
    // With an area configured, the screen is not opened and only the explanation is shown.
    if (AppConfig.hasNotificationArea()) {
      menu.showSummaryText(menu.getString(R.string.regional_notification), menu.getString(R.string.comment_regional_notification));
    }
    else {
      Intent intent = new Intent(menu, RegionSelectMenu.class);
      menu.startActivity(intent);
    }
  }
}
