/*
 * Models three fetch sources, each a lazily created singleton chosen by type 1, 2 or 3, with the
 * static mode choosing which one getCurrent returns. Each instance keeps a millisecond offset that
 * the build methods add to the requested time before formatting it in a fixed GMT+9 calendar.
 * Moving the offset therefore shifts which timestamp is requested. SourceRetryTask searches for
 * the offset, addSample averages it over two rotating slots, and deadline carries the measured
 * fetch time. selectPrimary, selectSecondary, nextSource and getTertiary pick other instances
 * around the current mode.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.Calendar;
import java.util.TimeZone;

public class EewSource {
	private static EewSource primaryInstance;
	private static EewSource gaeInstance;
	private static EewSource newInstance;
    /**
     * Chooses which type getCurrent returns. initMode overwrites it from the server setting.
     */
    public static int mode = 1;
    /**
     * A fixed +9 hour offset, so formatted dates do not depend on the device zone or daylight
     * saving.
     */
    private static TimeZone timeZone = TimeZone.getTimeZone("GMT+9:00");
    /**
     * 0 means not yet computed; getCutoffTime fills it on first use.
     */
    static long cutoffTime = 0L;
    /**
     * SourceRetryTask moves this during its search, and every build method applies it.
     */
    private int offsetMillis;
    /**
     * Only ever raised by SourceRetryTask, which stores a found offset here when it is at or above
     * the current value.
     */
    private int minTa = -10000;
    private long anchorTime = 0L;
    /**
     * This default also serves as the unset marker that isOffsetOutOfRange checks for.
     */
    private int staleLimit = 120*60*1000; // 2 hours
    /**
     * Long.MAX_VALUE until a fetch stores its elapsed time.
     */
    long deadline = Long.MAX_VALUE;
    /**
     * Selects which of the two latency slots new samples go into. addSample flips it between 0 and
     * 1.
     */
    private int index = 0;
    private int[] latencySums = new int[2];
    private int[] latencyCounts = new int[2];
    /**
     * One calendar per instance is reused by every build, which is why buildUrl and buildHypoUrl
     * are synchronized.
     */
    private Calendar calendar;
    private int type;
    
    /**
     * Private, so forType is the only place instances are made, and only with types 1, 2 and 3.
     */
    private EewSource(int type) {
        this.type = type;
        this.calendar = Calendar.getInstance(timeZone);
    }
    
    /**
     * Math.random()*1024 lies in [0, 1024), and the modulo plus one gives 1..n+3. An n of 0 gives 1
     * to 3 and -1 gives 1 or 2. An n of -2 or lower always gives 1, because a modulus of 1 or -1
     * leaves only a fraction and 0 yields NaN, and each of these casts to 0.
     */
    public static int randomInRange(int n) {
        double scaled = Math.random() * 1024.0;
        return (int)(scaled % (n + 3)) + 1;
    }
    
    /**
     * Formats as yyyyMMdd in the calendar's zone; type 3 uses it as a per-day directory.
     */
    private String formatDate(Calendar c) {
        StringBuilder s = new StringBuilder();
        int value = c.get(Calendar.YEAR);
        s.append(String.valueOf(value));
        value = c.get(Calendar.MONTH) + 1;
        if (value < 10) {
            s.append("0");
        }
        s.append(value);
        value = c.get(Calendar.DAY_OF_MONTH);
        if (value < 10) {
            s.append("0");
        }
        s.append(value);
        return s.toString();
    }
    
    /**
     * A positive server setting is the mode itself. Zero or below (automatic) picks a random mode
     * through randomInRange.
     */
    public static void initMode() {
        // A server setting of 0 gives a random mode from 1 to 3. A setting of 4 sets mode 4, for
        // which getCurrent returns null.
        int server = EewHub.getServerConnect();
        if (server <= 0) {
            EewSource.mode = EewSource.randomInRange(server);
        }
        else {
            EewSource.mode = server;
        }
    }
    
    public static EewSource getCurrent() {
        return EewSource.forType(EewSource.mode);
    }
    
    /**
     * Formats as yyyyMMddHHmmss. For types 1 and 2 an odd second is rounded down, so 10:09:53 ends
     * in 100952.
     */
    private String formatDateTime(Calendar c) {
        StringBuilder s = new StringBuilder();
        int year = c.get(Calendar.YEAR);
        s.append(String.valueOf(year));
        int value = c.get(Calendar.MONTH) + 1;
        if (value < 10) {
            s.append("0");
        }
        s.append(value);
        value = c.get(Calendar.DAY_OF_MONTH);
        if (value < 10) {
            s.append("0");
        }
        s.append(value);
        value = c.get(Calendar.HOUR_OF_DAY);
        if (value < 10) {
            s.append("0");
        }
        s.append(value);
        value = c.get(Calendar.MINUTE);
        if (value < 10) {
            s.append("0");
        }
        s.append(value);
        int second = c.get(Calendar.SECOND);
        if (this.type != 3) {
            second &= 254; // even seconds
        }
        if (second < 10) {
            s.append("0");
        }
        s.append(second);
        return s.toString();
    }
    
    /**
     * Returns null unless isServerSwitching or the server is automatic. Mode 1 maps to type 2,
     * and every other mode maps to type 1.
     */
    public static EewSource selectPrimary() {
        EewSource none = null;
        EewSource source;
        if (EewSource.mode == 3) {
            if (EewHub.isServerSwitching() || EewHub.isServerAutomatic()) {
                source = EewSource.forType(1);
            }
            else {
                source = none;
            }
        }
        else if (EewSource.mode == 1) {
            if (EewHub.isServerSwitching() || EewHub.isServerAutomatic()) {
                source = EewSource.forType(2);
            }
            else {
                source = none;
            }
        }
        else if (EewHub.isServerSwitching() || EewHub.isServerAutomatic()) {
            source = EewSource.forType(1);
        }
        else {
            source = none;
        }
        return source;
    }
    
    /**
     * Returns null unless isServerSwitching. Mode 3 maps to type 2, and every other mode maps to
     * type 3.
     */
    public static EewSource selectSecondary() {
        EewSource none = null;
        EewSource source;
        if (EewSource.mode == 3) {
            if (EewHub.isServerSwitching()) {
                source = EewSource.forType(2);
            }
            else {
                source = none;
            }
        }
        else if (EewSource.mode == 1) {
            if (EewHub.isServerSwitching()) {
                source = EewSource.forType(3);
            }
            else {
                source = none;
            }
        }
        else if (EewHub.isServerSwitching()) {
            source = EewSource.forType(3);
        }
        else {
            source = none;
        }
        return source;
    }
    
    public static EewSource getTertiary() {
        return EewSource.forType(3);
    }
    
    /**
     * Creates each type's instance on first request and returns that same instance afterwards. Any
     * other type yields null.
     */
    private static EewSource forType(int type) {
    	EewSource none = null;
    	EewSource source;
    	switch(type) {
    	case 1:
            if (EewSource.primaryInstance != null) {
            	source = EewSource.primaryInstance;
            }
            else {
            	source = new EewSource(1);
                EewSource.primaryInstance = source;
            }
            break;
    	case 2:
            if (EewSource.gaeInstance != null) {
            	source = EewSource.gaeInstance;
            }
            else {
            	source = new EewSource(2);
                EewSource.gaeInstance = source;
            }
            break;
    	case 3:
            if (EewSource.newInstance != null) {
            	source = EewSource.newInstance;
            }
            else {
            	source = new EewSource(3);
                EewSource.newInstance = source;
            }
            break;
        default:;
        	source = none;
    	}
    	return source;
    }
    
    static long getCutoffTime() {
        // Computed once and cached. Calendar months count from 0, so 11 is the twelfth month.
        if (EewSource.cutoffTime == 0L) {
            Calendar cutoff = Calendar.getInstance(EewSource.timeZone);
            // 2012-12-25 10:09:52 JST
            cutoff.set(2012, 11, 25, 10, 9, 52);
            cutoff.set(Calendar.MILLISECOND, 0);
            EewSource.cutoffTime = cutoff.getTimeInMillis();
        }
        return EewSource.cutoffTime;
    }
    
    public static boolean isCutoffPassed() {
    	// Compared with the estimated server time, so a clock synced to a past time can report the
    	// cutoff as not passed even when the system clock is beyond it.
    	long now = EewClock.estimateNow();
        return (EewSource.getCutoffTime() <= now);
    }
    
    /**
     * Reuses the acmap_s path, so the offset is applied to t, then appends "?" and the query.
     */
    public String buildUrlWithQuery(long t, String q) {
        StringBuilder s = new StringBuilder();
        s.append(this.buildAcmapSUrl(t)).append("?").append(q);
        return s.toString();
    }
    
    public synchronized String buildUrl(String target, long t) {
    	String url = null;
        // Callers have already added the offset; t is formatted as given.
        this.calendar.setTimeInMillis(t);
        switch(this.type){
        case 1:
        	url = new StringBuilder().append("http://").append("realtime-earthquake-monitor.bosai.go.jp").append("/realtimeimage/").append(target).append("/").append(this.formatDateTime(this.calendar)).append(".").append(target).append(".gif").toString();
        	break;
        case 2:
            // Type 2 URLs have no date directory and no extension.
            url = new StringBuilder().append("http://").append("eew-mirror.example").append("/").append(target).append("/").append(this.formatDateTime(this.calendar)).toString();
            break;
        case 3:
        	// For type 3, pswave and estShindo use fixed directories with an "eew" suffix. Other
        	// targets go under the realtime directory named after the target.
        	if(target.equals("pswave")) {
        		url = new StringBuilder().append("http://").append("www.kmoni.bosai.go.jp").append("/new/data/map_img/").append("PSWaveImg").append("/").append("eew").append("/").append(this.formatDate(this.calendar)).append("/").append(this.formatDateTime(this.calendar)).append(".").append("eew").append(".gif").toString();
        	}else if(target.equals("estShindo")) {
            	url = new StringBuilder().append("http://").append("www.kmoni.bosai.go.jp").append("/new/data/map_img/").append("estShindo").append("/").append("eew").append("/").append(this.formatDate(this.calendar)).append("/").append(this.formatDateTime(this.calendar)).append(".").append("eew").append(".gif").toString();
        	}else{
        		url = new StringBuilder().append("http://").append("www.kmoni.bosai.go.jp").append("/new/data/map_img/").append("RealTimeImg").append("/").append(target).append("/").append(this.formatDate(this.calendar)).append("/").append(this.formatDateTime(this.calendar)).append(".").append(target).append(".gif").toString();
        	}
        	break;
        default:
        	url = new StringBuilder().append("http://").append("realtime-earthquake-monitor.bosai.go.jp").append("/realtimeimage/").append(target).append("/").append(this.formatDateTime(this.calendar)).append(".").append(target).append(".gif").toString();
        }
        return url;
    }
    
    public void setDeadline(long value) {
        this.deadline = value;
    }
    
    public synchronized void setOffsetMillis(int value) {
        this.offsetMillis = value;
    }
    
    public void setAnchorTime(long value) {
        this.anchorTime = value;
    }
    
    public synchronized String buildAcmapSUrl(long t) {
        return this.buildUrl("acmap_s", this.offsetMillis + t);
    }
    
    public synchronized void addOffset(int value) {
        this.offsetMillis = this.offsetMillis + value;
    }
    
    public String buildJmaSUrl(long t) {
        return this.buildUrl("jma_s", this.offsetMillis + t);
    }
    
    public void setMinTa(int value) {
        this.minTa = value;
    }
    
    /**
     * Cycles 1 to 2 to 3 and back to 1.
     */
    public EewSource nextSource() {
    	EewSource next;
    	switch(this.type){
    	case 1:
    		next = EewSource.forType(2);
    		break;
    	case 2:
    		next = EewSource.forType(3);
    		break;
    	case 3:
    		next = EewSource.forType(1);
    		break;
    	default:
    		next = EewSource.forType(1);
    	}
    	return next;
    }
    
    public String buildPswaveUrl(long t) {
        return this.buildUrl("pswave", this.offsetMillis + t);
    }
    
    public void setStaleLimit(int value) {
        this.staleLimit = value;
    }
    
    public String buildAcmapBUrl(long t) {
        return this.buildUrl("acmap_b", this.offsetMillis + t);
    }
    
    /**
     * Returns false while staleLimit holds its default. Otherwise it tells whether offsetMillis
     * has drifted at least n from staleLimit: with staleLimit -3000, offset -3500 and n 400, the
     * difference is 500, so true.
     */
    public boolean isOffsetOutOfRange(int n) {
        boolean result;
        if (this.staleLimit != 120*60*1000) {
            int diff = Math.abs(this.offsetMillis - this.staleLimit);
            result = diff >= n;
        }
        else {
            result = false;
        }
        return result;
    }
    
    public synchronized int getOffsetMillis() {
        return this.offsetMillis;
    }
    
    public synchronized long getOffsetTime(long t) {
        return this.offsetMillis + t;
    }
    
    public void setLatencyCount(int value) {
        this.latencyCounts[this.index] = value;
    }
    
    /**
     * Adds 500 ms for types 1 and 2.
     */
    public long getAdjustedDeadline() {
        return this.isTypeThree() ? this.deadline : this.deadline + 500L;
    }
    
    public synchronized String buildHypoUrl(long t) {
        // Always builds on type 3's host layout, whatever this instance's type. Seconds are still
        // rounded for types 1 and 2.
        this.calendar.setTimeInMillis(this.offsetMillis + t);
        return new StringBuilder().append("http://").append("www.kmoni.bosai.go.jp").append("/new/webservice/hypo/eew/").append(this.formatDateTime(this.calendar)).append(".json").toString();
    }
    
    public void setLatencySum(int value) {
        this.latencySums[this.index] = value;
    }
    
    public int getMinTa() {
        return this.minTa;
    }
    
    public int getType() {
        return this.type;
    }
    
    public boolean isTypeOne() {
        return this.type == 1;
    }
    
    public boolean isTypeTwo() {
        return this.type == 2;
    }
    
    public boolean isTypeThree() {
        return this.type == 3;
    }
    
    /**
     * Adds the current offsetMillis as a sample. Below 100 samples every value is kept; after
     * that, a value more than 5000 ms below the running average is dropped. With an average of
     * -3000 the bound is -8000, so -9000 is skipped and -7000 kept.
     */
    public void addSample() {
        int count = totalCount();
        if (count < 100) {
            this.latencySums[this.index] += this.offsetMillis;
            this.latencyCounts[this.index]++;
        }
        else {
            int average = totalSum() / count;
            int lowerBound = average - 5000;
            if (this.offsetMillis >= lowerBound) {
                this.latencySums[this.index] += this.offsetMillis;
                this.latencyCounts[this.index]++;
            }
        }
        // When the active slot reaches 1000 samples, the other slot is cleared and becomes active.
        // Once the first slot has filled, the average spans the latest 1000 to 1999 accepted
        // samples.
        if (this.latencyCounts[this.index] >= 1000) {
            ++this.index;
            if (this.index >= this.latencySums.length) {
                this.index = 0;
            }
            this.latencySums[this.index] = 0;
            this.latencyCounts[this.index] = 0;
        }
    }
    
    public int currentEstimate() {
        int count = totalCount();
        // Integer division truncates toward zero. With no samples the raw offset is returned.
        return (count == 0) ? this.offsetMillis : totalSum() / count;
    }
    
    public int totalCount() {
        return this.latencyCounts[0] + this.latencyCounts[1];
    }
    
    public int totalSum() {
        return this.latencySums[0] + this.latencySums[1];
    }
    
    /**
     * Clears both slots, so addSample again takes its first 100 values unfiltered.
     */
    public void reset() {
        this.index = 0;
        this.latencySums[0] = 0;
        this.latencySums[1] = 0;
        this.latencyCounts[0] = 0;
        this.latencyCounts[1] = 0;
    }
    
    public String describe() {
        // Types 2 and 3 get fixed tags; any other type becomes "#" followed by its number.
        return (this.type == 2) ? "#2(GAE)" : ((this.type == 3) ? "NEW" : new StringBuilder().append("#").append(String.valueOf(this.type)).toString());
    }
    
}
