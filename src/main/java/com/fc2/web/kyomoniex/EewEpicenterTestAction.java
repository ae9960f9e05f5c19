/*
 * Debug action: each click takes the next test alert from EewFeed and only writes its text to the
 * log under the kyomoniex tag, without dispatching it.
 */
package com.fc2.web.kyomoniex;

import android.util.Log;
import android.view.View;

import com.fc2.web.kyomoniex.quake.EewFeed;

class EewEpicenterTestAction extends ViewClickAction {
	final OptionMenu menu;

	EewEpicenterTestAction(OptionMenu menu) {
		this.menu  = menu;
	}

	@Override
	void onViewClick(View v, int current) {
		// Writes nextTestAlert() to the debug log; a null result would throw here.
		Log.d("kyomoniex", EewFeed.nextTestAlert().toString());
	}
}
