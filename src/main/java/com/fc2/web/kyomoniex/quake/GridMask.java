/*
 * Holds a 0/1 cell mask, its count of set cells, and the producing grid.
 */
package com.fc2.web.kyomoniex.quake;

class GridMask {

    GridMask(IntensityGrid owner, int mask[][], int count) {
        super();
        this.owner = owner;
        this.mask = mask;
        this.count = count;
    }

    final IntensityGrid owner;
    int mask[][];
    int count;
}
