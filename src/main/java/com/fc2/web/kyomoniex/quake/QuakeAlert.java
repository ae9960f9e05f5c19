/*
 * Holds one earthquake alert and renders it as text for display and speech. Alerts come from push
 * message strings (parseAlert) or from a tracked Earthquake (fromReport). Both fill the 16.16
 * log-amplitude intensity, the station index list and, optionally, two maps from prefecture name
 * to sets of names. Text methods join formatIntensities (where) and formatExpected (expected
 * level) in summary, full or title form, with labels and name variants taken from EewHub settings
 * at call time. isTargeted uses the same settings and the current position to decide whether the
 * alert applies.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuakeAlert implements Serializable {
    /**
     * originTimeString, eventTimeString and intensityString must parse as numbers or
     * NumberFormatException is thrown, and stationIndicesString must not be null; a null
     * isFinalString reads as false, and a null x, y or map string keeps its default (0 or a null
     * map).
     */
    public static QuakeAlert parseAlert(final String originTimeString, final String eventTimeString, final String intensityString, final String isFinalString, final String stationIndicesString, final String epiXString, final String epiYString, final String stationsPrimaryString, final String stationsFullString) {
        final QuakeAlert alert = new QuakeAlert();
        alert.originTime = Long.parseLong(originTimeString);
        alert.reportTime = Long.parseLong(eventTimeString);
        alert.intensity = Integer.parseInt(intensityString);
        alert.isFinal = Boolean.parseBoolean(isFinalString);
        alert.stationIndices = new ArrayList();
        // Collects each number preceded by '[' or ',', so "[3, 12,40]" yields 3, 12 and 40.
        for (Matcher matcher = QuakeAlert.indexPattern.matcher(stationIndicesString); matcher.find(); alert.stationIndices.add(Integer.valueOf(matcher.group(1)))) {}
        if (epiXString != null) {
            alert.locX = Integer.parseInt(epiXString);
        }
        if (epiYString != null) {
            alert.locY = Integer.parseInt(epiYString);
        }
        try {
            // Both map strings arrive URL-encoded; if decoding throws UnsupportedEncodingException
            // both maps become null, so formatIntensities uses the station index list instead.
            if (stationsPrimaryString != null) {
                alert.primaryMap = alert.parseMap(URLDecoder.decode(stationsPrimaryString, "UTF-8"));
            }
            if (stationsFullString != null) {
                alert.secondaryMap = alert.parseMap(URLDecoder.decode(stationsFullString, "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException ex) {
            alert.primaryMap = null;
            alert.secondaryMap = null;
        }
        return alert;
    }
    
    /**
     * Writes each key followed by its values: sep true puts a space before each value, false the
     * COMMA label; entries are always joined by the COMMA label. Order follows HashMap and HashSet
     * iteration, which is unspecified.
     */
    private StringBuilder formatMap(final HashMap map, final boolean sep) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, HashSet<String>> entry : (Set<Map.Entry<String, HashSet<String>>>) map.entrySet()) {
            if (!first) {
                sb.append(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
            }
            sb.append(entry.getKey());
            final HashSet<String> values = entry.getValue();
            for (String value : values) {
                if (sep) {
                    sb.append(" ");
                }
                else {
                    sb.append(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
                }
                sb.append(value);
            }
            first = false;
        }
        return sb;
    }
    
    /**
     * With stations, the prefecture maps are used only when the matching EewHub setting is on and
     * both maps are non-empty; otherwise names come from MapData by station index. With no
     * stations only the EARTHQUAKE_ALERT label is written.
     */
    private StringBuilder formatIntensities(final boolean summary, final boolean title) {
        final StringBuilder sb = new StringBuilder();
        final int index = IntensityScale.toScaleIndex(this.intensity);
        if (this.stationIndices.size() > 0) {
            if (((summary && EewHub.isStationDetailShown()) || (!summary && EewHub.isStationDetailSpoken())) && this.primaryMap != null && this.secondaryMap != null && this.primaryMap.size() > 0 && this.secondaryMap.size() > 0) {
                if (summary) {
                    sb.append(this.formatMap(this.primaryMap, true));
                    sb.append(" ");
                }
                else if (EewHub.isReadingSpoken()) {
                    // In the full form secondaryMap is chosen when EewHub.isReadingSpoken() holds,
                    // otherwise primaryMap.
                    sb.append(this.formatMap(this.secondaryMap, false));
                    sb.append(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
                }
                else {
                    sb.append(this.formatMap(this.primaryMap, false));
                    sb.append(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
                }
            }
            else {
                boolean first = true;
                for (int i = 0; i < this.stationIndices.size(); ++i) {
                    if (summary) {
                        if (!first) {
                            sb.append(" ");
                        }
                        sb.append(MapData.getPrefecture((int)this.stationIndices.get(i)));
                    }
                    else {
                        if (!first) {
                            sb.append(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
                        }
                        if (EewHub.isReadingSpoken()) {
                            sb.append(MapData.getKanaName((int)this.stationIndices.get(i)));
                        }
                        else {
                            sb.append(MapData.getPrefecture((int)this.stationIndices.get(i)));
                        }
                    }
                    first = false;
                }
                // The trailing space or COMMA label separates this list from formatExpected's
                // text, which formatFull appends directly.
                if (summary) {
                    sb.append(" ");
                }
                else {
                    sb.append(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
                }
            }
        }
        else {
            sb.append(EewHub.formatLabels(new ReportType[] { ReportType.EARTHQUAKE_ALERT }));
        }
        return sb;
    }
    
    /**
     * Parses text such as "{A:[x,y],B:[z]}" into A→{x, y} and B→{z}: mapEntryPattern takes each
     * run after '{' or ',' through the next ']', keyValuePattern splits it at the colon, and
     * valuePattern collects the bracketed items. Runs without a colon are skipped, a repeated key
     * replaces the earlier set, and duplicate values collapse.
     */
    private HashMap parseMap(final String str) {
        final HashMap map = new HashMap();
        Matcher matcher = QuakeAlert.mapEntryPattern.matcher(str);
        while (matcher.find()) {
            final String cont = matcher.group(1);
            Matcher matcher2 = QuakeAlert.keyValuePattern.matcher(cont);
            if (matcher2.find()) {
                final String key = matcher2.group(1);
                final String value = matcher2.group(2);
                final HashSet values = new HashSet();
                for (matcher2 = QuakeAlert.valuePattern.matcher(value); matcher2.find(); values.add(matcher2.group(1))) {}
                map.put(key, values);
            }
        }
        return map;
    }
    
    public static QuakeAlert fromReport(final Earthquake e) {
        final QuakeAlert alert = new QuakeAlert();
        alert.originTime = e.originTime;
        alert.reportTime = e.eventTime;
        alert.intensity = e.maxPga;
        alert.isFinal = e.lastChanged;
        // Reported points take priority; detected points are used only when the earthquake has a
        // cluster. The index of each true entry becomes a station index.
        if (e.reported) {
            for (int i = 0; i < e.reportedPoints.length; ++i) {
                if (e.reportedPoints[i]) {
                    alert.stationIndices.add(Integer.valueOf(i));
                }
            }
        }
        else if (e.detected && e.hasCluster()) {
            for (int i = 0; i < e.detectedPoints.length; ++i) {
                if (e.detectedPoints[i]) {
                    alert.stationIndices.add(Integer.valueOf(i));
                }
            }
        }
        alert.locX = e.epiX;
        alert.locY = e.epiY;
        // Only with station detail shown: each key seen in any cell adds its station name to
        // primaryMap and its region to secondaryMap under its prefecture; both maps stay null when
        // there are no keys.
        if (EewHub.isStationDetailShown()) {
            for (TrackedReport report : e.cells) {
                for (final RegionKey key : (HashSet<RegionKey>) report.seen) {
                    final String pref = key.getPrefName();
                    final String pname = key.getStationName();
                    if (alert.primaryMap == null) {
                        alert.primaryMap = new HashMap();
                    }
                    HashSet<String> m1 = (HashSet<String>)alert.primaryMap.get(pref);
                    if (m1 == null) {
                        m1 = new HashSet<String>();
                    }
                    m1.add(pname);
                    alert.primaryMap.put(pref, m1);
                    final String ename = key.getRegion();
                    if (alert.secondaryMap == null) {
                        alert.secondaryMap = new HashMap();
                    }
                    HashSet<String> m2 = (HashSet<String>)alert.secondaryMap.get(pref);
                    if (m2 == null) {
                        m2 = new HashSet<String>();
                    }
                    m2.add(ename);
                    alert.secondaryMap.put(pref, m2);
                }
            }
        }
        return alert;
    }
    
    /**
     * title wins over summary. The full form writes level 0 as the ZERO label and, from level 5,
     * adds a second sentence repeating the level.
     */
    private StringBuilder formatExpected(final boolean summary, final boolean title) {
        final StringBuilder sb = new StringBuilder();
        final int level = IntensityScale.toScaleIndex(this.intensity);
        if (title) {
            sb.append(EewHub.formatLabels(new ReportType[] { ReportType.EXPECTED_SEISMIC_INTENSITY }));
            sb.append(level);
        }
        else if (summary) {
            sb.append(EewHub.formatLabels(new ReportType[] { ReportType.EXPECTED_INTENSITY }));
            sb.append(level);
        }
        else {
            sb.append(EewHub.formatLabels(new ReportType[] { ReportType.EXPECTED_SEISMIC_INTENSITY, ReportType.COMMA }));
            if (level <= 0) {
                sb.append(EewHub.formatLabels(new ReportType[] { ReportType.ZERO }));
            }
            else {
                sb.append(level);
            }
            if (level >= 5) {
                sb.append(EewHub.formatLabels(new ReportType[] { ReportType.PERIOD, ReportType.EXPECTED_SEISMIC_INTENSITY, ReportType.COMMA }));
                sb.append(level);
            }
        }
        return sb;
    }
    
    private StringBuilder formatFull(final boolean summary, final boolean title) {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.formatIntensities(summary, title));
        sb.append(this.formatExpected(summary, title));
        return sb;
    }
    
    public int getIntensityLevel() {
        // Renumbers scale indices 6 and 7 to 7 and 9 and leaves 0–5 as they are; isTargeted passes
        // this to scaledRadius, so index 7 gives a radius of 270, or 90 when narrow.
        int index = IntensityScale.toScaleIndex(this.intensity);
        if (index == 6) {
            index = 7;
        }
        else if (index == 7) {
            index = 9;
        }
        return index;
    }
    
    public String getSummary() {
        return this.formatFull(true, false).toString();
    }
    
    public String getDetail() {
        return this.formatFull(true, false).toString();
    }
    
    public String getBrief() {
        return this.formatFull(true, false).toString();
    }
    
    public String getExpected() {
        return this.formatExpected(true, false).toString();
    }
    
    public String getIntensityText() {
        return this.formatIntensities(true, false).toString();
    }
    
    public String getFullText() {
        return this.formatFull(false, false).toString();
    }
    
    public String getTitle() {
        // The time from EewClock.formatHms, a space, then formatFull with title set, which uses
        // the EXPECTED_SEISMIC_INTENSITY label.
        return new StringBuilder().append(EewClock.formatHms(this.originTime)).append(" ").append(this.formatFull(true, true)).toString();
    }
    
    public LinkedList toLines() {
        final LinkedList list = new LinkedList();
        // String.split treats the COMMA label as a regular expression; parts joined by that label
        // become separate lines, while names joined by spaces stay on one line.
        final String[] items = this.formatIntensities(true, false).toString().split(EewHub.formatLabels(new ReportType[] { ReportType.COMMA }));
        for (String item : items) {
            list.add(item);
        }
        list.add(this.formatExpected(true, false).toString());
        // intensity is read as log10 of a value in gal: from 1.0 (65536) it is rounded to a whole
        // number, from −1.0 to one decimal, below that to two. E.g. 131072 gives 100gal, and
        // −32768 gives about 0.316, shown as 0.3gal.
        if (this.intensity >= 65536) {
            list.add(new StringBuilder(String.valueOf(String.valueOf(Math.round(Math.pow(10.0, this.intensity / 65536.0))))).append("gal").toString());
        }
        else if (this.intensity >= -65536) {
            list.add(new StringBuilder(String.valueOf(String.valueOf(Math.round(Math.pow(10.0, this.intensity / 65536.0) * 10.0) / 10.0))).append("gal").toString());
        }
        else {
            list.add(new StringBuilder(String.valueOf(String.valueOf(Math.round(Math.pow(10.0, this.intensity / 65536.0) * 100.0) / 100.0))).append("gal").toString());
        }
        return list;
    }
    
    /**
     * With nearby only and a known position, the alert targets that position when the intensity
     * passes the threshold and the point lies inside the radius. With no position, the station
     * check decides. With a position but no epicentre, the station check applies only if the
     * position is adjusted.
     */
    public boolean isTargeted() {
        boolean target = false;
        if (EewHub.isNearbyOnly()) {
            final FixedPoint loc = this.getLocation();
            final FixedPoint sightPos = EewHub.getCurrentPosition();
            if (sightPos == null) {
                target = this.isAlarmed();
            }
            else if (loc == null) {
                if (sightPos.adjusted) {
                    target = this.isAlarmed();
                }
            }
            else if (this.intensity >= EewHub.getThresholdLevel()) {
                // Offset from the epicentre to the current position in FixedPoint units, compared
                // with the radius for the alert's level; in nearby-only mode an alert below the
                // threshold never targets once both positions are known.
                final int locVecX = sightPos.getX() - loc.getX();
                final int locVecY = sightPos.getY() - loc.getY();
                final float r = IntensityScale.scaledRadius(this.getIntensityLevel());
                final float distance = (float)Math.sqrt(locVecX * locVecX + locVecY * locVecY);
                if (distance <= r) {
                    target = true;
                }
            }
        }
        else {
            target = this.isAlarmed();
        }
        return target;
    }
    
    /**
     * True only when intensity reaches EewHub's threshold and at least one station index is a
     * prefecture EewHub notifies; an empty station list gives false.
     */
    protected boolean isAlarmed() {
        boolean b = false;
        if (this.intensity >= EewHub.getThresholdLevel()) {
            for (int i = 0; i < this.stationIndices.size(); ++i) {
                if (EewHub.isPrefectureNotified((int)this.stationIndices.get(i))) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }
    
    public FixedPoint getLocation() {
        return FixedPoint.of(this.locX, this.locY);
    }
    
    public float getScale() {
        // toScaleIndex clamps to 0–7, matching the eight entries of intensityScales.
        return IntensityScale.intensityScales[IntensityScale.toScaleIndex(this.intensity)];
    }
    
    public long[] getDelays() {
        return IntensityScale.delaysFor(IntensityScale.toScaleIndex(this.intensity));
    }
    
    @Override
    public String toString() {
        return this.formatFull(true, false).toString();
    }
    
    public int getClampedLevel() {
        return IntensityScale.clampLevel(IntensityScale.toScaleIndex(this.intensity));
    }

    /**
     * Prefecture name to a set of names: fromReport puts station names in primaryMap and region
     * names in secondaryMap; either may be null.
     */
    private HashMap primaryMap;
    private HashMap secondaryMap;
    public long originTime;
    public long reportTime;
    /**
     * Log amplitude in 16.16 fixed point, the unit toScaleIndex and toLines expect.
     */
    public int intensity;
    public boolean isFinal;
    public int locX;
    public int locY;
    public ArrayList stationIndices;
    static Pattern indexPattern;
    static Pattern mapEntryPattern;
    static Pattern keyValuePattern;
    static Pattern valuePattern;
    
    /**
     * stationIndices starts empty, so fromReport and CancelQuakeAlert's factories can append to it
     * directly.
     */
    QuakeAlert() {
        this.locX = 0;
        this.locY = 0;
        this.stationIndices = new ArrayList();
    }
    
    static {
        // Shared by parseAlert, CancelQuakeAlert and parseMap; parseMap shows the map text these
        // patterns read.
        QuakeAlert.indexPattern = Pattern.compile("[\\[,]\\s*([0-9]+)");
        QuakeAlert.mapEntryPattern = Pattern.compile("\\s*[{,]\\s*([^\\]]+])");
        QuakeAlert.keyValuePattern = Pattern.compile("([^:\\s]+)\\s*:\\s*(.+)");
        QuakeAlert.valuePattern = Pattern.compile("\\s*[\\[,]\\s*([^,\\]]+)");
    }
}
