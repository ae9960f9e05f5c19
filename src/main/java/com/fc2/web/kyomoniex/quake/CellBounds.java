/*
 * A plain mutable holder for one cell's pixel rectangle.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Edges of a node cell on the 352x400 board, as MapData.getBounds gives them.
 */
public class CellBounds {
    /**
     * left and top are inclusive and right and bottom exclusive, which is how areaOf tests them.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    CellBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
