/*
 * Turns an 8×8 grid of 16.16 fixed-point values into per-band counts of active cells. Callers fill
 * grid through setValue and mark empty cells with UNSET_VALUE. compute runs interpolate twice to
 * fill gaps and smooth once, then for each band runs thresholdMask, optionally followed by
 * countNeighbors, and stores each count in the shared IntensityCalc. The scratch fields
 * (weightedSum, weightTotal) and buffers (smoothed, selectBuffer, countBuffer) are reused on every
 * call. Results and GridMask arrays therefore last only until the next compute, and one instance
 * must not be used from two threads at once.
 */
package com.fc2.web.kyomoniex.quake;

public class IntensityGrid {

    /**
     * Every cell of grid starts at 0, which is treated as data, not as empty; cells without data
     * must be set to UNSET_VALUE before compute.
     */
    public IntensityGrid() {
        grid = new int[8][8];
        weightedSum = 0L;
        weightTotal = 0L;
        smoothed = new int[8][8];
        selectBuffer = new int[8][8];
        countBuffer = new int[8][8];
        output = new IntensityCalc();
    }

    /**
     * Converts an integer to 16.16 fixed point, e.g. 2 becomes 131072; inputs of 32768 or more
     * overflow int.
     */
    private static int toFixed(int x) {
        return x << 16;
    }

    /**
     * Truncates toward zero, so 0.707 becomes 46333 rather than 46334, and the interpolation
     * weights carry that small rounding.
     */
    private static long doubleToFixed(double x) {
        return (long) (x * 65536D);
    }

    /**
     * Marks a cell 1 only when it is set and strictly above thresh, writing into the reused
     * selectBuffer; the returned GridMask shares that array, so the next call overwrites it.
     */
    private GridMask thresholdMask(int input[][], int thresh) {
        int mask[][] = selectBuffer;
        int cnt = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (input[y][x] != UNSET_VALUE && input[y][x] > thresh) {
                    mask[y][x] = 1;
                    cnt++;
                } else {
                    mask[y][x] = 0;
                }
            }

        }

        return new GridMask(this, mask, cnt);
    }

    // Adds the pair member with the smaller value, weighted by its own weight.
    private void accumulate(long w1, int v1, long w2, int v2) {
        // Example: 3.0 (196608) at weight 1.0 against 2.0 (131072) at weight 0.5 adds 131072×32768
        // to weightedSum and 32768 to weightTotal; on a tie the second member is taken.
        if (v1 < v2) {
            weightedSum += (long) v1 * w1;
            weightTotal += w1;
        } else {
            weightedSum += (long) v2 * w2;
            weightTotal += w2;
        }
    }

    // Fills unset cells from opposing pairs of set neighbours, weighted by inverse distance.
    private int[][] interpolate(int input[][]) {
        // A fresh array, so cells filled in this pass are not read by their neighbours in the same
        // pass; the second interpolate call reaches gaps that need such a filled cell.
        int output[][] = new int[8][8];
        for (int wy = 0; wy < 8; wy++) {
            for (int wx = 0; wx < 8; wx++) {
                if (input[wy][wx] == UNSET_VALUE) {
                    // The accumulators are instance fields written by accumulate, so they are
                    // cleared for each empty cell before its pairs are gathered.
                    weightedSum = 0L;
                    weightTotal = 0L;
                    // Each pair straddles the empty cell on one line and each member is weighted
                    // by the inverse of its distance: 1 for one step, 0.5 for two, 0.707 (1/√2)
                    // for one diagonal step, 0.354 for two.
                    if (1 <= wy && input[wy - 1][wx] != UNSET_VALUE) {
                        if (wy <= 6 && input[wy + 1][wx] != UNSET_VALUE) {
                            accumulate(doubleToFixed(1.0), input[wy - 1][wx], doubleToFixed(1.0), input[wy + 1][wx]);
                        }
                        if (wy <= 5 && input[wy + 2][wx] != UNSET_VALUE) {
                            accumulate(doubleToFixed(1.0), input[wy - 1][wx], doubleToFixed(0.5), input[wy + 2][wx]);
                        }
                    } else if (2 <= wy && input[wy - 2][wx] != UNSET_VALUE) {
                        if (wy <= 6 && input[wy + 1][wx] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.5), input[wy - 2][wx], doubleToFixed(1.0), input[wy + 1][wx]);
                        }
                        if (wy <= 5 && input[wy + 2][wx] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.5), input[wy - 2][wx], doubleToFixed(0.5), input[wy + 2][wx]);
                        }
                    }
                    if (1 <= wx && input[wy][wx - 1] != UNSET_VALUE) {
                        if (wx <= 6 && input[wy][wx + 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(1.0), input[wy][wx - 1], doubleToFixed(1.0), input[wy][wx + 1]);
                        } else if (wx <= 5 && input[wy][wx + 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(1.0), input[wy][wx - 1], doubleToFixed(0.5), input[wy][wx + 2]);
                        }
                    } else if (2 <= wx && input[wy][wx - 2] != UNSET_VALUE) {
                        if (wx <= 6 && input[wy][wx + 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.5), input[wy][wx - 2], doubleToFixed(1.0), input[wy][wx + 1]);
                        } else if (wx <= 5 && input[wy][wx + 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.5), input[wy][wx - 2], doubleToFixed(0.5), input[wy][wx + 2]);
                        }
                    }
                    if (1 <= wy && 1 <= wx && input[wy - 1][wx - 1] != UNSET_VALUE) {
                        if (wy <= 6 && wx <= 6 && input[wy + 1][wx + 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.707), input[wy - 1][wx - 1], doubleToFixed(0.707), input[wy + 1][wx + 1]);
                        } else if (wy <= 5 && wx <= 5 && input[wy + 2][wx + 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.707), input[wy - 1][wx - 1], doubleToFixed(0.354), input[wy + 2][wx + 2]);
                        }
                    } else if (2 <= wy && 2 <= wx && input[wy - 2][wx - 2] != UNSET_VALUE) {
                        if (wy <= 6 && wx <= 6 && input[wy + 1][wx + 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.354), input[wy - 2][wx - 2], doubleToFixed(0.707), input[wy + 1][wx + 1]);
                        } else if (wy <= 5 && wx <= 5 && input[wy + 2][wx + 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.354), input[wy - 2][wx - 2], doubleToFixed(0.354), input[wy + 2][wx + 2]);
                        }
                    }
                    if (1 <= wy && wx <= 6 && input[wy - 1][wx + 1] != UNSET_VALUE) {
                        if (wy <= 6 && 1 <= wx && input[wy + 1][wx - 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.707), input[wy - 1][wx + 1], doubleToFixed(0.707), input[wy + 1][wx - 1]);
                        } else if (wy <= 5 && 2 <= wx && input[wy + 2][wx - 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.707), input[wy - 1][wx + 1], doubleToFixed(0.354), input[wy + 2][wx - 2]);
                        }
                    } else if (2 <= wy && wx <= 5 && input[wy - 2][wx + 2] != UNSET_VALUE) {
                        if (wy <= 6 && 1 <= wx && input[wy + 1][wx - 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.354), input[wy - 2][wx + 2], doubleToFixed(0.707), input[wy + 1][wx - 1]);
                        } else if (wy <= 5 && 2 <= wx && input[wy + 2][wx - 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.354), input[wy - 2][wx + 2], doubleToFixed(0.354), input[wy + 2][wx - 2]);
                        }
                    }
                    // Knight-move pairs lie √5 cells away, hence weight 0.447 (1/√5); they need
                    // two cells of room on the long axis and one on the short.
                    if (2 <= wy && wy <= 5 && 1 <= wx && wx <= 6) {
                        if (input[wy - 2][wx - 1] != UNSET_VALUE && input[wy + 2][wx + 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.447), input[wy - 2][wx - 1], doubleToFixed(0.447), input[wy + 2][wx + 1]);
                        }
                        if (input[wy - 2][wx + 1] != UNSET_VALUE && input[wy + 2][wx - 1] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.447), input[wy - 2][wx + 1], doubleToFixed(0.447), input[wy + 2][wx - 1]);
                        }
                    }
                    if (1 <= wy && wy <= 6 && 2 <= wx && wx <= 5) {
                        if (input[wy - 1][wx - 2] != UNSET_VALUE && input[wy + 1][wx + 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.447), input[wy - 1][wx - 2], doubleToFixed(0.447), input[wy + 1][wx + 2]);
                        }
                        if (input[wy + 1][wx - 2] != UNSET_VALUE && input[wy - 1][wx + 2] != UNSET_VALUE) {
                            accumulate(doubleToFixed(0.447), input[wy + 1][wx - 2], doubleToFixed(0.447), input[wy - 1][wx + 2]);
                        }
                    }
                    // The result is a weighted mean of the smaller pair members, e.g. 2.0 at
                    // weight 1.0 and 1.0 at weight 1.0 give 1.5 (98304); with no usable pair the
                    // cell stays UNSET_VALUE.
                    if (weightTotal > 0L) {
                        output[wy][wx] = (int) (weightedSum / weightTotal);
                    } else {
                        output[wy][wx] = UNSET_VALUE;
                    }
                } else {
                    output[wy][wx] = input[wy][wx];
                }
            }

        }

        return output;
    }

    private static long shiftLong(int x) {
        return ((long) x) << 16;
    }

    /**
     * Counts cells with a positive mask value in the 3×3 block around each cell, the cell itself
     * included, and marks the cell 1 when that count reaches thresh, so a cell whose own bit is 0
     * can still be marked. Output goes to countBuffer, apart from selectBuffer, because the input
     * mask is still being read while output is written.
     */
    private GridMask countNeighbors(int input[][], int thresh) {
        int output[][] = countBuffer;
        int cnt = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int nc = 0;
                for (int i = y - 1; i <= y + 1; i++) {
                    for (int j = x - 1; j <= x + 1; j++) {
                        if (i >= 0 && i <= 7 && j >= 0 && j <= 7 && input[i][j] > 0) {
                            nc++;
                        }
                    }

                }

                if (nc >= thresh) {
                    output[y][x] = 1;
                    cnt++;
                } else {
                    output[y][x] = 0;
                }
            }

        }

        return new GridMask(this, output, cnt);
    }

    /**
     * Replaces each set cell with a weighted mean of the set cells in its 3×3 block: weight 3 for
     * the cell itself, 2 for the same row or column, 1 for diagonals; unset cells stay
     * UNSET_VALUE.
     */
    private int[][] smooth(int[][] input) {
        int output[][] = smoothed;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (input[y][x] != UNSET_VALUE) {
                    int weight = 0;
                    long sum = 0L;
                    for (int i = y - 1; i <= y + 1; i++) {
                        // Rows 0 and 7 and columns 0 and 7 never contribute, so a set corner cell
                        // (0,0) takes only the value of (1,1), and becomes UNSET_VALUE if (1,1) is
                        // unset.
                        if (i > 0 && i < 7) {
                            for (int j = x - 1; j <= x + 1; j++) {
                                if (j > 0 && j < 7 && input[i][j] != UNSET_VALUE) {
                                    int w = 1;
                                    if (i == y) {
                                        w = 2;
                                    }
                                    if (j == x) {
                                        w++;
                                    }
                                    long wl = shiftLong(w);
                                    sum += (long) input[i][j] * wl;
                                    weight += toFixed(w);
                                }
                            }

                        }
                    }

                    if (weight > 0) {
                        // The 65536 factor in sum and weight cancels here; e.g. a cell of 2.0
                        // whose only set neighbour is 4.0 to its right gives (2.0×3 + 4.0×2)/5 =
                        // 2.8, stored as 183500.
                        output[y][x] = (int) (sum / weight);
                    } else {
                        output[y][x] = UNSET_VALUE;
                    }
                } else {
                    output[y][x] = UNSET_VALUE;
                }
            }

        }

        return output;
    }

    /**
     * Returns the same IntensityCalc every time, overwritten by each call. A band counts cells
     * above cutoffs[i]. When minNeighbors[i] is positive, a cell also needs that many qualifying
     * cells around it.
     */
    public IntensityCalc compute() {
        int interp1[][] = interpolate(grid);
        int interp2[][] = interpolate(interp1);
        int data[][] = smooth(interp2);
        IntensityCalc result = output;
        for (int i = 0; i < stepCount; i++) {
            // Each band reuses selectBuffer and, when filtered, countBuffer, so only mask.count
            // survives each iteration.
            GridMask mask = thresholdMask(data, cutoffs[i]);
            if (minNeighbors[i] > 0) {
                mask = countNeighbors(mask.mask, minNeighbors[i]);
            }
            result.setActiveArea(i, mask.count);
        }

        return result;
    }

    /**
     * x is the column and y the row, stored as grid[y][x]; both must be 0–7.
     */
    public void setValue(int x, int y, int value) {
        grid[y][x] = value;
    }
    public int grid[][];
    private long weightedSum;
    private long weightTotal;
    private int smoothed[][];
    private int selectBuffer[][];
    private int countBuffer[][];
    private IntensityCalc output;
    /**
     * Sentinel for an empty cell: -20000 in 16.16, that is -1310720000, which still fits in int.
     */
    public static final int UNSET_VALUE = toFixed(-20000);
    private static final int cutoffs[];
    private static final int minNeighbors[];
    public static final int stepCount;

    static {
        // cutoffs takes the value cut-offs and minNeighbors takes the neighbour counts. Both need
        // at least bandCount entries.
        cutoffs = IntensityCalc.thresholds;
        minNeighbors = IntensityCalc.minNeighbors;
        stepCount = IntensityCalc.bandCount;
    }
}
