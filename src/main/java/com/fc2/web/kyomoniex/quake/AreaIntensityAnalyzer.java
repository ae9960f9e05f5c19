/*
 * Samples one zone block of the map image, converting each opaque, non-grey pixel through a lookup
 * table into a 16.16 level. It records per-prefecture maxima, per-location levels from -1.7
 * upward, and an overall peak. A lone high point is replaced by the second highest value, and
 * every stored level is then capped at that peak. createEmpty returns a result with every level at
 * -3.0 and no location map.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AreaIntensityAnalyzer {
    private static LumaTable intensityTable = LumaTable.getInstance();
    /**
     * RegionKey to Integer level; stays null when no sample reaches -1.7, so readers must check
     * for null.
     */
    HashMap pointIntensities;
    /**
     * Both createEmpty and analyze overwrite this default, with -3.0 or the computed peak.
     */
    int baseMax = shiftToFixed(-2);
    int[] areaMax = new int[MapData.prefectureCount];  // maximum intensity in areas

    // 16.16 fixed point
    private static int toFixed(double value) {
        return (int) (65536.0 * value);
    }

    private static int shiftToFixed(int value) {
        return value << 16;
    }

    private static int adjustedIntensity(
        int r,
        int g,
        int b
    ) {
        int intensity = intensityTable.mapLuma(r, g, b);

        // Shifts the table output down by 3.0, e.g. a table value of 4.0 becomes 1.0.
        return intensity - shiftToFixed(3);
    }

    public static AreaIntensityAnalyzer createEmpty() {
        AreaIntensityAnalyzer result = new AreaIntensityAnalyzer();
        result.baseMax = shiftToFixed(-3);
        for (int i = 0; i < result.areaMax.length; i++) {
            result.areaMax[i] = shiftToFixed(-3);
        }
        return result;
    }

    public static AreaIntensityAnalyzer analyze(
        ValueMapper mapper,
        int zone
    ) {
        AreaIntensityAnalyzer result = new AreaIntensityAnalyzer();

        int peak = shiftToFixed(-3);
        int first = shiftToFixed(-3);
        int second = shiftToFixed(-3);

        int minX = MapData.nodes[zone].x;
        int minY = MapData.nodes[zone].y;


        Arrays.fill(result.areaMax, shiftToFixed(-3)); // 値をクリア
        for (int y = minY + 1; y < minY + 24; y += 3) {
            for (int x = minX + 1; x < minX + 24; x += 3) {
                int v = mapper.map(x, y);

                int r = ColorBridge.red(v);
                int g = ColorBridge.green(v);
                int b = ColorBridge.blue(v);

                if (ColorBridge.alpha(v) != 255
                    || (r == g && g == b))
                    continue;

                int lv = AreaIntensityAnalyzer.adjustedIntensity(r, g, b);

                // The corrected value is what feeds the top two, the prefecture maxima and the
                // location map.
                if (MapData.isZone39(zone)) {
                    lv = AreaIntensityAnalyzer.correctIntensity(lv);
                }
                if (lv > first) {

                    second = first;
                    first = lv;

                }
                else if (lv > second) {

                    second = lv;

                }

                int i = MapData.resolveZone(zone, x, y, false);
                if (i >= 0) {
                    if (lv > result.areaMax[i])
                        result.areaMax[i] = lv;

                    if (lv >= toFixed(-1.7)) {
                        if (result.pointIntensities == null) {
                            result.pointIntensities = new HashMap();
                        }
                        RegionKey region = MapData.findLocation(
                            x,
                            y,
                            false
                        );

                        // A later sample at the same RegionKey replaces the earlier value rather
                        // than keeping the larger one.
                        result.pointIntensities.put(region, lv);
                    }
                } else {
                    EewHub.notifyPair("kyomoniex", "AreaJmaIntFromMapImage: area=" + MapData.getZoneNames(zone) + "x,y not found: x=" + x + ", y=" + y);
                }
            }
        }

        // a single outlying point: clamp to the second highest value
        if (first >= shiftToFixed(4)
            && first - second >= shiftToFixed(4)) {
            peak = second;
            EewHub.notifyPair("kyomoniex",
                "AreaAcmapImage: area=" + MapData.getZoneNames(zone) + " 1点赤で最大震度修正 first=" + first / 65536.0 + ", second=" + second / 65536.0);
        }
        else
            peak = first;

        for (int i = 0; i < result.areaMax.length; i++) {
            if (result.areaMax[i] > peak) {
                result.areaMax[i] = peak;
            }
        }
        if (result.pointIntensities != null) {
            // Putting a new value for an existing key is not a structural change to a HashMap, so
            // the iterator keeps working.
            for (Iterator it = result.pointIntensities.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                if ((Integer) entry.getValue() > peak) {
                    result.pointIntensities.put((RegionKey) entry.getKey(), peak);
                }
            }
        }

        result.baseMax = peak;

        return result;
    }

    /**
     * Levels at or below 0 drop to -3.0, 0.5 becomes 0.381, 1.0 becomes 0.986, and levels above
     * 2.6 pass unchanged.
     */
    private static int correctIntensity(int lv) {
        if (lv <= shiftToFixed(0)) {
            lv = shiftToFixed(-3);
        }
        else if (lv <= toFixed(0.7)) {
            lv -= toFixed(0.119);
        }
        else if (lv <= toFixed(1.6)) {
            lv -= toFixed(0.014);
        }
        else if (lv <= toFixed(2.6)) {
            lv -= toFixed(0.001);
        }

        return lv;
    }
}
