/*
 * Addresses a slot in one of BoardIndex's two grids, with small choosing the 6 by 4 grid over the
 * 10 by 9 grid.
 */
package com.fc2.web.kyomoniex.quake;

public class CellIndex {
    public int row;
    public int column;
    public boolean small;
    final BoardIndex board;

    public CellIndex(BoardIndex board, int row, int column) {
        this.board = board;
        this.row = row;
        this.column = column;
    }

    public CellIndex(BoardIndex board, int row, int column, boolean small) {
        this(board, row, column);
        this.small = small;
    }

    /**
     * Each grid cell spans two coordinate units, and the coordinate's column picks the row while
     * its row picks the column. Example on the 10 by 9 grid: row 36.0 and column 140.0 give column
     * round((36-30)/2)=3 and row round((140-128)/2)=6. Results are clamped, so they always hit a
     * slot.
     */
    public CellIndex(BoardIndex board, Coordinate coord) {
        this.board = board;
        // The 10 by 9 grid is used only for a point that is not valid and whose row is at least
        // 29.9 or whose column is at least 135; every other point, including other invalid ones,
        // goes to the 6 by 4 grid.
        if (!coord.valid && (coord.row >= BoardIndex.doubleToFixed(30 - 0.1) || coord.column >= BoardIndex.intToFixed(131 + 4))) {
            this.column = BoardIndex.fixedToInt((coord.row - BoardIndex.intToFixed(30)) / 2);
            this.row = BoardIndex.fixedToInt((coord.column - BoardIndex.intToFixed(129 - 1)) / 2);
            if (this.column < 0) {
                this.column = 0;
            } else if (this.column >= 9) {
                this.column = 8;
            }
            if (this.row < 0) {
                this.row = 0;
            } else if (this.row >= 10) {
                this.row = 9;
            }
            this.small = false;
        } else {
            this.column = BoardIndex.fixedToInt((coord.row - BoardIndex.intToFixed(24)) / 2);
            this.row = BoardIndex.fixedToInt((coord.column - BoardIndex.intToFixed(122)) / 2);
            if (this.column < 0) {
                this.column = 0;
            } else if (this.column >= 4) {
                this.column = 3;
            }
            if (this.row < 0) {
                this.row = 0;
            } else if (this.row >= 6) {
                this.row = 5;
            }
            this.small = true;
        }
    }

    public CellIndex offset(int dr, int dc) {
        // The shifted values are not clamped; BoardIndex's range checks turn off-grid results into
        // null or no-ops.
        CellIndex result = new CellIndex(board, row + dr, column + dc);
        result.small = this.small;
        return result;
    }
}
