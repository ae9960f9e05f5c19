/*
 * Supplies the text EewHub shows: calendar, label and name formatting, label tables, and the
 * display language that gates station detail.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.Language;

import java.util.Calendar;

public interface UrlFormatter {

	String formatCalendar(Calendar calendar, boolean show_month, boolean show_date, boolean show_zone);
	
	String formatString(String s);
	
	void setLabels(String[] types, String[] names);
	
	String formatLabels(ReportType... types);
	
	String formatName(String s);
	
	Language getLanguage();
}
