/*
 * Keeps an estimate of the monitored server's clock in three shared atomic timestamps and formats
 * times for display. tryUpdate accepts a server time only if it lies before currentTime and inside
 * the window the active source allows; otherwise it falls back to resetClock. estimateNow then
 * reports eventTime moved forward by however far currentTime has run past localAnchor. syncState
 * holds the source type of the last accepted time, and 0 means the clock runs on system time.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class EewClock {
	public static AtomicLong localAnchor = new AtomicLong(System.currentTimeMillis());
	public static AtomicLong eventTime = new AtomicLong(localAnchor.get());
	public static AtomicLong currentTime = new AtomicLong(localAnchor.get());
	public static AtomicInteger syncState = new AtomicInteger(0);
	private static TimeZone tokyoZone = TimeZone.getTimeZone("GMT+9:00");
	/**
	 * Set only while syncState is 0 and a type 1 or 2 update arrives, even when that update is
	 * then rejected. resetClock measures from it.
	 */
	static long lastSyncTime;
	
	/**
	 * Right after tryUpdate, resetClock or resetToNow, currentTime equals localAnchor, so this
	 * returns eventTime. If currentTime later moves 2,000 ms past localAnchor, the result is
	 * eventTime plus 2,000.
	 */
	public static long estimateNow() {
        return eventTime.get()+currentTime.get()-localAnchor.get();
    }
	
	/**
	 * Accepts t as the new server time only if it is earlier than currentTime and inside the
	 * active source's window: 3 hours for type 3, 24 hours for type 1 (unlimited when the server
	 * is automatic, which also switches to type 2), and no limit for other types. Returns null on
	 * success or label text on rejection.
	 */
	public static String tryUpdate(long t, int typeValue) {
        String ret = null;
        long now = currentTime.get();
        if (syncState.get() == 0) {
            if (typeValue == 1 || typeValue == 2) {
                lastSyncTime = now;
            }
        }
		// A time at or after currentTime is refused. The clock goes back to system time and the
		// FUTURE_TIME label text is returned.
		if (t >= now) {
			resetClock(false);
			ret = EewHub.formatLabels(ReportType.FUTURE_TIME);
		} else {
			// The window comes from the listener's current source. typeValue is only stored as the
			// new syncState.
			EewSource source = PlaybackMode.listener.getSource();
            if (source.isTypeThree()) {
            	if(isWithinThreeHours(t)) {
                    currentTime.set(now);
                    localAnchor.set(now);
                    eventTime.set(t);
                    syncState.set(typeValue);
            	} else {
            		resetClock(false);
            		ret = EewHub.formatLabels(ReportType.OVER_3HOURS);
            	}
            } else if (source.isTypeOne()) {
            	if(isWithinOneDay(t)) {
                    currentTime.set(now);
                    localAnchor.set(now);
                    eventTime.set(t);
                    syncState.set(typeValue);
            	} else {
            		if(EewHub.isServerAutomatic()) {
                        currentTime.set(now);
                        localAnchor.set(now);
                        eventTime.set(t);
                        syncState.set(typeValue);
            			// A time older than a day is still accepted when the server is automatic,
            			// and the listener is moved to source type 2.
            			PlaybackMode.listener.selectSource(2);
            		} else {
            			resetClock(false);
            			ret = EewHub.formatLabels(ReportType.OVER_24HOURS);
                	}
            	}
            } else {
                currentTime.set(now);
                localAnchor.set(now);
                eventTime.set(t);
                syncState.set(typeValue);
            }
        }
        return ret;
    }
	
	/**
	 * Passes zone and two date-forcing flags to EewHub.formatCalendar in that order. It then
	 * appends HH:mm with optional :ss and .SSS, each zero-padded. In JST mode the caller's
	 * calendar is switched to GMT+9 in place.
	 */
	private static StringBuilder formatTime(boolean dateZone, boolean seconds, boolean millis, boolean zone, Calendar calendar) {
        if (EewHub.isJstZone()) {
        	calendar.setTimeZone(EewClock.tokyoZone);
        }
        StringBuilder sb = new StringBuilder(50);
        // Both date flags are forced by dateZone. Otherwise they turn on for times older than
        // twelve months or 24 hours, measured from the system clock rather than the estimate.
        sb.append(EewHub.formatCalendar(calendar, zone, dateZone || !isWithinTwelveMonths(calendar), dateZone || !isWithin24Hours(calendar)));
        int ms;
        int field = calendar.get(Calendar.HOUR_OF_DAY);
        if (field < 10) {
            sb.append(0);
        }
        sb.append(field);
        sb.append(":");
        field = calendar.get(Calendar.MINUTE);
        if (field < 10) {
            sb.append(0);
        }
        sb.append(field);
        if (seconds) {
            sb.append(":");
            field = calendar.get(Calendar.SECOND);
            if (zone && !EewSource.getCurrent().isTypeThree()) {
                // Clearing the lowest bit rounds an odd second down, so 37 becomes 36. Type 3
                // sources keep exact seconds.
                field = field & 254;
            }
            if (field < 10) {
                sb.append(0);
            }
            sb.append(field);
        }
        if (millis) {
            sb.append(".");
            ms = calendar.get(Calendar.MILLISECOND);
            // Pads to three digits: 7 becomes 007 and 45 becomes 045.
            if (ms < 100) {
                sb.append(0);
            }
            if (ms < 10) {
            	sb.append(0);
            }
            sb.append(ms);
        }
        return sb;
    }
	
	/**
	 * Puts all three timestamps on system time, then acts on the syncState held before the reset.
	 * If already unsynced, the listener seeks to 0 and refreshes when update is set. Otherwise
	 * syncState is cleared, and if at least 300,000 ms have passed since lastSyncTime, the
	 * listener seeks there and enters its wait state.
	 */
	public static void resetClock(boolean update) {
        long now = System.currentTimeMillis();
        localAnchor.set(now);
        eventTime.set(now);
        currentTime.set(now);
        PlaybackMode.setBoreholeMode(EewHub.isBoreholeMapShown());
        if (syncState.get() == 0) {
            PlaybackMode.listener.seekTo(0L);
            if (update) {
            	PlaybackMode.listener.refresh();
            }
        } else {
        	syncState.set(0);
            if (now - lastSyncTime >= 300000l) {
                PlaybackMode.listener.seekTo(lastSyncTime);
                PlaybackMode.listener.enterWaitState();
            }
        }
    }
	
	public static boolean isWithinThreeHours(long t) {
        // 10,800,000 ms is three hours, measured from currentTime, with the boundary counted as
        // inside.
        return currentTime.get()-10800000l <= t;
    }
	
	private static boolean isWithin24Hours(Calendar calendar) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.HOUR, -24);
        return calendar.after(limit);
    }
	
	/**
	 * Same timestamp reset as resetClock, but with no listener calls and syncState cleared
	 * unconditionally.
	 */
	public static long resetToNow() {
        long now = System.currentTimeMillis();
        localAnchor.set(now);
        eventTime.set(now);
        currentTime.set(now);
        syncState.set(0);
        return now;
    }
	
	public static boolean isWithinOneDay(long t) {
        return currentTime.get()-86400000l <= t;
    }
	
	private static boolean isWithinTwelveMonths(Calendar calendar) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.MONTH, -12);
        return calendar.after(limit);
    }
	
	public static StringBuilder formatHms(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return formatTime(false, true, false, false, cal);
    }
	
	public static StringBuilder formatHm(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return formatTime(false, false, false, false, cal);
    }
	
	/**
	 * Passes true for both date flags, and rounds seconds to even unless the current source is
	 * type 3.
	 */
	public static StringBuilder formatDateHms(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return formatTime(true, true, false, true, cal);
    }
}
