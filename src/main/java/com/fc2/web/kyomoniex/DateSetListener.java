/*
 * Stores a date picked in the date dialog in two places: the menu's fields, which hold a 1-based
 * month, and the shared OptionMenu.calendar. It then shows the formatted date in the menu's date
 * view.
 */
package com.fc2.web.kyomoniex;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

	final OptionMenu menu;

	DateSetListener(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
		menu.calendarYear = year;
		// The picker's month is 0-based, so March arrives as 2 and is stored as 3.
		menu.calendarMonth = monthOfYear + 1;
		menu.calendarDay = dayOfMonth;

		OptionMenu.calendar.set(Calendar.YEAR, year);
		OptionMenu.calendar.set(Calendar.MONTH, monthOfYear);
		OptionMenu.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		TextView view = (TextView) menu.findViewById(menu.dateViewId);
		view.setText(LocalizedText.getOrCreate(menu).formatCalendar(OptionMenu.calendar, false, true, true));
	}

}
