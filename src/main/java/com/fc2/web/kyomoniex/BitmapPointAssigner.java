/*
 * Places each available station from the shared points list onto the station grid once the map
 * bitmap has loaded. For each station it scans square rings of growing radius around the station's
 * grid position for an opaque, non-gray pixel. It stores the station in the first such cell and
 * records that cell and the station's list position on the station. A station that finds no cell,
 * or whose cell is already taken, is marked unavailable, and the shared ObservationPointData is
 * then marked loaded.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

class BitmapPointAssigner implements LoadCallback {
    final ObservationPointData data;

    BitmapPointAssigner(ObservationPointData data) {
        this.data = data;
    }

    /**
     * A failed load leaves finishLoading uncalled, so the data keeps isLoading true and isLoaded
     * false.
     */
    @Override
    public void onError() {
        // Nothing to do on failure
    }

    @Override
    public void onLoaded(Bitmap bitmap, ArrayList droppedPoints) {
        int stationIndex = 0;
        while (stationIndex < data.points.size()) {
            SeismicStation station = (SeismicStation)data.points.get(stationIndex);

            if (station.isAvailable()) {
                // Search in expanding rings for a color-marked cell
                int searchRadius = 0;
                boolean placed = false;

                // Radius runs from 0 to 14; radius 0 tests only the station's own cell, and radius
                // 2 tests the 16 border cells of the 5 by 5 square, skipping the 9 inner cells
                // already tested.
                while (searchRadius < 15 && (!placed)) {
                    for (int offsetY = -searchRadius; offsetY <= searchRadius && (!placed); offsetY++) {
                        for (int offsetX = -searchRadius; offsetX <= searchRadius && !placed; offsetX++) {
                            // Only check border pixels of the ring
                            if (offsetY == -searchRadius || offsetY == searchRadius ||
                                    offsetX == -searchRadius || offsetX == searchRadius) {
                                int cx = station.getGridX() + offsetX;
                                int cy = station.getGridY() + offsetY;

                                if (cx >= 0 && cy >= 0 && cx < bitmap.getWidth() && cy < bitmap.getHeight()) {
                                    int pixel = bitmap.getPixel(cx, cy);
                                    int alpha = Color.alpha(pixel);
                                    int red = Color.red(pixel);
                                    int green = Color.green(pixel);
                                    int blue = Color.blue(pixel);

                                    // A pixel counts only when it is fully opaque and its channels
                                    // are not all equal, so gray, white and black pixels are
                                    // passed over.
                                    if (alpha == 255 && (red != green || green != blue)) {
                                        // Mixed RGB: valid colored cell
                                        if (data.alternate && !station.isBorehole()) {
                                            // In alternate mode only borehole stations may take a
                                            // cell; the others keep scanning, never match, and end
                                            // unavailable after radius 14.
                                            continue;
                                        }
                                        if (data.grid[cx][cy] != null) {
                                            // Collision with existing station
                                            station.markUnavailable();
                                        } else {
                                            data.grid[cx][cy] = station;
                                            station.setIndex(stationIndex);
                                            station.setGrid(cx, cy);
                                        }
                                        // A collision also ends the search, so the station is not
                                        // moved on to a farther free cell.
                                        placed = true;
                                    }
                                }
                            }
                        }
                    }

                    if (!placed) {
                        searchRadius++;
                    }
                }

                if (!placed) {
                    // Exhausted all search radius - station has no assignable cell
                    station.markUnavailable();
                }
            }
            stationIndex++;
        }
        data.finishLoading();
    }
}
