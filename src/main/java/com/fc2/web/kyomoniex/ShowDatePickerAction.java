/*
 * Opens a date dialog preset to the menu's stored date, converting its 1-based month to the
 * picker's 0-based month. The chosen date goes to the menu's date listener.
 */
package com.fc2.web.kyomoniex;

import android.app.DatePickerDialog;
import android.view.View;

class ShowDatePickerAction extends ViewClickAction {

	final OptionMenu menu;

	ShowDatePickerAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		DatePickerDialog datePicker = new DatePickerDialog(menu, menu.dateSetListener, menu.calendarYear, menu.calendarMonth - 1, menu.calendarDay);
		datePicker.show();
	}

}
