package com.fc2.web.kyomoniex.quake;

class GridMask {

    /**
     * Holds one mask pass: the 0/1 cells, which are the owner's reused buffer, and how many are 1.
     */
    GridMask(IntensityGrid intensitygridenv, int maskv[][], int countv) {
        super();
        this.owner = intensitygridenv;
        this.mask = maskv;
        this.count = countv;
    }

    final IntensityGrid owner;
    int mask[][];
    int count;
}
