/*
 * Holds one zone's analysis result: peak, position and per-prefecture levels written by the acmap
 * analysis, plus flags, counters and 16-entry arrays stored as 16.16 fixed-point values.
 * evaluateReport and evaluateDetect derive the report and detect flags from the other fields, so
 * they must run after those fields are filled. toString only prints the stored flags. Its
 * multi-line log dump also reads ActiveAreaHistory for this area.
 */
package com.fc2.web.kyomoniex.quake;

import android.annotation.SuppressLint;

public class AreaReport {
    /**
     * Thresholds in fixed point: 3.5 is 229376, 6.0 is 393216 and 3.0 is 196608. The counters they
     * are compared with are held in fixed point too.
     */
    public static final int LEVEL_3_5 = AreaReport.toFixed(3.5);
    public static final int LEVEL_6_0 = AreaReport.toFixed(6.0);
    public static final int LEVEL_3_0 = AreaReport.shiftToFixed(3);

    public int area;

    public boolean detect = false;

    public boolean report = false;

    /**
     * -2.0, the same value the acmap analysis uses when no sample is seen.
     */
    public int pga = AreaReport.shiftToFixed(-2);

    /**
     * Null until set; toString skips it when null and prints only entries above -2.0.
     */
    public int[] prefMax;

    /**
     * Stays -1, like maxY, until a position is written; toString passes it to MapData.findLocation
     * either way.
     */
    public int maxX = -1;

    public int maxY = -1;

    public boolean auxFlag = false;

    public boolean histReport = false;

    public int detectPixCount = 0;

    public int detect2PixCount = 0;

    public int histDetectCount = 0;

    /**
     * Sized to IntensityCalc.bandCount, like activeAreaArray and detActiveAreaLevel, and printed
     * entry by entry as fixed-point values.
     */
    public int[] detPixCntArray = new int[IntensityCalc.bandCount];

    public int aaPixCnt = AreaReport.shiftToFixed(0);

    public boolean hpcAa0 = false;

    public boolean detAa = false;

    public boolean pcAa = false;

    public boolean spareFlag = false;

    public int reportCount = 0;

    /**
     * Set by AreaAcmapAnalyzer.analyze: singleRedDetected when a lone high point is found or its
     * record is still waiting, singleRedCancelled when a pending record meets the lone-point rule
     * again.
     */
    public boolean singleRedDetected = false;

    public boolean singleRedCancelled = false;

    /**
     * The seven 16-entry arrays are printed in full by toString.
     */
    public int[] histogram = new int[16];

    public int[] histAvg = new int[16];

    public int[] histDevi = new int[16];

    public int[] histDetLv = new int[16];

    public int[] histDet2Lv = new int[16];

    public int[] histRepLv = new int[16];

    public int[] absDiff = new int[16];

    public int dataNum;

    public int aa1Ave;

    public int aa1Dev;

    public int nLaySE;

    public int nLaySE3;

    public int nLaySE4;

    public int aa1PcAve;

    public int aa1PcDev;

    public int dHpcAa0Lvl;

    public int dDpcAa0Lvl;

    public int detDpcAaLvlSe0;

    public int detDpcAaLvlSe1;

    public int detDpcAaLvlSe2;

    public int detDpcAaLvlSe3;

    public int detDpcAaLvlSe4;

    public int detDpcAaLvlSe5;

    public int[] activeAreaArray = new int[IntensityCalc.bandCount];

    public int[] detActiveAreaLevel = new int[IntensityCalc.bandCount];

    public String note = "";

    // 16.16 fixed point
    private static int toFixed(double value) {
        return (int) (65536.0 * value);
    }

    private static int shiftToFixed(int value) {
        return value << 16;
    }

    /**
     * Rounds to two decimals through a percentage: 98304 (1.5) becomes 150, then 1.5, printed as "
     * 1.50" in a five-wide field. String.format without a Locale uses the default locale, so the
     * decimal mark can differ between devices.
     */
    @SuppressLint("DefaultLocale")
    private String formatValue(int value) {
        double rounded;
        long percentage = Math.round((double) value / 65536 * 100);
        rounded = (double) percentage / 100;

        return String.format("%5.2f", Double.valueOf(rounded));
    }

    /**
     * Counts five independent conditions into reportCount and sets report when at least one holds.
     * For example, histReport true plus histDetectCount 3.0 gives a count of 2. The pixel-count
     * threshold is 6.0 where MapData.isZone39 is true and 3.5 elsewhere, and toString repeats the
     * same test.
     */
    public boolean evaluateReport() {
        this.reportCount = 0;
        if (this.histReport)
            this.reportCount++;
        if (this.pcAa)
            this.reportCount++;
        if (this.hpcAa0)
            this.reportCount++;
        if (MapData.isZone39(area) ? this.detectPixCount >= AreaReport.LEVEL_6_0 : this.detectPixCount >= AreaReport.LEVEL_3_5)
            this.reportCount++;
        if (this.histDetectCount >= AreaReport.LEVEL_3_0)
            this.reportCount++;

        if (this.reportCount > 0)
        	report = true;
        else
        	report = false;

        return report;
    }

    /**
     * Returns the count from the last evaluateReport call, or 0 before any call.
     */
    public int getReportCount() {
        return (reportCount);
    }

    /**
     * True when any one of four signals is set, independent of report.
     */
    public boolean evaluateDetect() {
    	detect = (detect2PixCount > 0 || pcAa || hpcAa0 || detAa);

        return detect;
    }

    /**
     * Multi-line dump joined with the platform line separator. It reads ActiveAreaHistory at print
     * time, so the history part shows current values rather than those at analysis time.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Lines are split by the line.separator system property, so the output differs between
        // platforms.
        String sep = System.getProperty("line.separator");

        buf.append("area=");
        buf.append(area);
        buf.append(' ');
        buf.append(MapData.getZoneNames(area));
        buf.append(' ');
        if (prefMax != null) {
            for (int i = 0; i < prefMax.length; i++) {
                // Entries at -2.0 or below are left out, which includes the -3.0 empty level.
                if (prefMax[i] > AreaReport.shiftToFixed(-2)) {
                    buf.append((new StringBuilder()).append(MapData.getPrefecture(i))
                        .append("(").append(formatValue(prefMax[i])).append("), ")
                        .toString());
                }
            }
        }
        buf.append(" PGA=");
        buf.append(formatValue(pga));
        buf.append(",  (");
        buf.append(maxX);
        buf.append(',');
        buf.append(maxY);
        buf.append(")=");
        buf.append(MapData.findLocation(maxX, maxY, false).describe());
        buf.append(sep);

        buf.append("report=");
        // The labels are recomputed from current fields, while the list itself is printed only
        // when the stored report flag is true.
        if (report) {
            buf.append("(");
            if (histReport) buf.append("HIST ");
            if (MapData.isZone39(area) ? detectPixCount >= AreaReport.LEVEL_6_0 : detectPixCount >= AreaReport.LEVEL_3_5) buf.append("DPC ");
            if (histDetectCount >= AreaReport.LEVEL_3_0) buf.append("HDC ");
            if (hpcAa0) buf.append("HPCAA0 ");
            if (pcAa) buf.append("PC_AA");

            buf.append(")");
        }
        else buf.append("false");
        buf.append(" detect=");
        if (detect) {
            buf.append("(");
            if (pcAa) buf.append("PC_AA ");
            if (hpcAa0) buf.append("HPCAA0 ");
            if (detAa) buf.append("detAA ");
            if (detect2PixCount > 0) buf.append("D2PC");

            buf.append(")");
        }
        else buf.append("false");
        buf.append(sep);
        buf.append("histgram  =");
        for (int i = 0; i < histogram.length; i++)
            buf.append((new StringBuilder()).append(formatValue(histogram[i])).append(", ").toString());

        buf.append(sep);
        buf.append("histAvg   =");
        for (int i = 0; i < histAvg.length; i++)
            buf.append((new StringBuilder()).append(formatValue(histAvg[i])).append(", ").toString());

        buf.append(sep);
        buf.append("histDevi  =");
        for (int i = 0; i < histDevi.length; i++)
            buf.append((new StringBuilder()).append(formatValue(histDevi[i])).append(", ").toString());

        buf.append(sep);
        buf.append("histRepLv =");
        for (int i = 0; i < histRepLv.length; i++)
            buf.append((new StringBuilder()).append(formatValue(histRepLv[i])).append(", ").toString());

        buf.append(sep);
        buf.append("histDetLv =");
        for (int i = 0; i < histDetLv.length; i++)
            buf.append((new StringBuilder()).append(formatValue(histDetLv[i])).append(", ").toString());

        buf.append(sep);
        buf.append("histDet2Lv=");
        for (int i = 0; i < histDet2Lv.length; i++)
            buf.append((new StringBuilder()).append(formatValue(histDet2Lv[i])).append(", ").toString());

        buf.append(sep);
        buf.append("absDiff   =");
        for (int i = 0; i < absDiff.length; i++)
            buf.append((new StringBuilder()).append(formatValue(absDiff[i])).append(", ").toString());

        buf.append(sep);
        // dataNum and the history count print as plain integers, while pixel counts go through
        // formatValue; a detectPixCount of 229376 prints as " 3.50".
        buf.append("dataNum=" + dataNum);
        buf.append(", detectPixCount=" + formatValue(detectPixCount));
        buf.append(", detect2PixCount=" + formatValue(detect2PixCount));
        buf.append(", histDetectCount=" + formatValue(histDetectCount));

        buf.append(sep);
        buf.append("AAPixCnt=" + formatValue(aaPixCnt));
        buf.append(", AA1ave=" + formatValue(aa1Ave));
        buf.append(", AA1dev=" + formatValue(aa1Dev));
        buf.append(", AA1PCave=" + formatValue(aa1PcAve));
        buf.append(", AA1PCdev=" + formatValue(aa1PcDev));
        buf.append(", dHPCAA0lvl=" + formatValue(dHpcAa0Lvl));
        buf.append(", dDPCAA0lvl=" + formatValue(dDpcAa0Lvl));
        buf.append(", nLaySE=" + formatValue(nLaySE));
        buf.append(", nLaySE3=" + formatValue(nLaySE3));
        buf.append(", nLaySE4=" + formatValue(nLaySE4));

        buf.append(sep);
        buf.append("ActiveAreaArray   =");
        for (int i = 0; i < activeAreaArray.length; i++)
            buf.append((new StringBuilder()).append(formatValue(activeAreaArray[i])).append(", ").toString());

        buf.append(sep);
        buf.append("detActiveAreaLevel=");
        for (int i = 0; i < detActiveAreaLevel.length; i++)
            buf.append((new StringBuilder()).append(formatValue(detActiveAreaLevel[i])).append(", ").toString());

        buf.append(sep);
        buf.append("detPixCntArray    =");
        for (int i = 0; i < detPixCntArray.length; i++)
            buf.append((new StringBuilder()).append(formatValue(detPixCntArray[i])).append(", ").toString());

        buf.append(sep).append("detDPCAA[0-5]lvlSE=").
            append((new StringBuilder()).append(formatValue(detDpcAaLvlSe0)).append(", ").toString())
            .append((new StringBuilder()).append(formatValue(detDpcAaLvlSe1)).append(", ").toString())
            .append((new StringBuilder()).append(formatValue(detDpcAaLvlSe2)).append(", ").toString())
            .append((new StringBuilder()).append(formatValue(detDpcAaLvlSe3)).append(", ").toString())
            .append((new StringBuilder()).append(formatValue(detDpcAaLvlSe4)).append(", ").toString())
            .append((new StringBuilder()).append(formatValue(detDpcAaLvlSe5)).toString())
            .append(sep);

        // Read from ActiveAreaHistory for this area index at the moment toString runs.
        int average = ActiveAreaHistory.averageActiveArea(area);
        int averageDeviation
			= ActiveAreaHistory.averageDeviation(area);
        int activeAreaTotal = ActiveAreaHistory.activeAreaTotals.sumBuckets(area);
        int absDiffTotal = ActiveAreaHistory.absDiffTotals.sumBuckets(area);
        int sampleCount = ActiveAreaHistory.sampleCounts.sumBuckets(area);

        buf.append("ActiveAreaHistory[area] average=" + formatValue(average));
        buf.append(", deviation=" + formatValue(averageDeviation));
        buf.append(", activeArea=" + formatValue(activeAreaTotal));
        buf.append(", absDiff=" + formatValue(absDiffTotal));
        buf.append(", count=" + sampleCount);

        // Requires area to be a valid ActiveAreaHistory index with at least four buckets.
        return((buf.append(sep))
            .append("ActiveAreaHistory[area].count[0:3]=")
            .append(ActiveAreaHistory.sampleCounts.buckets[area][0])
            .append(",")
            .append(ActiveAreaHistory.sampleCounts.buckets[area][1])
            .append(",")
            .append(ActiveAreaHistory.sampleCounts.buckets[area][2])
            .append(",")
            .append(ActiveAreaHistory.sampleCounts.buckets[area][3]))
            .toString();
    }
}
