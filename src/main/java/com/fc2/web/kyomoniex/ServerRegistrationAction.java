/*
 * Click action that starts a new RegistrationTask on each click to load and show the push
 * registration info.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class ServerRegistrationAction extends ViewClickAction {

	final OptionMenu menu;

	ServerRegistrationAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		new RegistrationTask(this).execute();
	}

}
