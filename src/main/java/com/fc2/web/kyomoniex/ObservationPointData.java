/*
 * Holds one shared set of seismic stations and a 352 by 400 grid that maps map cells to stations.
 * load reads one station per line from a raw resource into points, then starts a background
 * LoadTask whose callback, BitmapPointAssigner, fills the grid and calls finishLoading; isLoading
 * and isLoaded report that progress under the object lock. findNearestPoint and findPointAlongLine
 * turn a cell into an available station through lookupPoint and getGridPoint. setMode swaps in an
 * empty list and grid when the map choice changes, so load has to run again afterwards.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.FixedPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ObservationPointData {
    private boolean loading = false;
    private boolean loaded = false;

    // true selects the "acmap_b" map instead of "acmap_s"
    boolean alternate = false;

    private LoadCallback pointListener = new BitmapPointAssigner(this);

    ArrayList points = new ArrayList();
    /**
     * Indexed as grid[x][y], with x from 0 to 351 and y from 0 to 399, the bounds that
     * getGridPoint checks.
     */
    SeismicStation[][] grid = new SeismicStation[352][400];

    private static ObservationPointData instance = null;


    private ObservationPointData() {}

    /**
     * Creates the instance on the first call; every caller then shares the same points and grid.
     */
    static ObservationPointData getInstance() {
        if (instance == null) {
            instance = new ObservationPointData();
        }
        return instance;
    }

    private synchronized void startLoading() {
        loading = true;
        loaded = false;
    }

    final synchronized void finishLoading() {
        loading = false;
        loaded = true;
    }

    /**
     * Walks stepCount steps from (startCol, startRow), moving (colStep, rowStep) per step. At each
     * newly reached rounded position it probes offsets 0..49 along (rowStep, -colStep) and its mirror,
     * then returns the first available station near a probe, or null.
     */
    SeismicStation findPointAlongLine(float startCol, float startRow, float colStep,
                                      float rowStep, float stepCount) {
        // The -10000 sentinels make the first step and the first probes count as new unless a
        // position rounds to exactly -10000.
        int lastRow = -10000;
        int lastCol = -10000;
        float currentStep = 0;
        int priorCol = -10000;
        int priorRow = -10000;
        int mirrorCol = -10000;
        int mirrorRow = -10000;

        while (currentStep < stepCount) {
            // Example: start (10,20), step (1,0) and 3 steps visit columns 10, 11 and 12 on row
            // 20; each offset then probes (col, 20 - offset) and (col, 20 + offset), at right
            // angles to the line.
            int currentCol = Math.round(currentStep * colStep + startCol);
            int currentRow = Math.round(currentStep * rowStep + startRow);

            if (currentCol != lastCol || currentRow != lastRow) {
                // New position, search neighborhood on both sides of the line
                for (int offset = 0; offset < 50; offset++) {
                    int searchCol = Math.round(currentStep * colStep + startCol + offset * rowStep);
                    int searchRow = Math.round(currentStep * rowStep + startRow - offset * colStep);

                    SeismicStation foundPoint;

                    // Skipped when rounding lands on the probe just tested, which with fractional
                    // steps avoids repeating the same findNearestPoint scan.
                    if (searchCol != priorCol || searchRow != priorRow) {
                        foundPoint = findNearestPoint(searchCol, searchRow);
                        if (foundPoint != null && foundPoint.isAvailable()) {
                            return foundPoint;
                        }
                    }
                    priorRow = searchRow;
                    priorCol = searchCol;

                    // Offset 0 lies on the line itself and has no mirror, so it is probed only
                    // once.
                    if (offset != 0) {
                        searchCol = Math.round(currentStep * colStep + startCol - offset * rowStep);
                        searchRow = Math.round(currentStep * rowStep + startRow + offset * colStep);

                        if (searchCol != mirrorCol || searchRow != mirrorRow) {
                            foundPoint = findNearestPoint(searchCol, searchRow);
                            if (foundPoint != null && foundPoint.isAvailable()) {
                                return foundPoint;
                            }
                            mirrorRow = searchRow;
                        }
                        mirrorCol = searchCol;
                    }
                }
                lastRow = currentRow;
            }
            lastCol = currentCol;
            currentStep++;
        }

        return null;
    }

    SeismicStation getPoint(int index) {
        if (index < 0 || index >= points.size()) {
            return null;
        }
        return (SeismicStation)points.get(index);
    }

    /**
     * Returns whatever station is stored there, available or not; callers that need a usable
     * station must check isAvailable.
     */
    SeismicStation getGridPoint(int ptX, int ptY) {
        if (ptX < 0 || ptX >= 352 || ptY < 0 || ptY >= 400) {
            return null;
        }
        return grid[ptX][ptY];
    }

    /**
     * A station's position in points is its id for getPoint and PointSelection, so lines
     * are kept in file order. The grid is filled later on a background thread, which calls
     * finishLoading when done.
     */
    void load(Context ctx) {
        startLoading();

        Resources res = ctx.getResources();
        InputStream is = res.openRawResource(R.raw.sitepub_all_utf8);

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                SeismicStation point = new SeismicStation().parse(line);
                points.add(point);
            }
            br.close();

            // The map name follows alternate at this moment, so setMode or setAlternate must be
            // called before load.
            LoadTask task = new LoadTask();
            if (alternate) {
                task.start(EewClock.estimateNow() - 600000L, "acmap_b", pointListener, null);
            } else {
                task.start(EewClock.estimateNow() - 600000L, "acmap_s", pointListener, null);
            }
            new Thread(task).start();
        } catch (IOException e) {
            // On a read failure no LoadTask starts, so finishLoading is never reached and
            // isLoading stays true.
            Log.d("kyomoniex", "ObserationPointData initialize() " + e.getMessage());
        }
    }

    synchronized void setMode(boolean alternateMode) {
        // Only a real change clears the data; setting the same mode keeps points and grid, while
        // setAlternate never clears them.
        if (alternate != alternateMode) {
            // Mode changed, need to reload
            points = new ArrayList();
            grid = new SeismicStation[352][400];

            loading = false;
            loaded = false;

            alternate = alternateMode;
        }
    }

    SeismicStation lookupPoint(int col, int row) {
        // Both conditions must hold for the FixedPoint conversion; any other out-of-range pair
        // goes straight to getGridPoint, which returns null for it.
        if (col < 0 && row >= 400) {
            col = FixedPoint.shiftUp(col);
            row = FixedPoint.shiftDown(row);
        }
        return getGridPoint(col, row);
    }

    /**
     * Changes only the flag; points and grid stay as they are.
     */
    void setAlternate(boolean alternateMode) {
        alternate = alternateMode;
    }

    synchronized boolean isLoading() {
        return loading;
    }

    SeismicStation findNearestPoint(int col, int row) {
        // Scans square rings of radius 0, 1 and 2, nearest first, 25 cells in all. For radius 1
        // the step is 2, so the first loop checks (col-1,row) and (col+1,row) and the second
        // checks the three cells of row-1 and of row+1; radius 2 likewise covers columns col±2,
        // then rows row±2. At radius 0 the first loop is empty and only (col,row) is checked.
        for (int radius = 0; radius <= 2; radius++) {
            int step = (radius == 0) ? 1 : radius * 2;

            for (int i = -radius; i <= radius; i += step) {
                for (int j = -radius + 1; j <= radius - 1; j++) {
                    SeismicStation point = lookupPoint(col + i, row + j);
                    if (point != null && point.isAvailable()) {
                        return point;
                    }
                }
            }
            for (int i = -radius; i <= radius; i += step) {
                for (int j = -radius; j <= radius; j += 1) {
                    SeismicStation point = lookupPoint(col + j, row + i);
                    if (point != null && point.isAvailable()) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    synchronized boolean isLoaded() {
        return loaded;
    }
}
