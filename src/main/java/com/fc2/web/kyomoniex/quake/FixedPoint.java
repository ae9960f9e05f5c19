/*
 * Holds a raw integer point. When the point lies inside a region with x under 172, y under 208 and
 * y under the line through (110, 208) with slope -73/62, getX and getY report it moved by -122 in
 * x and +346 in y. of returns null for (0, 0).
 */
package com.fc2.web.kyomoniex.quake;

public class FixedPoint {
    public int rawX;
    public int rawY;
    public boolean adjusted;

    public static int shiftUp(int v) {
        return v + 122;
    }

    /**
     * Adding 32768, half of 65536, before the shift rounds to the nearest value instead of
     * rounding down.
     */
    private static int roundToInt(long value) {
        return (int) ((value + 32768L) >> 16);
    }

    public static FixedPoint of(int x, int y) {
        FixedPoint fp = null;
        if (x != 0 || y != 0) {
            fp = new FixedPoint();
            fp.rawX = x;
            fp.rawY = y;
            fp.adjusted = isInRange(toFixed(x), toFixed(y));
        }
        return fp;
    }

    public static int shiftDown(int v) {
        return v - 346;
    }

    public static boolean isInRange(int fx, int fy) {
        // toFixedLong(-73) / 62 is the slope -73/62 in 16.16; times the 16.16 offset it gives a
        // 32.32 product, which roundToInt brings back to 16.16 before the 16.16 208 is added.
        return fx < toFixed(172) && fy < toFixed(208) &&
                fy < roundToInt(toFixedLong(-73) / 62 * (fx - toFixed(110))) + toFixed(208);
    }

    private static int toFixed(int v) {
        return v << 16;
    }

    private static long toFixedLong(int v) {
        return (long) v << 16;
    }

    public int getX() {
        return adjusted ? rawX - 122 : rawX;
    }

    public int getY() {
        return adjusted ? rawY + 346 : rawY;
    }
}
