/*
 * Opens a 24-hour time dialog preset to the menu's stored hour and minute, and reports the choice
 * to the menu's time listener.
 */
package com.fc2.web.kyomoniex;

import android.app.TimePickerDialog;
import android.view.View;

class ShowTimePickerAction extends ViewClickAction {

	final OptionMenu menu;

	ShowTimePickerAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		TimePickerDialog timePicker = new TimePickerDialog(menu, menu.timeSetListener, menu.calendarHour, menu.calendarMinute, true);
		timePicker.show();
	}

}
