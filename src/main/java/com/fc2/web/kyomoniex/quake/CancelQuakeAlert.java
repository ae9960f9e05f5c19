package com.fc2.web.kyomoniex.quake;

import java.util.regex.Matcher;

/**
 * Cancellation notice. Summary, detail and full text are all the single cancel label.
 */
public class CancelQuakeAlert extends QuakeAlert {
    public static CancelQuakeAlert fromReport(Earthquake earthquake) {
        CancelQuakeAlert alert = new CancelQuakeAlert();
        alert.originTime = earthquake.originTime;
        alert.reportTime = earthquake.eventTime;
        alert.intensity = earthquake.maxPga;
        alert.isFinal = earthquake.lastChanged;
        alert.locX = earthquake.epiX;
        alert.locY = earthquake.epiY;
        return alert;
    }

    /**
     * The push cancel's fields in the order GcmIntentService passes them (startTime, getTime,
     * maxPGA, regionList, x, y), read as QuakeAlert.parseAlert reads the same fields: times and
     * intensity must be numeric, the region list must not be null, a null x or y leaves it at 0.
     */
    public static CancelQuakeAlert fromStrings(String originTimeString, String eventTimeString, String intensityString, String stationIndicesString, String epiXString, String epiYString) {
        CancelQuakeAlert alert = new CancelQuakeAlert();
        alert.originTime = Long.valueOf(originTimeString).longValue();
        alert.reportTime = Long.parseLong(eventTimeString);
        alert.intensity = Integer.parseInt(intensityString);
        for (Matcher m = indexPattern.matcher(stationIndicesString); m.find(); alert.stationIndices.add(Integer.valueOf(m.group(1)))) {}
        if (epiXString != null) alert.locX = Integer.parseInt(epiXString);
        if (epiYString != null) alert.locY = Integer.parseInt(epiYString);
        return alert;
    }

    @Override
    public String getSummary() {
        return toString();
    }

    @Override
    public String getDetail() {
        return toString();
    }

    @Override
    public String getFullText() {
        return toString();
    }

    @Override
    public String getTitle() {
        // Origin time as h:m:s, a space, then the cancel label.
        return new StringBuilder().append(EewClock.formatHms(this.originTime)).append(" ").append(toString()).toString();
    }

    @Override
    public String toString() {
        return EewHub.formatLabels(new ReportType[] { ReportType.CANCEL_FALSE_ALARM });
    }
}
