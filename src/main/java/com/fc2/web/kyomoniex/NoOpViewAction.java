/*
 * Click action whose handler does nothing, whatever the view or value.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class NoOpViewAction extends ViewClickAction {

	final OptionMenu menu;

	NoOpViewAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		// 何もしない。
	}

}
