package com.fc2.web.kyomoniex.quake;

public class MeshGrid {
    private static MeshGrid instance = null;
    RegionKey[][] grid;
    RegionKey[][] altGrid;

    /**
     * Indices outside 352 by 400 return null instead of throwing. flag picks altGrid.
     */
    RegionKey cellAt(int latIndex, int lonIndex, boolean flag) {
        if (flag) {
            if (latIndex < 0 || latIndex >= 352 || lonIndex < 0 || lonIndex >= 400) {
                return null;
            }
            return this.altGrid[latIndex][lonIndex];
        } else if (latIndex < 0 || latIndex >= 352 || lonIndex < 0 || lonIndex >= 400) {
            return null;
        } else {
            return this.grid[latIndex][lonIndex];
        }
    }
}
