/*
 * Turns a 16.16 intensity into an index into parallel label and kind tables, and formats it as
 * text. classify gives 0 to 9 for non-negative input, and -1 or -2 below. formatLabel and
 * formatLabelOrZero print the label, then append strongSuffix for kind 強, weakSuffix for 弱, and
 * nothing for 無.
 */
package com.fc2.web.kyomoniex.quake;

public class Level {
    private static final String[] labels = new String[]{"0", "1", "2", "3", "4", "5", "5", "6", "6", "7"};
    /**
     * Parallel to labels: the repeated labels at indices 5 and 6 and at 7 and 8 are told apart
     * only by this kind.
     */
    private static final Strength[] kinds = new Strength[]{Strength.無, Strength.無, Strength.無, Strength.無, Strength.無, Strength.弱, Strength.強, Strength.弱, Strength.強, Strength.無};
    public static final float[] multipliers = new float[]{0.9f, 0.9f, 1.0f, 1.0f, 1.02f, 1.04f, 1.06f, 1.06f, 1.06f, 1.06f};

    public static int labelCount() {
        return labels.length;
    }

    private static int doubleToFixed(double v) {
        return (int) (v * 65536.0);
    }

    // maps a 16.16 fixed-point intensity to a label index
    public static int classify(int value) {
        // Example: 5.2 passes the 5.0 test and gives 6, which prints as label 5 with strongSuffix;
        // 4.4 falls through to the rounding branch and gives 4.
        if (value >= doubleToFixed(6.5)) {
            return 9;
        }
        if (value >= doubleToFixed(6.0)) {
            return 8;
        }
        if (value >= doubleToFixed(5.5)) {
            return 7;
        }
        if (value >= doubleToFixed(5.0)) {
            return 6;
        }
        if (value >= intToFixed(0)) {
            return fixedToInt(value);
        }
        // Values from -0.5 up to just below 0 give 0, values below -0.5 but above -1.5 give -1,
        // and values of -1.5 or less give -2.
        if (value < doubleToFixed(-0.5)) {
            return value > doubleToFixed(-1.5) ? -1 : -2;
        }
        return 0;
    }

    /**
     * level must lie in 0 to 9, or the table lookups throw; formatLabelOrZero handles the levels
     * of 0 and below that this method does not.
     */
    public static String formatLabel(int level, String strongSuffix, String weakSuffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(labels[level]);
        switch (kinds[level]) {
            case 弱:
                sb.append(weakSuffix);
                break;
            case 強:
                sb.append(strongSuffix);
        }
        return sb.toString();
    }

    private static int intToFixed(int v) {
        return v << 16;
    }

    /**
     * Levels of 0 or less print the ReportType.ZERO label with no suffix, as kinds[0] gives.
     */
    public static String formatLabelOrZero(int level, String strongSuffix, String weakSuffix) {
        StringBuilder sb = new StringBuilder();
        if (level > 0) {
            sb.append(labels[level]);
        } else {
            sb.append(EewHub.formatLabels(new ReportType[]{ReportType.ZERO}));
        }
        switch (kinds[level > 0 ? level : 0]) {
            case 弱:
                sb.append(weakSuffix);
                break;
            case 強:
                sb.append(strongSuffix);
        }
        return sb.toString();
    }

    private static int fixedToInt(int v) {
        return (v + 32768) >> 16;
    }
}
