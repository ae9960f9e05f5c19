/*
 * Beyond the mapping between intensity and log amplitude, gives lookups keyed by the scale index
 * from toScaleIndex: display scales, delay sequences, a clamped level and a map radius. It also
 * turns a colour into a value through LumaTable. toScaleIndex inverts toLogAmplitude segment by
 * segment: intensities 2.1 and 1.5 map to amplitudes 1.9 and 1.5, the cut-offs it tests.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Conversions between log-amplitude values and seismic intensity, using 16.16 fixed-point arithmetic.
 */
public class IntensityScale {
    static {
        // log10 of 30, 1.5 and 0.1 as truncated 16.16 values.
        fixedLog30 = IntensityScale.doubleToFixed(Math.log10(30.0));
        fixedLog1_5 = IntensityScale.doubleToFixed(Math.log10(1.5));
        fixedLog0_1 = IntensityScale.doubleToFixed(Math.log10(0.1));
        digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
        // One scale per index 0–7, so getScale can index it with toScaleIndex's clamped result.
        intensityScales = new float[]{0.9f, 0.9f, 0.9f, 1.0f, 1.0f, 1.03f, 1.05f, 1.05f};
        delaysShort = new long[]{100L, 100L, 1800L};
        delaysMid = new long[]{100L, 300L, 1600L};
        delaysLong = new long[]{100L, 300L, 300L, 300L, 1000L};
        delaysLongest = new long[]{100L, 300L, 300L, 300L, 300L, 300L, 400L};
        config = LumaTable.getInstance();
    }

    public static double toLogAmplitude(double intensity) {
        if (intensity >= 2.1) {
            return 1.2583333333 + 0.3055555556 * intensity;
        }
        if (intensity >= 1.5) {
            return 0.5 + 0.6666666667 * intensity;
        }
        return 0.25 + 0.8333333333 * intensity;
    }

    /**
     * Halves LumaTable's mapped value and subtracts 2 in 16.16 (131072).
     */
    public static int adjustedIntensity(int red, int green, int blue) {
        int mapped = config.mapLuma(red, green, blue);
        return mapped / 2 - intToFixed(2);
    }

    // Rounds a 32.32 product back to 16.16 fixed point.
    private static int fixedToInt(long fixed) {
        // Addition binds before the shift, so half a unit (32768) is added before 16 bits are
        // dropped, rounding halves upward.
        return (int) (32768L + fixed >> 16);
    }

    /**
     * Level 0 or below gets three steps, 1–2 three, 3–4 five and 5 upward seven; the arrays are
     * shared, so callers must not modify them.
     */
    public static long[] delaysFor(int level) {
        if (level <= 0) {
            return delaysShort;
        }

        if (level <= 2) {
            return delaysMid;
        }

        if (level <= 4) {
            return delaysLong;
        }

        return delaysLongest;
    }

    private static int doubleToFixed(double log) {
        return (int)(log * 65536.0);
    }

    /**
     * Folds a scale index into 0–5: 5, 6 and 7 all become 5.
     */
    public static int clampLevel(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level > 4) {
            return 5;
        }
        return level;
    }

    /**
     * s is a 16.16 log amplitude. Example: s = 2.0 (131072) takes the top segment, 3.2727×2.0 −
     * 4.118 = 2.43, rounding to 2; s = 1.0 gives 1.2 − 0.3 = 0.9, rounding to 1. The result is
     * clamped to 0–7.
     */
    public static int toScaleIndex(int s) {
        int f;
        if (s >= IntensityScale.doubleToFixed(1.9)) {
            f = IntensityScale.fixedToInt((long)s * IntensityScale.doubleToFixedLong(3.2727272727)) - IntensityScale.doubleToFixed(4.1181818182);
        } else if (s >= IntensityScale.doubleToFixed(1.5)) {
            f = IntensityScale.fixedToInt((long)s * IntensityScale.doubleToFixedLong(1.5)) - IntensityScale.doubleToFixed(0.75);
        } else {
            f = IntensityScale.fixedToInt((long)s * IntensityScale.doubleToFixedLong(1.2)) - IntensityScale.doubleToFixed(0.3);
        }

        int r = IntensityScale.roundFixedToInt(f);
        r = Math.min(7, r);
        r = Math.max(0, r);
        return r;
    }

    private static long doubleToFixedLong(double log) {
        return (long)(log * 65536.0);
    }

    /**
     * Fixed-point form of toLogAmplitude, with the same breakpoints and coefficients.
     */
    public static int fromScaleIndex(int index) {
        if (index >= IntensityScale.doubleToFixed(2.1)) {
            return IntensityScale.doubleToFixed(1.2583333333) + IntensityScale.fixedToInt((long)index * IntensityScale.doubleToFixedLong(0.3055555556));
        }
        if (index >= IntensityScale.doubleToFixed(1.5)) {
            return IntensityScale.doubleToFixed(0.5) + IntensityScale.fixedToInt((long)index * IntensityScale.doubleToFixedLong(0.6666666667));
        }
        return IntensityScale.doubleToFixed(0.25) + IntensityScale.fixedToInt((long)index * IntensityScale.doubleToFixedLong(0.8333333333));
    }

    /**
     * Grows with level down to a floor: level 3 gives 90, or 30 with the narrow setting; level 0
     * gives 25, or 5.
     */
    public static int scaledRadius(int level) {
        if (EewHub.isNearbyNarrow()) {
            return Math.max(level * 10, 5);
        }
        return Math.max(level * 30, 25);
    }

    private static int intToFixed(int log) {
        return log << 16;
    }

    // Rounds a 16.16 fixed-point value to the nearest integer.
    private static int roundFixedToInt(int index) {
        return 32768 + index >> 16;
    }

    public static String[] digits;
    public static final int fixedLog0_1;
    public static final int fixedLog1_5;
    public static final int fixedLog30;
    public static final float[] intensityScales;
    private static long[] delaysLong;
    private static long[] delaysLongest;
    private static long[] delaysMid;
    private static long[] delaysShort;
    private static LumaTable config;
}
