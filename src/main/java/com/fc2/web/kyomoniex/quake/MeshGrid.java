/*
 * Looks up station keys on two 352 by 400 grids, one surface and one borehole, and returns null
 * for cells off the grid.
 */
package com.fc2.web.kyomoniex.quake;

public class MeshGrid {
    private static MeshGrid instance = null;
    /**
     * Indexed [x][y]; cellAt assumes 352 by 400.
     */
    RegionKey[][] grid;
    RegionKey[][] boreholeGrid;

    /**
     * Indices outside 352 by 400 return null instead of throwing. borehole picks boreholeGrid.
     */
    RegionKey cellAt(int x, int y, boolean borehole) {
        if (borehole) {
            if (x < 0 || x >= 352 || y < 0 || y >= 400) {
                return null;
            }
            return this.boreholeGrid[x][y];
        } else if (x < 0 || x >= 352 || y < 0 || y >= 400) {
            return null;
        } else {
            return this.grid[x][y];
        }
    }
}
