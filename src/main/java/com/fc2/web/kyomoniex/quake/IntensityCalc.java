/*
 * Decides which alarm flags to raise for one area's report by comparing seven band readings, held
 * in 16.16 fixed point, against limits. Each limit adds a per-area baseline read from
 * ActiveAreaHistory to a piecewise-linear curve of that band's detected pixel count. The band 0
 * curve is first scaled by a correction factor chosen by zone and weighting. Callers fill the
 * bands with setActiveArea before calling calculate. calculate then sets the flags, adds quiet
 * readings back into the history totals and copies every limit into the report.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Checks one area's report against limits built from that area's statistics and the 7 band levels
 * in activeAreas.
 */
public class IntensityCalc {
    /**
     * Seven fixed-point values, one per band, rising from -1.2 to 0.7; for example
     * fromDouble(-0.3) truncates -19660.8 to -19660.
     */
    public static final int[] thresholds = new int[]{fromDouble(-1.2d), fromDouble(-0.9d), fromDouble(-0.7d), fromDouble(-0.3d), fromDouble(0.0d), fromDouble(0.3d), fromDouble(0.7d)};
    /**
     * Its length, 7, sets bandCount and so the size of activeAreas and the valid band indices 0 to
     * 6.
     */
    public static final int[] minNeighbors = new int[]{5, 5, 4, 4, 4, 4, 3};
    public static final int bandCount = minNeighbors.length;
    /**
     * Per-instance readings in 16.16, written by setActiveArea and read by calculate. A band never
     * set stays 0, and a value set once is reused by later calculate calls until it is
     * overwritten.
     */
    private int[] activeAreas = new int[bandCount];

    // Values are handled as 16.16 fixed point
    private static int fromDouble(double d) {
        // The cast truncates toward zero, so 1.7 becomes 111411 (1.7 × 65536 = 111411.2).
        return (int) (65536.0d * d);
    }

    private static int fromInt(int i) {
        // Shifting left 16 bits multiplies by 65536, so inputs from 32768 up, or below -32768,
        // overflow int.
        return i << 16;
    }

    // Rounds the product of two fixed-point values back to 16.16
    private static int fromProduct(long j) {
        // The shift binds looser than the addition, so this is (j + 32768) >> 16, where adding
        // half of 65536 rounds to nearest. Example: 1.5 × 2.0 is 98304 × 131072 = 12884901888,
        // which gives 196608, that is 3.0.
        return (int) (32768 + j >> 16);
    }

    // Fixed-point slope of the line through (d, d2) and (d3, d4)
    private long slope(double d, double d2, double d3, double d4) {
        // Returns a 16.16 value as a long, so multiplying it by a 16.16 int gives a 32.32 product
        // that fromProduct brings back to 16.16.
        return longFromDouble((d4 - d2) / (d3 - d));
    }

    private static long longFromDouble(double d) {
        return (long) (65536.0d * d);
    }

    private static long longFromInt(int i) {
        // Given fromInt(1) it yields 2^32, the numerator calculate uses to form a fixed-point
        // reciprocal.
        return ((long) i) << 16;
    }

    /**
     * Hard band 0 curve in point-slope form, y0 + slope × (i − x0), through (0,30), (1.7,13.5),
     * (2.45,11.5) and (3,0), and 0 beyond 3. A count of exactly zero returns 64 instead of 30.
     * Example: i = 1.0 gives 30 − 9.706, stored as 1329996, about 20.29.
     */
    private int band0Limit(int i) {
        if (i == fromInt(0)) {
            return fromInt(64);
        }
        // Negative counts also land in this segment and extrapolate the line above 30.
        if (i <= fromDouble(1.7d)) {
            return (fromProduct(slope(0.0d, 30.0d, 1.7d, 13.5d) * i) - fromProduct(slope(0.0d, 30.0d, 1.7d, 13.5d) * fromInt(0))) + fromInt(30);
        }
        if (i <= fromDouble(2.45d)) {
            return (fromProduct(slope(1.7d, 13.5d, 2.45d, 11.5d) * i) - fromProduct(slope(1.7d, 13.5d, 2.45d, 11.5d) * fromDouble(1.7d))) + fromDouble(13.5d);
        }
        if (i <= fromInt(3)) {
            return (fromProduct(slope(2.45d, 11.5d, 3.0d, 0.0d) * i) - fromProduct(slope(2.45d, 11.5d, 3.0d, 0.0d) * fromDouble(2.45d))) + fromDouble(11.5d);
        }
        return fromInt(0);
    }

    /**
     * Softer band 0 curve of the same shape through (0,20), (1.7,8.5), (2.45,5) and (3,0), still
     * 64 at exactly zero. calculate adds it to alertThreshold to form the detAa limit.
     */
    private int band0SoftLimit(int i) {
        if (i == fromInt(0)) {
            return fromInt(64);
        }
        if (i <= fromDouble(1.7d)) {
            return (fromProduct(slope(0.0d, 20.0d, 1.7d, 8.5d) * i) - fromProduct(slope(0.0d, 20.0d, 1.7d, 8.5d) * fromInt(0))) + fromInt(20);
        }
        if (i <= fromDouble(2.45d)) {
            return (fromProduct(slope(1.7d, 8.5d, 2.45d, 5.0d) * i) - fromProduct(slope(1.7d, 8.5d, 2.45d, 5.0d) * fromDouble(1.7d))) + fromDouble(8.5d);
        }
        if (i <= fromInt(3)) {
            return (fromProduct(slope(2.45d, 5.0d, 3.0d, 0.0d) * i) - fromProduct(slope(2.45d, 5.0d, 3.0d, 0.0d) * fromDouble(2.45d))) + fromInt(5);
        }
        return fromInt(0);
    }

    /**
     * Computes 7 − 2.9167 × i, which reaches 0 at i = 2.4 because 2.9167 × 2.4 = 7; a zero count
     * returns 7 and anything above 2.4 returns 0.
     */
    private int band1Limit(int i) {
        if (i == fromInt(0)) {
            return fromInt(7);
        }
        if (i <= fromDouble(2.4d)) {
            return fromProduct(longFromDouble(-2.916666666666667d) * i) + fromInt(7);
        }
        return fromInt(0);
    }

    /**
     * The zero case returns 7, while the line itself starts at 5 and falls as 5 − 2.2727 × i to 0
     * at i = 2.2.
     */
    private int band2Limit(int i) {
        if (i == fromInt(0)) {
            return fromInt(7);
        }
        if (i <= fromDouble(2.2d)) {
            return fromProduct(longFromDouble(-2.2727272727272725d) * i) + fromInt(5);
        }
        return fromInt(0);
    }

    /**
     * Computes 2.1 − 1.05 × i, reaching 0 at i = 2.0; here the zero case matches the line's start.
     */
    private int band3Limit(int i) {
        if (i == fromInt(0)) {
            return fromDouble(2.1d);
        }
        if (i <= fromDouble(2.0d)) {
            return fromProduct(longFromDouble(-1.05d) * i) + fromDouble(2.1d);
        }
        return fromInt(0);
    }

    /**
     * Computes 2 − i down to 0 at i = 2; calculate uses it for band 4 and, in zone 39, for band 5.
     */
    private int band4Limit(int i) {
        if (i == fromInt(0)) {
            return fromInt(2);
        }
        if (i <= fromDouble(2.0d)) {
            return fromProduct(longFromDouble(-1.0d) * i) + fromInt(2);
        }
        return fromInt(0);
    }

    /**
     * Reads activeAreas, so every band must be set for the current cycle first. The report is
     * changed in place and returned, and this method only sets its flags to true, never to false.
     */
    public AreaReport calculate(AreaReport report) {
        int areaCode = report.area;
        int baseIntensity = ActiveAreaHistory.averageActiveArea(areaCode);
        int averageDeviation = ActiveAreaHistory.averageDeviation(areaCode);
        // Measured against the baseline as read above, before any history totals change.
        int activeAreaAbsDiff = Math.abs(this.activeAreas[0] - baseIntensity);
        int averagePixCount = ActiveAreaHistory.averagePixCount(areaCode);
        int pixCountAbsDiff = Math.abs(report.aaPixCnt - averagePixCount);
        // With the next line this equals base + 5 × deviation + 15 + (average pixel count −
        // current pixel count) / 7, each seventh truncated separately. Example: base 10, deviation
        // 2 and equal pixel counts give 10 + 10 + 15 = 35.
        int deviationAllowance = (((-report.aaPixCnt) / 7) + baseIntensity) + (averageDeviation * 5) + fromInt(15);
        int safeUpperBound = (averagePixCount / 7) + deviationAllowance;
        int dangerMax = Math.max(fromInt(0), safeUpperBound);
        int noticeThreshold;
        int alertThreshold;
        long correctionScale;
        // Zone 39 keeps the correction scale at 1.0 and widens alertThreshold by four deviations,
        // with noticeThreshold at three quarters of it.
        if (MapData.isZone39(areaCode)) {
            correctionScale = longFromInt(1);
            alertThreshold = Math.max(fromInt(0), baseIntensity + (averageDeviation * 4));
            noticeThreshold = alertThreshold * 3;
            noticeThreshold /= 4;
        } else if (MapData.isZone40(areaCode) || MapData.isCoastalZone(areaCode)) {
            // 2^32 divided by a 16.16 value gives its 16.16 reciprocal, so the scale is 1 /
            // max(aa1PcDev + 1, 2) and never exceeds 0.5. Example: aa1PcDev = 3.0 gives 4294967296
            // / 262144 = 16384, which is 0.25.
            correctionScale = longFromInt(fromInt(1)) / ((long) Math.max(report.aa1PcDev + fromInt(1), fromInt(2)));
            alertThreshold = Math.max(fromInt(0), baseIntensity + (averageDeviation * 2));
            // Multiplying before dividing keeps the fractional bits; an alert of 3.0 (196608)
            // gives a notice of 131072, which is 2.0.
            noticeThreshold = alertThreshold * 2;
            noticeThreshold /= 3;
        } else {
            // Other areas use the reciprocal scale only when weighting is on; in both cases
            // alertThreshold is the plain baseline, floored at 0.
            if (EewHub.isWeightingEnabled()) {
                correctionScale = longFromInt(fromInt(1)) / ((long) Math.max(report.aa1PcDev + fromInt(1), fromInt(2)));
                alertThreshold = Math.max(fromInt(0), baseIntensity);
                noticeThreshold = alertThreshold * 2;
                noticeThreshold /= 3;
            } else {
                correctionScale = longFromInt(1);
                alertThreshold = Math.max(fromInt(0), baseIntensity);
                noticeThreshold = alertThreshold * 2;
                noticeThreshold /= 3;
            }
        }
        // A third of alertThreshold, added to the band 4 curve and, in zone 39, the band 5 curve.
        int warningCap = alertThreshold / 3;
        // With scale 1.0 (65536), fromProduct returns the curve unchanged; the reciprocal scale
        // can only shrink it.
        int curveOffset = fromProduct(((long) band0Limit(report.detPixCntArray[0])) * correctionScale);
        int dangerMin = curveOffset + alertThreshold;
        int alertCap = fromProduct(correctionScale * band0SoftLimit(report.detPixCntArray[0])) + alertThreshold;
        // These are separate tests: hpcAa0 can be set alongside pcAa or detAa, but detAa is tried
        // only when the pcAa limit is not passed.
        if (this.activeAreas[0] > dangerMax) {
            report.hpcAa0 = true;
        }
        if (this.activeAreas[0] > dangerMin) {
            report.pcAa = true;
        } else if (this.activeAreas[0] > alertCap) {
            report.detAa = true;
        }
        // Tests the report fields, so a flag already true on entry also keeps the reading out of
        // the totals. The band checks below run after this, so a reading that trips only bands 1
        // to 6 is still recorded.
        if (!report.hpcAa0 && !report.pcAa && this.activeAreas[0] > fromInt(0)) {
            ActiveAreaHistory.activeAreaTotals.addToBucket(areaCode, this.activeAreas[0]);
            ActiveAreaHistory.absDiffTotals.addToBucket(areaCode, activeAreaAbsDiff);
            ActiveAreaHistory.pixCountTotals.addToBucket(areaCode, report.aaPixCnt);
            ActiveAreaHistory.pixCountAbsDiffTotals.addToBucket(areaCode, pixCountAbsDiff);
            ActiveAreaHistory.recordSample(areaCode);
        }
        // Uses >=, so when dangerMin is 0, any reading of 0 or more sets spareFlag. Zone 39 needs
        // a quarter of dangerMin and other areas an eighth.
        if (MapData.isZone39(areaCode)) {
            if (this.activeAreas[0] >= dangerMin / 4) {
                report.spareFlag = true;
            }
        } else if (this.activeAreas[0] >= dangerMin / 8) {
            report.spareFlag = true;
        }
        // Bands 1 to 4 use their raw curves, without the correction scale.
        int warningThresh1 = band1Limit(report.detPixCntArray[1]) + alertThreshold;
        int warningThresh2 = band2Limit(report.detPixCntArray[2]) + alertThreshold;
        int warningThresh3 = band3Limit(report.detPixCntArray[3]) + noticeThreshold;
        int warningThresh4 = band4Limit(report.detPixCntArray[4]) + warningCap;
        // Outside zone 39 this limit is 0, so any positive band 5 reading sets pcAa, as any
        // positive band 6 reading does in every area.
        int warningThresh5 = MapData.isZone39(areaCode) ? band4Limit(report.detPixCntArray[5]) + warningCap : 0;
        if (this.activeAreas[1] > warningThresh1 || this.activeAreas[2] > warningThresh2 || this.activeAreas[3] > warningThresh3 || this.activeAreas[4] > warningThresh4 || this.activeAreas[5] > warningThresh5 || this.activeAreas[6] > fromInt(0)) {
            report.pcAa = true;
        }
        report.aa1Ave = baseIntensity;
        report.aa1Dev = averageDeviation;
        report.nLaySE = alertThreshold;
        report.nLaySE3 = noticeThreshold;
        report.nLaySE4 = warningCap;
        report.aa1PcAve = averagePixCount;
        report.dHpcAa0Lvl = dangerMax;
        report.detDpcAaLvlSe0 = curveOffset;
        report.dDpcAa0Lvl = dangerMin;
        report.detDpcAaLvlSe1 = warningThresh1;
        report.detDpcAaLvlSe2 = warningThresh2;
        report.detDpcAaLvlSe3 = warningThresh3;
        report.detDpcAaLvlSe4 = warningThresh4;
        report.detDpcAaLvlSe5 = warningThresh5;
        // Copies the fixed-point readings, so report.activeAreaArray needs at least 7 slots.
        for (int band = 0; band < this.activeAreas.length; band++) {
            report.activeAreaArray[band] = this.activeAreas[band];
        }
        // Slot 0 holds the scaled band 0 curve and slots 1 to 4 the raw curves without the added
        // thresholds; slots 5 and 6 are set to 0.
        report.detActiveAreaLevel[0] = curveOffset;
        report.detActiveAreaLevel[1] = band1Limit(report.detPixCntArray[1]);
        report.detActiveAreaLevel[2] = band2Limit(report.detPixCntArray[2]);
        report.detActiveAreaLevel[3] = band3Limit(report.detPixCntArray[3]);
        report.detActiveAreaLevel[4] = band4Limit(report.detPixCntArray[4]);
        report.detActiveAreaLevel[5] = fromInt(0);
        report.detActiveAreaLevel[6] = fromInt(0);
        return report;
    }

    public void setActiveArea(int band, int value) {
        // band must be 0 to 6 or the array access throws. The integer is stored in 16.16, so 3
        // becomes 196608.
        this.activeAreas[band] = fromInt(value);
    }
}
