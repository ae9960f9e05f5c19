/*
 * Converts between screen pixels, 16.16 fixed-point row and column, and board positions, using two
 * separate pairs of linear mappings. fromScreen and toBoardPosition each pick one mapping from
 * their input and record the choice in valid. CellIndex reads that flag to pick a grid.
 */
package com.fc2.web.kyomoniex.quake;

import android.location.Location;

public class Coordinate {
    public int row;
    public int column;
    public boolean valid;

    // 16.16 fixed-point helpers
    private static int doubleToFixed(double v) {
        return (int) (v * 65536.0);
    }

    private static int intToFixed(int v) {
        return v << 16;
    }

    /**
     * Rounds a 32.32 product back to 16.16 by adding one half and shifting.
     */
    private static int roundLongFixedToInt(long v) {
        return (int) ((v + 32768L) >> 16);
    }

    private static int fixedToInt(int v) {
        return (v + 32768) >> 16;
    }

    private static long doubleToLongFixed(double v) {
        return (long) (v * 65536.0);
    }

    public Coordinate() {
    }

    public Coordinate(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * row and column as latitude and longitude degrees (16.16), the inverse of what
     * SeismicMapRenderer.setLocation builds.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(row / 65536.0);
        location.setLongitude(column / 65536.0);
        return location;
    }

    public static Coordinate fromScreen(int x, int y) {
        int px = intToFixed(x);
        int py = intToFixed(y);
        Coordinate result = new Coordinate();

        // Points with x below 172 and y below 199 use the first mapping and set valid. A 16.16
        // factor times a 16.16 offset is 32.32, which is why the long arithmetic is needed.
        // Example: x 26 and y 88 give exactly row 28.53 and column 123.8.
        if (px < intToFixed(172) && py < intToFixed(199)) {
            result.row = roundLongFixedToInt(doubleToLongFixed(-0.0404808) * (py - intToFixed(88))) + doubleToFixed(28.53);
            result.column = roundLongFixedToInt(doubleToLongFixed(0.0490833) * (px - intToFixed(26))) + doubleToFixed(123.8);
            result.valid = true;
            return result;
        }

        result.row = roundLongFixedToInt(doubleToLongFixed(-0.0407303) * (py - intToFixed(17))) + doubleToFixed(45.5);
        result.column = roundLongFixedToInt(doubleToLongFixed(0.04949206) * (px - intToFixed(24))) + doubleToFixed(129.74);
        result.valid = false;
        return result;
    }

    public FixedPoint toBoardPosition() {
        int px;
        int py;

        // This overwrites valid on the receiver: rows at or above 29.9 take the second mapping and
        // clear valid, and all other rows set it.
        if (this.row >= doubleToFixed(30 - 0.1)) {
            px = roundLongFixedToInt(doubleToLongFixed(20.2053) * (this.column - doubleToFixed(129.74))) + intToFixed(24);
            // Adds a further (column - 140)/20 to x, which is zero at column 140 and grows
            // linearly on either side.
            px = (this.column - intToFixed(140)) / 20 + px;
            py = roundLongFixedToInt(doubleToLongFixed(-24.5517) * (this.row - intToFixed(31))) + intToFixed(373) + doubleToFixed(1.5);
            this.valid = false;
            if (FixedPoint.isInRange(px, py)) {
                return null;
            }
        } else {
            px = roundLongFixedToInt(doubleToLongFixed(20.3735) * (this.column - doubleToFixed(123.8))) + intToFixed(30);
            py = roundLongFixedToInt(doubleToLongFixed(-24.7031) * (this.row - doubleToFixed(24.32))) + intToFixed(196) + doubleToFixed(1.7);
            this.valid = true;
            if (!FixedPoint.isInRange(px, py)) {
                return null;
            }
        }

        FixedPoint fp = new FixedPoint();
        // rawX and rawY are rounded to whole pixels, and adjusted copies the flag set by the
        // branch taken.
        fp.rawX = fixedToInt(px);
        fp.rawY = fixedToInt(py);
        fp.adjusted = this.valid;
        return fp;
    }
}
