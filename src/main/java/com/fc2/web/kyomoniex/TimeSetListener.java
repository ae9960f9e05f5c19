/*
 * Stores a time picked in the time dialog in the menu's hour and minute fields and in the shared
 * OptionMenu.calendar. It then shows the menu's formatted time in its time view. The calendar's
 * seconds are left as they were.
 */
package com.fc2.web.kyomoniex;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

	final OptionMenu menu;

	TimeSetListener(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
		menu.calendarHour = hourOfDay;
		menu.calendarMinute = minute;

		OptionMenu.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		OptionMenu.calendar.set(Calendar.MINUTE, minute);

		TextView view = (TextView) menu.findViewById(menu.timeViewId);
		view.setText(menu.formatTimeString());
	}

}
