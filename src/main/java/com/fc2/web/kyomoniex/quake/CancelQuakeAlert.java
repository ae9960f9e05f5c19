package com.fc2.web.kyomoniex.quake;

/**
 * Cancellation notice. Summary, detail and full text are all the single cancel label.
 */
public class CancelQuakeAlert extends QuakeAlert {
    public static CancelQuakeAlert fromReport2(Earthquake earthquake) {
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
     * Only originTimeString is read, and it must be numeric or NumberFormatException is thrown.
     * Every other field keeps its default, and stationIndices stays empty.
     */
    public static CancelQuakeAlert fromStrings(String originTimeString, String eventTimeString, String intensityString, String isFinalString, String stationIndicesString, String locationString) {
        CancelQuakeAlert alert = new CancelQuakeAlert();
        alert.originTime = Long.valueOf(originTimeString).longValue();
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
