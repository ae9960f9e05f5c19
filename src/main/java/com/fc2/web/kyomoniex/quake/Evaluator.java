/*
 * Compares each bin's current score with a rolling average and mean deviation from SlotStats, and
 * fills an AreaReport with thresholds and exceedances. addScore accumulates scores per bin.
 * evaluate then reads them, writes report fields for bins 1 to 15, and feeds either the scores or
 * the averages back into the SlotStats tables, whose slot rotation is left to
 * SlotStats.advanceSlot. Weights are whole numbers lifted to 16.16 before they are added, so
 * scores, averages and deviations are all treated as 16.16 values.
 */
package com.fc2.web.kyomoniex.quake;

public class Evaluator {
    /**
     * Bin 0 can be filled by addScore but is never evaluated.
     */
    public int[] scores = new int[16];
    int[] baseWeights;
    int[] midWeights;
    int[] highWeights;
    int[] lowWeights;
    int[] wideWeights;
    int[] wideMidWeights;
    int[] wideHighWeights;
    int[] fallbackWeights;
    /**
     * mainWeight scales the deviation for threshA and baseLevel, and auxWeight scales it for
     * altLevel.
     */
    int mainWeight;
    int auxWeight;

    public Evaluator() {
        this.baseWeights = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        this.midWeights = new int[]{5, 5, 5, 5, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.highWeights = new int[]{5, 5, 5, 5, 4, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        this.lowWeights = new int[]{5, 5, 5, 5, 4, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        this.wideWeights = new int[]{5, 5, 5, 5, 4, 2, 3, 2, 1, 1, 1, 0, 0, 0, 0, 0};
        this.wideMidWeights = new int[]{5, 5, 5, 5, 4, 3, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0};
        this.wideHighWeights = new int[]{5, 5, 5, 5, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1, 0, 0};
        this.fallbackWeights = new int[]{5, 5, 5, 5, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1};
        this.mainWeight = 3;
        this.auxWeight = 6;
    }

    private static int intToFixed(int v) {
        return v << 16;
    }

    public AreaReport evaluate(int areaCode, AreaReport report) {
        // A zero total would make averageScore and averageDeviation divide by zero, so while it is zero only
        // the scoreTotals table is fed.
        int dataCount = SlotStats.total();

        for (int bin = 1; bin < 16; ++bin) {
            if (dataCount > 0) {
                int avg = SlotStats.averageScore(areaCode, bin);
                int dev = SlotStats.averageDeviation(areaCode, bin);
                int absDiff = Math.abs(this.scores[bin] - avg);

                // Example: avg 1.0 (65536), dev 0.5 (32768) and bin 2 with weight 1 give threshA 1
                // + 1 + 3*0.5 = 3.5; a score of 4.0 exceeds it by 0.5 (32768), which is what
                // detectPixCount gains. From bin 9 on, baseWeights is 0, so the threshold is just
                // avg plus three deviations.
                int threshA = intToFixed(this.baseWeights[bin]) + avg + this.mainWeight * dev;
                int baseLevel;
                // The first matching zone test wins, so an area that passes several checks gets
                // the earliest table.
                if (MapData.isZone39(areaCode)) {
                    baseLevel = intToFixed(this.wideWeights[bin]) + avg + this.mainWeight * dev;
                } else if (MapData.isZone40(areaCode)) {
                    baseLevel = intToFixed(this.lowWeights[bin]) + avg + this.mainWeight * dev;
                } else if (MapData.isCoastalZone(areaCode)) {
                    baseLevel = intToFixed(this.highWeights[bin]) + avg + this.mainWeight * dev;
                } else {
                    baseLevel = intToFixed(this.midWeights[bin]) + avg + this.mainWeight * dev;
                }

                int altLevel;
                // Zone 39 areas always take fallbackWeights. Other areas use the wide tables when
                // sensitivity is high or the area is in zone 26.
                if (!MapData.isZone39(areaCode) && (EewHub.isHighSensitivity() || MapData.isZone26(areaCode))) {
                    if (MapData.isZone40(areaCode)) {
                        altLevel = intToFixed(this.wideHighWeights[bin]) + avg + this.auxWeight * dev;
                    } else {
                        altLevel = intToFixed(this.wideMidWeights[bin]) + avg + this.auxWeight * dev;
                    }
                } else {
                    altLevel = intToFixed(this.fallbackWeights[bin]) + avg + this.auxWeight * dev;
                }

                // Both margins are 16.16 values, and only positive ones are added to the report
                // below.
                int exceedA = this.scores[bin] - threshA;
                int exceedB = this.scores[bin] - baseLevel;
                report.dataNum = dataCount;
                report.histogram[bin] = this.scores[bin];
                report.histAvg[bin] = avg;
                report.histDevi[bin] = dev;
                report.histDetLv[bin] = threshA;
                report.histRepLv[bin] = altLevel;
                report.histDet2Lv[bin] = baseLevel;
                report.absDiff[bin] = absDiff;

                if (exceedA > intToFixed(0)) {
                    report.detectPixCount += exceedA;
                    for (int b = 0; b < IntensityCalc.bandCount; ++b) {
                        // intToFixed(bin)/3 - intToFixed(2) turns bin 9 into 1.0 and bin 15 into
                        // 3.0; every band whose threshold that value reaches collects the margin.
                        if (intToFixed(bin) / 3 - intToFixed(2) >= IntensityCalc.thresholds[b]) {
                            report.detPixCntArray[b] += exceedA;
                        }
                    }
                    report.auxFlag = true;
                    report.histDetectCount++;
                    // histReport is never cleared here. Once one bin sets it, every later bin on
                    // the same report feeds the baseline rather than its own score.
                    if (this.scores[bin] > altLevel) {
                        report.histReport = true;
                    }
                }
                // Adds the full score, not the margin, of each bin at or above the first
                // threshold, whether or not that bin was detected.
                if (intToFixed(bin) / 3 - intToFixed(2) >= IntensityCalc.thresholds[0]) {
                    report.aaPixCnt += this.scores[bin];
                }
                if (exceedB > intToFixed(0)) {
                    report.detect2PixCount += exceedB;
                }

                // once detected, feed the baseline instead of the current values
                if (report.histReport) {
                    SlotStats.scoreTotals.addCount(areaCode, bin, avg);
                    SlotStats.absDiffTotals.addCount(areaCode, bin, dev);
                } else {
                    SlotStats.scoreTotals.addCount(areaCode, bin, this.scores[bin]);
                    SlotStats.absDiffTotals.addCount(areaCode, bin, absDiff);
                }
            } else {
                // Before any slot total exists, absDiffTotals stays untouched and only raw scores go into
                // scoreTotals.
                SlotStats.scoreTotals.addCount(areaCode, bin, this.scores[bin]);
            }

        }
        return report;
    }

    /**
     * Has no bounds check, so bin must be 0 to 15; evaluate never resets scores.
     */
    public void addScore(int bin, int value) {
        this.scores[bin] += value;
    }
}
