/*
 * Maps an RGB color to a 16.16 fixed-point value by piecewise-linear interpolation over a
 * descending table of luma breakpoints. The single, lazily created instance works out one slope
 * per segment up front. mapLuma checks the last segment first, then a list of the eight most
 * recently used segments, and falls back to a binary search. The segment it uses moves to the
 * front of that list. Tables and results share the 16.16 format, so 1.0 is 65536.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * 輝度から値を補間するためのテーブルを保持する。
 */
public class LumaTable {
    private int[] levelTable; //テーブル
    private int[] gainTable; //levelTableの各点に対応する値。
    private long[] slopes; //levelTableごとの補間の係数。
    private int bin0; //直近に使った区間の位置。
    private int bin1;
    private int bin2;
    private int bin3;
    private int bin4;
    private int bin5;
    private int bin6;
    private int bin7;
    private static LumaTable instance = null; //LumaTableのインスタンス。

    private LumaTable() {
        // 39 breakpoints in descending order, scaled to 16.16. The cache checks and the binary
        // search both rely on this order.
        levelTable = new int[]{
                toFixed(397.386),
                toFixed(390.808),
                toFixed(385.127),
                toFixed(379.324),
                toFixed(369.168),
                toFixed(359.765),
                toFixed(347.416),
                toFixed(336.4015),
                toFixed(325.686),
                toFixed(315.707),
                toFixed(303.380),
                toFixed(292.5205),
                toFixed(282.248),
                toFixed(269.334),
                toFixed(259.942),
                toFixed(248.4955),
                toFixed(242.919),
                toFixed(238.223),
                toFixed(232.353),
                toFixed(228.6925),
                toFixed(221.075),
                toFixed(216.334),
                toFixed(212.376),
                toFixed(207.1725),
                toFixed(198.435),
                toFixed(189.431),
                toFixed(181.797),
                toFixed(170.7455),
                toFixed(162.483),
                toFixed(154.049),
                toFixed(145.789),
                toFixed(134.8955),
                toFixed(118.469),
                toFixed(106.188),
                toFixed(88.721),
                toFixed(71.254),
                toFixed(56.841),
                toFixed(46.423),
                toFixed(37.88)
        };
        // 39 outputs from 9.75 down to 0.25 in steps of 0.25, paired index by index with
        // levelTable. intToFixed(4) equals toFixed(4.0).
        gainTable = new int[]{
                toFixed(9.75),
                toFixed(9.5),
                toFixed(9.25),
                toFixed(9.0),
                toFixed(8.75),
                toFixed(8.5),
                toFixed(8.25),
                toFixed(8.0),
                toFixed(7.75),
                toFixed(7.5),
                toFixed(7.25),
                toFixed(7.0),
                toFixed(6.75),
                toFixed(6.5),
                toFixed(6.25),
                toFixed(6.0),
                toFixed(5.75),
                toFixed(5.5),
                toFixed(5.25),
                toFixed(5.0),
                toFixed(4.75),
                toFixed(4.5),
                toFixed(4.25),
                intToFixed(4),
                toFixed(3.75),
                toFixed(3.5),
                toFixed(3.25),
                toFixed(3.0),
                toFixed(2.75),
                toFixed(2.5),
                toFixed(2.25),
                toFixed(2.0),
                toFixed(1.75),
                toFixed(1.5),
                toFixed(1.25),
                toFixed(1.0),
                toFixed(0.75),
                toFixed(0.5),
                toFixed(0.25)
        };
        //levelTableの各要素に対応する補間の傾きを生成する。
        slopes = new long[levelTable.length];
        // slopes[i] serves the segment from i to i + 1 as the ratio of the two fixed-point
        // differences, itself stored in 16.16. The last entry stays 0 and is never read, because
        // left never exceeds length - 2. For example, segment 0 is 16384 / 431095, about 0.038,
        // stored as 2490.
        for (int i = 0; i < levelTable.length - 1; i++) {
            slopes[i] = toFixedLong(
                    ((double) gainTable[i] - gainTable[i + 1]) /
                            ((double) levelTable[i] - levelTable[i + 1]));
        }
        //最初はテーブルの末尾からやや前の区間を想定する。
        bin0 = levelTable.length - 3;
        // bin0 to bin7 start as segments 36 down to 29 and then act as the most-recently-used
        // list.
        bin1 = bin0 - 1;
        bin2 = bin1 - 1;
        bin3 = bin2 - 1;
        bin4 = bin3 - 1;
        bin5 = bin4 - 1;
        bin6 = bin5 - 1;
        bin7 = bin6 - 1;
    }

    /**
     * double型の値を固定小数点で表現する整数に変換する。
     */
    private static int toFixed(double value) {
        // Truncates toward zero: 0.299 becomes 19595, and the three luma weights sum to 65535.
        return (int) (65536.0 * value);
    }

    /**
     * int型の値を固定小数点で表現する整数に変換する。
     */
    private static int intToFixed(int value) {
        return value << 16;
    }

    /**
     * 固定小数点で表現されたlong型の値を丸めてint型の値に変換する。
     */
    private static int fixedToInt(long value) {
        // Adding 0x8000 rounds to the nearest value, with halves going up: 0x18000, which is 1.5
        // in 16.16, gives 2.
        return (int) ((value + 0x8000) >> 16);
    }

    /**
     * この LumaTable のインスタンスを返す。
     */
    public static LumaTable getInstance() {
        // Created once on the first call and reused after that, so the bin list is state shared by
        // every caller.
        if (instance == null) {
            instance = new LumaTable();
        }
        return instance;
    }

    /**
     * double型の値を固定小数点で表現するlong型の整数に変換する。
     */
    private static long toFixedLong(double value) {
        return (long) (65536.0 * value);
    }

    /**
     * 輝度を求め、補間テーブルから値を返す。
     * 直近に使った区間から順に調べ、見つからなければ2分探索を行う。
     */
    public int mapLuma(int red, int green, int blue) {
        // Luma weights 0.299, 0.587 and 0.114 in 16.16; inputs up to 255 stay within int range.
        // For blue <= 0 the value is reflected as 453 - y.
        int y = toFixed(0.299) * red +
                toFixed(0.587) * green +
                toFixed(0.114) * blue;
        if (blue <= 0) {
            y = intToFixed(512) - intToFixed(59) - y;
        }
        int left = 0, right = 0;
        // Values at or below levelTable[37] use segment 37 to 38 directly, which also extrapolates
        // below the last breakpoint.
        if (y <= levelTable[levelTable.length - 2]) {
            //テーブル末尾の2要素の間
            left = levelTable.length - 2;
            right = left + 1;
        } else if (levelTable[bin0] >= y && y >= levelTable[bin0 + 1]) {
            left = bin0;
            right = left + 1;
        } else if (levelTable[bin1] >= y && y >= levelTable[bin1 + 1]) {
            left = bin1;
            right = left + 1;
            bin1 = bin0;
            bin0 = left;
        } else if (levelTable[bin2] >= y && y >= levelTable[bin2 + 1]) {
            left = bin2;
            right = left + 1;
            bin2 = bin1;
            bin1 = bin0;
            bin0 = left;
        } else if (levelTable[bin3] >= y && y >= levelTable[bin3 + 1]) {
            left = bin3;
            right = left + 1;
            bin3 = bin2;
            bin2 = bin1;
            bin1 = bin0;
            bin0 = left;
        } else if (levelTable[bin4] >= y && y >= levelTable[bin4 + 1]) {
            left = bin4;
            right = left + 1;
            bin4 = bin3;
            bin3 = bin2;
            bin2 = bin1;
            bin1 = bin0;
            bin0 = left;
        } else if (levelTable[bin5] >= y && y >= levelTable[bin5 + 1]) {
            left = bin5;
            right = left + 1;
            bin5 = bin4;
            bin4 = bin3;
            bin3 = bin2;
            bin2 = bin1;
            bin1 = bin0;
            bin0 = left;
        } else if (levelTable[bin6] >= y && y >= levelTable[bin6 + 1]) {
            left = bin6;
            right = left + 1;
            bin6 = bin5;
            bin5 = bin4;
            bin4 = bin3;
            bin3 = bin2;
            bin2 = bin1;
            bin1 = bin0;
            bin0 = left;
        } else if (levelTable[bin7] >= y && y >= levelTable[bin7 + 1]) {
            left = bin7;
            right = left + 1;
            bin7 = bin6;
            bin6 = bin5;
            bin5 = bin4;
            bin4 = bin3;
            bin3 = bin2;
            bin2 = bin1;
            bin1 = bin0;
            bin0 = left;
        } else {
            //ここで2分探索を行う。
            if (y < levelTable[1]) {
                int middle;
                left = 0;
                right = levelTable.length - 1;
                for (; ; ) {
                    // The table descends, so a larger y moves the search left. The loop stops when
                    // the bounds are adjacent, and an exact hit on a breakpoint picks the segment
                    // that starts there.
                    middle = (left + right) / 2;
                    if (right - left <= 1) {
                        left = middle;
                        break;
                    }
                    if (y > levelTable[middle]) {
                        right = middle;
                        continue;
                    }
                    if (y < levelTable[middle]) {
                        left = middle;
                        continue;
                    }
                    left = middle;
                    right = middle + 1;
                    break;
                }
                // The found segment enters at bin0 and the oldest entry, bin7, is dropped.
                bin7 = bin6;
                bin6 = bin5;
                bin5 = bin4;
                bin4 = bin3;
                bin3 = bin2;
                bin2 = bin1;
                bin1 = bin0;
                bin0 = left;
            } else {
                // left stays 0, so segment 0 is used.
                right = 1;
            }
        }
        // slopes and the offset are both 16.16, so fixedToInt brings the long product back to
        // 16.16 before the lower end's gain is added. For example, y at levelTable[0] gives 2490 *
        // 431095, which rounds to 16379; plus 622592 that is 638971. This is just under
        // toFixed(9.75) = 638976, because the slope was truncated.
        y = fixedToInt(slopes[left] * (y - levelTable[right])) +
                gainTable[right];
        return y;
    }
}
