/*
 * Click action that ignores every click, for options that need no handler.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class NoOpClickHandler extends ViewClickAction {
	final OptionMenu menu;
  NoOpClickHandler(OptionMenu menu) {
    this.menu = menu;
  }

	@Override
	void onViewClick(View v, int current) {
		/* no-op */
	}
}
