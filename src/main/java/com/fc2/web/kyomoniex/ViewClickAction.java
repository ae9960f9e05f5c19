/*
 * Base for click handlers; each one receives the clicked view and an int value.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

abstract class ViewClickAction {
	abstract void onViewClick(View target, int value);
}
