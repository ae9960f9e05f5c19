/*
 * Reads one zone's 24x24 block of a colour map image and turns each usable sample into a 16.16
 * fixed-point level. It returns an analyzer holding a level histogram (acmap), an 8x8 level grid
 * and an AreaReport. The top sample is compared with the second highest to spot a lone outlying
 * point, and such points are kept in a static map shared by every call, so each result depends on
 * earlier calls. Depending on the stored record's state, the outlier is flagged, held at a raised
 * level or replaced by the second highest value before the prefecture maxima and peak are written
 * to the report.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class AreaAcmapAnalyzer {
    /**
     * Keyed and valued by EventRecord, so lookups rely on EventRecord equality to find a record
     * stored by an earlier call. Created on the first analyze call, and expired records are
     * removed at the end of each call.
     */
    private static HashMap detections;

    public Evaluator acmap = new Evaluator();

    public IntensityGrid pixelMap = new IntensityGrid();

    public AreaReport report = new AreaReport();

    // 16.16 fixed point
    private static int toFixed(double value) {
        return (int) (65536.0 * value);
    }

    private static int shiftToFixed(int value) {
        // Exact for whole numbers: shiftToFixed(-2) is -131072, the start value for every level
        // below.
        return value << 16;
    }

    private AreaAcmapAnalyzer() {
    }

    /**
     * Precondition: zone must be a valid index into MapData.nodes, and mapper is read at
     * whole-image coordinates offset by that node.
     */
    public static AreaAcmapAnalyzer analyze(
        ValueMapper mapper,
        int zone
    ) {
        AreaAcmapAnalyzer result = new AreaAcmapAnalyzer();

        if (AreaAcmapAnalyzer.detections == null)
            AreaAcmapAnalyzer.detections = new HashMap();


        int minX = MapData.nodes[zone].x;
        int minY = MapData.nodes[zone].y;



        // If no sample is usable, the report gets pga -2.0 at position (0,0), and a record with
        // those values is still looked up.
        int nothingSeen = shiftToFixed(-2);
        int max = nothingSeen;
        int first = nothingSeen;
        int second = nothingSeen;

        int firstX = 0, firstY = 0;

        int firstCol = 0, firstRow = 0;

        int[] prefMax = new int[MapData.prefectureCount];


        Arrays.fill(prefMax, nothingSeen);
        // x and y each take eight values (offsets 1, 4, ... 22), so col and row run from 0 to 7.
        int row = 0;
        // sample every third pixel of the 24x24 zone block
        for (int y = minY + 1; y < minY + 24; y += 3, row++) {
            int col = 0;
            for (int x = minX + 1; x < minX + 24; x += 3, col++) {
                int v = mapper.map(x, y);

                int r = ColorBridge.red(v);
                int g = ColorBridge.green(v);
                int b = ColorBridge.blue(v);

                // A sample whose alpha is not 0xff, or a grey one (r == g == b), is marked
                // unset and counts toward no score, peak or prefecture.
                if (ColorBridge.alpha(v) != 0xff) {
                    result.pixelMap.setValue(
                        col,
                        row,
                        IntensityGrid.UNSET_VALUE
                    );

                    continue;
                }

                if (r == g && g == b) {
                    result.pixelMap.setValue(
                        col,
                        row,
                        IntensityGrid.UNSET_VALUE
                    );

                    continue;
                }

                int lv = IntensityScale.adjustedIntensity(r, g, b);

                // Each sample adds one fixed-point unit to the bin for its level, so bin totals
                // count samples.
                result.acmap.addScore(
                    AreaAcmapAnalyzer.toIntensityIndex(lv),
                    shiftToFixed(1)
                );

                result.pixelMap.setValue(
                    col,
                    row,
                    lv
                );

                // A tie with first falls to the else branch and makes second equal to first, so
                // two equal peaks have a gap of 0 and never pass the lone-point rule; only the
                // first sample reaching the top sets the stored position.
                if (lv > first) {
                    second = first;
                    first = lv;

                    firstX = x;
                    firstY = y;

                    firstCol = col;
                    firstRow = row;
                }
                else if (lv > second) {
                    second = lv;
                }

                // A sample outside every prefecture is logged but still counts toward the
                // histogram, grid and top two.
                int i = MapData.resolveZone(zone, x, y, false);
                if (i >= 0) {
                    if (lv > prefMax[i]) prefMax[i] = lv;
                }
                else {
                    EewHub.notifyPair("kyomoniex", new StringBuilder("AreaAcmapImage: area=").append(MapData.getZoneNames(zone)).append("x,y not found: x=").append(x).append(", y=").append(y)
                        .toString());
                }
            }
        }

        EventRecord detection = new EventRecord(
            firstX,
            firstY,
            EewClock.currentTime.get(),
            first
        );

        EventRecord duplicateRecord = (EventRecord) detections.get(detection);

        // A null lookup always lands here, so the later branches only see an existing record.
        // Lone-point rule: first at least 1.7 and at least 3.0 above second, e.g. first 2.0 with
        // second -1.5 (gap 3.5) passes, while second -0.5 (gap 2.5) does not.
        if (duplicateRecord == null || detection.isReissuable(duplicateRecord)) {
            if (first >= toFixed(1.7) && first - second >= shiftToFixed(3)) {
                EewHub.notifyPair(
                    "kyomoniex",
                    "AreaAcmapImage: area=" + MapData.getZoneNames(zone)
                        + " 1点赤を検知 first=" + first / 65536.0
                        + ", second=" + second / 65536.0
                        + ", x,y=" + firstX + "," + firstY
                );

                detections.put(detection, detection);
                detection.markPending();
                result.report.singleRedDetected = true;
            }
        }

        else if (detection.isDuplicateOf(duplicateRecord)) {
            EewHub.notifyPair(
                "kyomoniex",
                "AreaAcmapImage: area=" + MapData.getZoneNames(zone)
                    + " 1点赤、判定待ち時間 max="
                    + duplicateRecord.getLevel() / 65536.0
                    + ", first=" + first / 65536.0
                    + ", second=" + second / 65536.0
                    + ", x,y=" + firstX + "," + firstY
            );

            result.report.singleRedDetected = true;
            if (first > duplicateRecord.getLevel()) {
                duplicateRecord.setLevel(first);
            }
        }

        else if (duplicateRecord.isPending()) {
            if (first >= toFixed(1.7) && first - second >= shiftToFixed(3)) {
                EewHub.notifyPair(
                    "kyomoniex",
                    "AreaAcmapImage: area=" + MapData.getZoneNames(zone)
                        + " 1点赤をキャンセル max="
                        + duplicateRecord.getLevel() / 65536.0
                        + ",first=" + first / 65536.0
                        + ", second=" + second / 65536.0
                        + ", x,y=" + firstX + "," + firstY
                );

                duplicateRecord.markSent();
                result.report.singleRedCancelled = true;
                int newLevel = Math.max(first, duplicateRecord.getLevel());

                if (newLevel > first) {
                    int firstIndex = AreaAcmapAnalyzer.toIntensityIndex(first);
                    int newLevelIndex =
                        AreaAcmapAnalyzer.toIntensityIndex(newLevel);

                    result.acmap.addScore(
                        firstIndex,
                        shiftToFixed(-1)
                    );

                    result.acmap.addScore(
                        newLevelIndex,
                        shiftToFixed(1)
                    );

                    result.pixelMap.setValue(
                        firstCol,
                        firstRow,
                        newLevel
                    );

                    for (int i = 0; i < prefMax.length; i++) {
                        if (prefMax[i] >= first)
                            prefMax[i] = newLevel;
                    }

                    first = newLevel;
                }
            }
            else {
                detections.remove(duplicateRecord);
            }
        }

        else if (duplicateRecord.isSent()) {
            duplicateRecord.markSent();

            int firstIndex = AreaAcmapAnalyzer.toIntensityIndex(first);
            int secondIndex = AreaAcmapAnalyzer.toIntensityIndex(second);

            result.acmap.addScore(firstIndex, shiftToFixed(-1));
            result.acmap.addScore(secondIndex, shiftToFixed(1));

            result.pixelMap.setValue(firstCol, firstRow, second);

            first = second;
        }

        if (detections != null && detections.isEmpty() == false) {
            Iterator it = detections.keySet().iterator();
            while (it.hasNext()) {
                EventRecord detectInfo = (EventRecord) it.next();
                if (detectInfo.isExpired(EewClock.currentTime.get()))
                    it.remove();
            }
        }

        // The sent branch can lower first below a prefecture's maximum, so every entry is capped
        // at the final peak.
        for (int i = 0; i < prefMax.length; i++) {
            if (prefMax[i] > first)
                prefMax[i] = first;
        }

        result.report.area = zone;
        result.report.pga = first;
        result.report.prefMax = prefMax;
        result.report.maxX = firstX;
        result.report.maxY = firstY;
        return result;
    }

    /**
     * Precedence makes this (32768 + value) >> 16, adding half a unit before the arithmetic shift,
     * so it rounds to the nearest integer: 9.44 gives 9 and -0.06 gives 0.
     */
    private static int fromFixed(int value) {
        return 32768 + value >> 16;
    }

    /**
     * Computes round(3 * (min(lv, 3.0) + 1.98)): lv 1.0 gives 195297 * 3 = 585891, which rounds to
     * 9; lv -2.0 gives 0, and lv 3.0 or more gives 15.
     */
    private static int toIntensityIndex(int lv) {
        int index = Math.min(lv, shiftToFixed(3)) + toFixed(1.98);
        int shifted = index * 3;

        return AreaAcmapAnalyzer.fromFixed(shifted);
    }
}
