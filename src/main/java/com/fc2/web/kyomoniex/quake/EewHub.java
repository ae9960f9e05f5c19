/*
 * Central static registry that the quake code calls to reach settings, a formatter, a location
 * source and three listeners, each stored by its own setter. Every getter reads the registered
 * settings or listener and otherwise returns a fixed default. Every notify method forwards to one
 * listener or does nothing when that listener is null. Setters replace the reference without
 * checks, so passing null unregisters, and nothing needs to be registered in a particular order.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.Language;

import java.util.Calendar;

public class EewHub {
	/**
	 * Receives selection, key/value pair, count, update, time-adjustment and fetch-end callbacks,
	 * and answers the ready, busy, enabled and active queries.
	 */
	private static SourceListener sourceListener;
	/**
	 * Receives reports, quakes, quake updates, cancels, warnings, status, tweets and image tweets.
	 */
	private static EventListener eventListener;
	/**
	 * Receives area, time, count, response, image, text, threshold and redraw callbacks. Its
	 * presence alone decides isHubReady.
	 */
	private static HubStatusListener statusListener;
	/**
	 * Read only by getCurrentPosition.
	 */
	private static LocationSource locationSource;
	/**
	 * Public, so it can be assigned directly as well as through setFormatter. While it is null,
	 * text falls back to raw values.
	 */
	public static UrlFormatter formatter;
	
	/**
	 * While settings is null, most flags read false. isServerSwitching, isResidentMode,
	 * isPrefectureNotified and isSourceReady (which reads the source listener) read true.
	 */
	static SettingsSource settings;
	
	static {
        // These assignments restate the default null, so the hub starts with nothing registered.
        EewHub.sourceListener = null;
        EewHub.eventListener = null;
        EewHub.statusListener = null;
        EewHub.formatter = null;
        EewHub.settings = null;
	}
	
	/**
	 * Each flag getter below follows this pattern: the settings value when settings exist,
	 * otherwise the default described on the settings field.
	 */
	static boolean isIntensityTweetOn() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isIntensityTweetOn();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isEewTweetOn() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isEewTweetOn();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	
	static boolean isEewReceiveOn() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isEewReceiveOn();
        }
        else {
        	ret = false;
        }
        return ret;
    }

	static boolean isEewEveryReport() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isEewEveryReport();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isEewFirstAndFinalReport() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isEewFirstAndFinalReport();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isEewIntensityChangeReport() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isEewIntensityChangeReport();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isNearbyOnly() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isNearbyOnly();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isNearbyNarrow() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isNearbyNarrow();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isJstZone() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isJstZone();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isRepeatOmitted() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isRepeatOmitted();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isReadingSpoken() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isReadingSpoken();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isBoreholeNotifyOn() {
        boolean ret;        
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isBoreholeNotifyOn();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isStationDetailShown() {
        boolean ret;
        // Station detail is offered only in Japanese. With a formatter in any other language this
        // is false whatever the settings say; with no formatter the settings decide.
        if ((EewHub.formatter == null || EewHub.formatter.getLanguage() == Language.JAPANESE) && EewHub.settings != null)
        {
        	ret = EewHub.settings.isStationDetailShown();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isStationDetailSpoken() {
        boolean ret;
        // Same language gate as isStationDetailShown.
        if ((EewHub.formatter == null || EewHub.formatter.getLanguage() == Language.JAPANESE) && EewHub.settings != null) {
        	ret = EewHub.settings.isStationDetailSpoken();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	static boolean isBoreholeMapShown() {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isBoreholeMapShown();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	/**
	 * Converts to 16.16 fixed point by scaling by 65536 and truncating toward zero, so 0.5 gives
	 * 32768 and -1.0 gives -65536.
	 */
	private static int toFixedPoint(double value) {
        return (int)(value*65536.0);
    }
	
	public static String formatCalendar(Calendar calendar, boolean show_month, boolean show_date, boolean show_zone) {
        String ret;
        // Without a formatter, Calendar.toString is returned, so all three flags are ignored.
        if (EewHub.formatter != null) {
        	ret = EewHub.formatter.formatCalendar(calendar, show_month, show_date, show_zone);
        }
        else {
        	ret = calendar.toString();
        }
        return ret;
    }
	
	static String formatLabels(ReportType... types) {
        String ret;
        // With no formatter the labels collapse to an empty string, which is what
        // EewClock.tryUpdate then returns on rejection.
        if (EewHub.formatter != null) {
        	ret = EewHub.formatter.formatLabels(types);
        }
        else {
        	ret = "";
        }
        return ret;
    }
	
	static void notifyWeakArea(int area) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onWeakArea(area);
        }
    }
	
	/**
	 * SourceRetryTask sends times already shifted by the source offset.
	 */
	static void notifyTime(long time) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onTime(time);
        }
    }
	
	/**
	 * Each event-listener notify method checks for null on its own. An event sent before
	 * setEventListener is dropped, not queued.
	 */
	static void notifyReport(EewInfo report) {
        if (EewHub.eventListener != null) {
            EewHub.eventListener.onReport(report);
        }
    }
	
	static void notifyCountEvent(Earthquake event) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onCountEvent(event);
        }
    }
	
	static void notifyQuake(QuakeReport report) {
		if(EewHub.eventListener != null) {
			EewHub.eventListener.onQuake(report);
		}
	}
	
	static void notifyCancel(CancelQuakeAlert alert) {
		if (EewHub.eventListener != null) {
            EewHub.eventListener.onCancel(alert);
        }
	}
	
	static void notifyWarning(QuakeAlert alert) {
		if (EewHub.eventListener != null) {
            EewHub.eventListener.onWarning(alert);
        }
	}
	
	static void notifySource(EewSource source) {
        if (EewHub.sourceListener != null) {
        	EewHub.sourceListener.onSourceSelected(source);
        }
    }
	
	public static void setStatusListener(HubStatusListener listener) {
        EewHub.statusListener = listener;
	}
	
	public static void setFormatter(UrlFormatter formatter) {
		EewHub.formatter = formatter;
	}
	
	public static void setLocationSource(LocationSource source) {
        EewHub.locationSource = source;
    }
	
	public static void setEventListener(EventListener listener) {
        EewHub.eventListener = listener;
    }
	
	public static void setSettings(SettingsSource source) {
        EewHub.settings = source;
    }
	
	public static void setSourceListener(SourceListener listener) {
        EewHub.sourceListener = listener;
    }
	
	static void notifyStatus(HoleDetector status) {
        if (EewHub.eventListener != null) {
        	EewHub.eventListener.onStatus(status);
        }
    }
	
	static void notifyResponse(ValueMapper response) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onResponse(response);
        }
    }
	
	static void notifyTweet(String msg) {
        if (EewHub.eventListener != null) {
        	EewHub.eventListener.onTweet(msg);
        }
    }
	
	static void notifyImageTweet(String text, TweetMap map) {
        if (EewHub.eventListener != null) {
            EewHub.eventListener.onImageTweet(text, map);
        }
    }
	
	/**
	 * SourceFetchTask and SourceRetryTask use this with the key "kyomoniex" to report probe
	 * outcomes, latencies and offsets.
	 */
	static void notifyPair(String key, String value) {
        if (EewHub.sourceListener != null) {
            EewHub.sourceListener.onSourcePair(key, value);
        }
    }
	
	/**
	 * Label tables are forwarded only when a formatter is already registered. Calling this before
	 * setFormatter loses them.
	 */
	public static void setLabels(String[] names,String[] labels) {
		if (formatter != null) {
			formatter.setLabels(names, labels);
		}
	}
	
	/**
	 * Defaults to true with no source listener, unlike isSourceBusy, isSourceOn and
	 * isSourceActive, which default to false.
	 */
	static boolean isSourceReady() {
        boolean ret;
        if (EewHub.sourceListener != null) {
        	ret = EewHub.sourceListener.isReady();
        }
        else {
        	ret = true;
        }
        return ret;
    }
	
	static void notifyMidArea(int area) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onMidArea(area);
        }
    }
	
	static void notifyQuakeUpdate(QuakeReport report) {
		if(EewHub.eventListener != null) {
			EewHub.eventListener.onQuakeUpdate(report);
		}
	}
	
	static void notifySourceUpdate(EewSource source) {
		if (EewHub.sourceListener != null) {
            EewHub.sourceListener.onSourceUpdated(source);
        }
	}
	
	static void notifyPsWaveImage(ValueMapper image) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onPsWaveImage(image);
        }
    }
	
	static void notifyStatusText(String msg) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onStatusText(msg);
        }
    }
	
	static boolean isSourceBusy() {
        boolean ret;
        if (EewHub.sourceListener != null) {
        	ret = EewHub.sourceListener.isBusy();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	public static String formatLabel(String name) {
		String ret;
		if (EewHub.formatter != null) {
			// Without a formatter the name passes through unchanged; formatName below behaves the
			// same way.
			ret = EewHub.formatter.formatString(name);
		}
		else {
			ret = name;
		}
		return ret;
	}
	
	static void notifyMonitorModeStart() {
		if(sourceListener != null) {
			sourceListener.onMonitorModeStart();
		}
	}
	
	static void notifyStrongArea(int area) {
		if(statusListener != null) {
			statusListener.onStrongArea(area);
		}
	}
	
	static void notifySourceCount(EewSource source) {
		if(sourceListener != null) {
			sourceListener.onSourceCount(source);
		}
	}
	
	public static String formatName(String name) {
		String ret;
		if (EewHub.formatter != null) {
			ret = EewHub.formatter.formatName(name);
		}
		else {
			ret = name;
		}
		return ret;
	}
	
	/**
	 * Reaches the source listener's onFetchEnd. notifyFetchEnd below goes to the status listener's
	 * onRedraw instead.
	 */
	static void notifySourceDone() {
		if(sourceListener != null) {
			sourceListener.onFetchEnd();
		}
	}
	
	static void notifyThreshold(int level) {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onThreshold(level);
        }
	}
	
	/**
	 * False when no source listener is registered, so no source reports as active.
	 */
	static boolean isSourceActive(EewSource source) {
        boolean ret;
        if (EewHub.sourceListener != null) {
        	ret = EewHub.sourceListener.isSourceActive(source);
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	/**
	 * Start and end are separate calls and the hub keeps no state between them, so pairing them is
	 * up to the callers.
	 */
	static void notifyTimeAdjustStart() {
        if (EewHub.sourceListener != null) {
        	EewHub.sourceListener.onTimeAdjustStart();
        }
    }
	
	/**
	 * Allows any prefecture when no settings are present.
	 */
	static boolean isPrefectureNotified(int prefecture) {
        boolean ret;
        if (EewHub.settings != null) {
        	ret = EewHub.settings.isPrefectureNotified(prefecture);
        }
        else {
        	ret = true;
        }
        return ret;
    }
	
	static void notifyTimeAdjustEnd() {
        if (EewHub.sourceListener != null) {
        	EewHub.sourceListener.onTimeAdjustEnd();
        }
    }
	
	static boolean isSourceOn() {
        boolean ret;
        if (EewHub.sourceListener != null) {
        	ret = EewHub.sourceListener.isEnabled();
        }
        else {
        	ret = false;
        }
        return ret;
    }
	
	/**
	 * Returns null when no location source is registered.
	 */
	static FixedPoint getCurrentPosition() {
        return (EewHub.locationSource != null) ? EewHub.locationSource.getCurrentPosition() : null;
    }
	
	/**
	 * True once a status listener is set; the other listeners and the settings do not affect it.
	 */
	public static boolean isHubReady() {
        return EewHub.statusListener != null;
    }
	
	/**
	 * SourceRetryTask calls this after each successful probe.
	 */
	static void notifyFetchEnd() {
        if (EewHub.statusListener != null) {
        	EewHub.statusListener.onRedraw();
        }
    }
	
	static boolean isDemoMode() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isDemoMode();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isPgaIndicatorShown() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isPgaIndicatorShown();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isDetectionBoxShown() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isDetectionBoxShown();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isPsWaveCircleShown() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isPsWaveCircleShown();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isHighSensitivity() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isHighSensitivity();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static boolean isLowSensitivity() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isLowSensitivity();
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static int getThresholdLevel() {
        // Without settings, log10(0.1) is about -1, so the default lies at or next to -65536 in
        // toFixedPoint's 16.16 format.
        return (EewHub.settings != null) ? EewHub.settings.getThresholdLevel() : EewHub.toFixedPoint(Math.log10(0.1));
    }
	
	/**
	 * Zero when no settings exist.
	 */
	static int getServerWaitSeconds() {
        return (EewHub.settings != null) ? EewHub.settings.getServerWaitSeconds() : 0;
    }
	
	/**
	 * True when no settings are set, because the server setting then defaults to 0 (automatic).
	 */
	static boolean isServerAutomatic() {
        boolean ret;
        // Zero and negative settings both count as automatic, the same rule EewSource.initMode
        // uses to pick a random mode.
        if (EewHub.getServerConnect() <= 0) {
            ret = true;
        }
        else {
            ret = false;
        }
        return ret;
    }
	
	static int getServerConnect() {
        // EewSource.initMode uses a positive value directly as the mode.
        return (EewHub.settings != null) ? EewHub.settings.getServerConnect() : 0;
    }
	
	static boolean isServerSwitching() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isServerSwitching();
        }
        else {
            ret = true;
        }
        return ret;
	}
	
	static boolean isTickBudgetOn() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isTickBudgetOn();
        }
        else {
            ret = false;
        }
        return ret;
	}
	
	static int getCount() {
        // Returns the settings' base level, or 0 without settings.
        return (EewHub.settings != null) ? EewHub.settings.getBaseLevel() : 0;
    }
	
	static boolean isResidentMode() {
        boolean ret;
        if (EewHub.settings != null) {
            ret =  EewHub.settings.isResidentMode();
        }
        else {
        	ret = true;
        }
        return ret;
	}
	
	static boolean isImageTweetOn() {
        boolean ret;
        if (EewHub.settings != null) {
            ret =  EewHub.settings.isImageTweetOn();
        }
        else {
            ret = false;
        }
        return ret;
	}
	
	static boolean isAlertMergeEnabled() {
        boolean ret;
        if (EewHub.settings != null) {
            ret = EewHub.settings.isAlertMergeEnabled();
        }
        else {
            ret = false;
        }
        return ret;
	}

	/**
	 * Tweets a shaking detection (and its cancel) as well as the alert.
	 */
	static boolean isDetectionTweetOn() {
        return (EewHub.settings != null) ? EewHub.settings.isDetectionTweetOn() : false;
	}
	
	static boolean isWeightingEnabled() {
        return (EewHub.settings != null) ? EewHub.settings.isWeightingEnabled() : false;
	}
}
