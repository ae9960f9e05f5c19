/*
 * Resolves a display language from the default Locale and uses it to format dates, turn ReportType
 * labels into Android string resources, and pick name columns out of parsed CSV rows. getOrCreate
 * builds one shared instance, and getInstance later fetches it. getInstance returns null until
 * getOrCreate has run. The stored Context backs the resource lookups. getLanguage decides which
 * CSV columns lookupStationName, fillPlaceNames and setLabels read. While regionalOverride is
 * false, Chinese and Taiwanese locales resolve to English there, though formatCalendar still
 * checks those locales directly.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;

import com.fc2.web.kyomoniex.lib.CsvParser;
import com.fc2.web.kyomoniex.quake.ReportType;
import com.fc2.web.kyomoniex.quake.UrlFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LocalizedText implements UrlFormatter {
	/**
	 * Replaced on each getOrCreate call that passes a non-null Context. getString and setLabels
	 * tolerate null here, but formatLabels calls it directly.
	 */
	Context context;
	private static LocalizedText instance;
	/**
	 * Gates the CHINA and TAIWAN results of getLanguage and getLocale; the constructor starts it
	 * as false.
	 */
	private boolean regionalOverride;

	private LocalizedText(Context context) {
		this.regionalOverride = false;
		this.context = context;
	}

	/**
	 * Returns null until getOrCreate has been called at least once; SeismicStation.parse depends
	 * on it being set.
	 */
	public static LocalizedText getInstance() {
		return instance;
	}

	/**
	 * Creates the instance on the first call only. Later calls keep that instance and swap in any
	 * non-null Context; a null Context leaves the stored one in place.
	 */
	public static LocalizedText getOrCreate(Context context) {
		if (instance == null)
			instance = new LocalizedText(context);
		if (context != null)
			instance.context = context;
		return instance;
	}

	public Context getContext() {
		return context;
	}

	private boolean isChinaLocale() {
		return Locale.getDefault().equals(Locale.CHINA);
	}

	private boolean isTaiwanLocale() {
		return Locale.getDefault().equals(Locale.TAIWAN);
	}

	public String getString(int id) {
		// Returns an empty string instead of failing when no Context is stored.
		return context != null ? context.getString(id) : "";
	}

	@Override
	public String formatString(String src) {
		return EpicenterNameTable.getInstance(context).getKana(src);
	}

	@Override
	public String formatCalendar(Calendar cal, boolean excludeEra, boolean formatYear, boolean formatMonth) {
		StringBuilder builder = new StringBuilder();
		// excludeEra forces the slash style for any locale, and Japanese and Taiwanese defaults
		// use it too. The result is year/month/day plus a trailing space, with a part left off
		// when its flag is false.
		if (excludeEra || isJapanese() || isTaiwanLocale()) {
			if (formatYear) {
				builder.append(cal.get(Calendar.YEAR));
				builder.append("/");
			}
			if (formatMonth) {
				// Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to 03. The day
				// is printed only together with the month.
				int value = cal.get(Calendar.MONTH) + 1;
				if (value < 10)
					builder.append(0);
				builder.append(value);
				builder.append("/");

				value = cal.get(Calendar.DAY_OF_MONTH);
				if (value < 10)
					builder.append(0);
				builder.append(value);
				builder.append(" ");
			}
		} else if (isChinaLocale()) {
			if (formatYear) {
				builder.append(cal.get(Calendar.YEAR));
				builder.append("-");
			}
			if (formatMonth) {
				int value = cal.get(Calendar.MONTH) + 1;
				if (value < 10)
					builder.append(0);
				builder.append(value);
				builder.append("-");

				value = cal.get(Calendar.DAY_OF_MONTH);
				if (value < 10)
					builder.append(0);
				builder.append(value);
				builder.append(" ");
			}
		} else {
			// Other locales put the US short month name first, then the padded day and a comma,
			// and the year last. So day 5 of month index 2 gives Mar 05, followed by the year.
			if (formatMonth) {
				String title = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				builder.append(title);
				builder.append(" ");
				int d = cal.get(Calendar.DAY_OF_MONTH);
				if (d < 10)
					builder.append(0);
				builder.append(d);
				builder.append(", ");
			}
			if (formatYear) {
				builder.append(cal.get(Calendar.YEAR));
				builder.append(" ");
			}
		}
		
		return builder.toString();
	}

	/**
	 * Appends the resource string for each label in argument order, with no separators. Values the
	 * switch does not handle add nothing, and an empty argument list yields an empty string.
	 */
	@Override
	public String formatLabels(ReportType... labels) {
		StringBuilder builder = new StringBuilder();
		for (ReportType label : labels) {
			switch (label) {
			case COMMA:
				builder.append(context.getString(R.string.comma));
				break;
			case PERIOD:
				builder.append(context.getString(R.string.period));
				break;
			case CANCEL_FALSE_ALARM:
				builder.append(context.getString(R.string.cancel_false_alarm));
				break;
			case REPORT:
				builder.append(context.getString(R.string.report));
				break;
			case THE:
				builder.append(context.getString(R.string.the));
				break;
			case FINAL_REPORT:
				builder.append(context.getString(R.string.final_report));
				break;
			case MAX_INTENISITY:
				builder.append(context.getString(R.string.maximum_intensity));
				break;
			case INTENSITY:
				builder.append(context.getString(R.string.intensity));
				break;
			case EXPECTED_INTENSITY:
				builder.append(context.getString(R.string.expected_intensity));
				break;
			case KYOU:
				builder.append(context.getString(R.string.kyou));
				break;
			case JYAKU:
				builder.append(context.getString(R.string.jyaku));
				break;
			case UNKNOWN:
				builder.append(context.getString(R.string.unknown));
				break;
			case DEPTH:
				builder.append(context.getString(R.string.depth));
				break;
			case MAGNITUDE:
				builder.append(context.getString(R.string.magnitude));
				break;
			case IN_STOP:
				builder.append(context.getString(R.string.in_stop));
				break;
			case MINUTES:
				builder.append(context.getString(R.string.wait_minutes));
				break;
			case SECONDS:
				builder.append(context.getString(R.string.wait_seconds));
				break;
			case NET_DISCONNECT:
				builder.append(context.getString(R.string.network_disconnect));
				break;
			case DEMO_MODE:
				builder.append(context.getString(R.string.demo_mode));
				break;
			case CONN_REQUEST:
				builder.append(context.getString(R.string.connect_request));
				break;
			case WAIT_RESPONSE:
				builder.append(context.getString(R.string.wait_response));
				break;
			case TIME_ADJUST:
				builder.append(context.getString(R.string.in_time_adjust));
				break;
			case IN_REPLAY:
				builder.append(context.getString(R.string.in_replay));
				break;
			case REPLAY_PAST_TIME:
				builder.append(context.getString(R.string.in_replay_past_time));
				break;
			case FUTURE_TIME:
				builder.append(context.getString(R.string.cannot_replay_future_time));
				break;
			case OVER_3HOURS:
				builder.append(context.getString(R.string.can_replay_in_3hours_ago));
				break;
			case OVER_24HOURS:
				builder.append(context.getString(R.string.can_replay_in_24thours_ago));
				break;
			case SEISMIC_INTENSITY:
				builder.append(context.getString(R.string.seismic_intensity));
				break;
			case EXPECTED_SEISMIC_INTENSITY:
				builder.append(context.getString(R.string.expected_seismic_intensity));
				break;
			case SPEECH_KYOU:
				builder.append(context.getString(R.string.speech_kyou));
				break;
			case SPEECH_JYAKU:
				builder.append(context.getString(R.string.speech_jyaku));
				break;
			case INTENSITY_LESS_THAN_0:
				builder.append(context.getString(R.string.intensity_less_than_0));
				break;
			case SEISMIC_INTENSITY_LESS_THAN_0:
				builder.append(context.getString(R.string.seismic_intensity_less_than_0));
				break;
			case ZERO:
				builder.append(context.getString(R.string.zero));
				break;
			case SEISMIC_INTENSITY_LESS_THAN_ZERO:
				builder.append(context.getString(R.string.seismic_intensity_less_than_zero));
				break;
			case MSG_BHOLE_ACC_CHANGE:
				builder.append(context.getString(R.string.msg_bhole_acc_change));
				break;
			case SPEECH_BHOLE_ACC_CHANGE:
				builder.append(context.getString(R.string.speech_bhole_acc_change));
				break;
			case EARTHQUAKE_DETECT:
				builder.append(context.getString(R.string.msg_earthquake_detected));
				break;
			case EARTHQUAKE_ALERT:
				builder.append(context.getString(R.string.msg_earthquake_alert));
				break;
			case MAX_SEISMIC_INTENISITY:
				builder.append(context.getString(R.string.maximum_sesimic_intensity));
				break;
			case BOREHOLE:
				builder.append(context.getString(R.string.borehole));
				break;
			default:
				break;
			}
		}
		return builder.toString();
	}
	
	/**
	 * Column 0 is always the primary name. The secondary and tertiary names come from columns 0
	 * and 1 for Japanese, 3 for China, 4 for Taiwan and 2 for English. A Taiwan row therefore
	 * needs at least five entries, and a null list or sink does nothing.
	 */
	public void lookupStationName(ArrayList nameList, StationNameSink sink) {
		if (nameList == null || sink == null)
			return;
		switch (getLanguage()) {
		case JAPANESE:
			sink.setPrimaryName((String)nameList.get(0));
			sink.setSecondaryName((String)nameList.get(0));
			sink.setTertiaryName((String)nameList.get(1));
			break;
		case CHINA:
			sink.setPrimaryName((String)nameList.get(0));
			sink.setSecondaryName((String)nameList.get(3));
			sink.setTertiaryName((String)nameList.get(3));
			break;
		case TAIWAN:
			sink.setPrimaryName((String)nameList.get(0));
			sink.setSecondaryName((String)nameList.get(4));
			sink.setTertiaryName((String)nameList.get(4));
			break;
		case ENGLISH:
			sink.setPrimaryName((String)nameList.get(0));
			sink.setSecondaryName((String)nameList.get(2));
			sink.setTertiaryName((String)nameList.get(2));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads each pair as secondary then primary: Japanese uses columns 1 and 7, China 16 and 17,
	 * Taiwan 18 and 19, and English 2 and 8. A Taiwan row therefore needs at least 20 entries.
	 */
	public void fillPlaceNames(ArrayList nameList, PlaceNameReceiver receiver) {
		if (nameList == null || receiver == null)
			return;
		switch (getLanguage()) {
		case JAPANESE:
			receiver.setSecondaryName((String)nameList.get(1));
			receiver.setPrimaryName((String)nameList.get(7));
			break;
		case CHINA:
			receiver.setSecondaryName((String)nameList.get(16));
			receiver.setPrimaryName((String)nameList.get(17));
			break;
		case TAIWAN:
			receiver.setSecondaryName((String)nameList.get(18));
			receiver.setPrimaryName((String)nameList.get(19));
			break;
		case ENGLISH:
			receiver.setSecondaryName((String)nameList.get(2));
			receiver.setPrimaryName((String)nameList.get(8));
			break;
		default:
			break;
		}
	}

	/**
	 * For non-Japanese languages, writes one translated prefecture name per row of the
	 * prefecture_name raw resource into both arrays. It uses column 2 for China, 3 for Taiwan and
	 * 1 for English. For Japanese the arrays stay as given.
	 */
	@Override
	public void setLabels(String[] secondaryLabels, String[] primaryLabels) {
		if (context == null)
			return;
		Language language = getLanguage();
		if (language != Language.JAPANESE) {
			InputStream raw = context.getResources().openRawResource(R.raw.prefecture_name);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(raw));
				String line;
				int counter = 0;
				// Stops at end of file or once secondaryLabels is full. primaryLabels must be at
				// least as long, or the write into it throws.
				while ((line = reader.readLine()) != null && counter < secondaryLabels.length) {
					ArrayList list = CsvParser.parseLine(line);
					// Only rows that parse to a non-null list use up a slot, so an unparseable
					// line does not shift later names.
					if (list != null) {
						switch (language) {
						case CHINA:
							secondaryLabels[counter] = (String)list.get(2);
							primaryLabels[counter] = (String)list.get(2);
							break;
						case TAIWAN:
							secondaryLabels[counter] = (String)list.get(3);
							primaryLabels[counter] = (String)list.get(3);
							break;
						case ENGLISH:
							secondaryLabels[counter] = (String)list.get(1);
							primaryLabels[counter] = (String)list.get(1);
							break;
						default:
							break;
						}
						++counter;
					}
				}
				reader.close();
			} catch (IOException e) {
				// Read failures are only logged. Slots already written keep their new values and
				// the rest keep their old ones.
				e.printStackTrace();
			}
			return;
		}

	}

	@Override
	public String formatName(String src) {
		return EpicenterNameTable.getInstance(context).getName(src);
	}

	public boolean isJapanese() {
		Locale locale = Locale.getDefault();
		// Matches only ja_JP or a bare ja locale, because Locale.equals compares language, country
		// and variant. Japanese paired with any other country is not treated as Japanese.
		return locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE);
	}

	/**
	 * Maps both Chinese regions to the same Locale.CHINESE, whereas getLanguage keeps them apart.
	 */
	public Locale getLocale() {
		return isJapanese() ? Locale.JAPANESE :
			(regionalOverride && isChinaLocale()) ? Locale.CHINESE :
			(regionalOverride && isTaiwanLocale()) ? Locale.CHINESE : Locale.ENGLISH;
	}
	
	@Override
	public Language getLanguage() {
		// Must stay in step with getLocale, because lookupStationName, fillPlaceNames and setLabels
		// pick CSV columns from this value.
		return isJapanese() ? Language.JAPANESE :
			(regionalOverride && isChinaLocale()) ? Language.CHINA :
			(regionalOverride && isTaiwanLocale()) ? Language.TAIWAN : Language.ENGLISH;
	}
	
	public boolean isJapaneseLocale() {
		return isJapanese();
	}
}
