/*
 * Maps a map coordinate to the list of area indices (0 to 64) near it, using two coarse grids: a
 * 10 by 9 grid and a 6 by 4 grid chosen by CellIndex.small. buildTables converts sample screen
 * points around each MapData node through Coordinate.fromScreen and CellIndex into a raw index. It
 * then runs two rounds of collectNeighbors so that empty cells borrow entries from the nearest
 * non-empty ring, and publishes the result in the static instance. cellsFor reads from instance,
 * so buildTables must run before a lookup can return anything but null.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;
import java.util.Objects;

public class BoardIndex {
    /**
     * Shared table read by cellsFor; it holds the raw sampled index while buildTables runs and the
     * two-round result afterwards.
     */
    public static BoardIndex instance;
    /**
     * Indexed [row][column], with rows 0 to 9 and columns 0 to 8; slots stay null until written.
     */
    Cell[][] cells;
    /**
     * Grid for indices with small set, rows 0 to 5 and columns 0 to 3.
     */
    Cell[][] smallCells;

    /**
     * Returns the cell's own items list, not a copy. After buildTables every in-range slot holds a
     * Cell, and CellIndex clamps into range, so null then comes only when instance is unset.
     */
    public static ArrayList cellsFor(Coordinate c) {
        if (BoardIndex.instance != null) {
            CellIndex index = new CellIndex(Objects.requireNonNull(BoardIndex.instance), c);
            Cell cell = BoardIndex.instance.getCell(index);
            return cell != null ? cell.items : null;
        }
        return null;
    }

    /**
     * Truncates toward zero rather than rounding; in 16.16 fixed point, 1.5 becomes 98304.
     */
    static int doubleToFixed(double v) {
        return (int) (v * 65536.0);
    }

    static int intToFixed(int v) {
        return v << 16;
    }

    /**
     * Adds one half before the arithmetic shift, so halves round up: 1.5 (98304) gives 2, and -0.5
     * (-32768) gives 0.
     */
    static int fixedToInt(int v) {
        return (v + 32768) >> 16;
    }

    public static void buildTables() {
        // The raw index can hold duplicates, since addToCell appends without checking; the later
        // passes go through Cell.addAll, which drops them.
        BoardIndex main = new BoardIndex();
        instance = main;
        // sample each area's screen box on a 6-pixel grid
        for (int i = 0; i < 65; ++i) {
            int sx = MapData.nodes[i].x;
            int sy = MapData.nodes[i].y;
            // Offsets 0, 6, 12, 18 and 24 on each axis give 25 points per node, so one node can
            // land in several cells, and one cell can collect the same node more than once.
            for (int ox = 0; ox <= 24; ox += 6) {
                for (int oy = 0; oy <= 24; oy += 6) {
                    Coordinate coord = Coordinate.fromScreen(sx + ox, sy + oy);
                    CellIndex index = new CellIndex(Objects.requireNonNull(main), coord);
                    // Stores the node's position i in MapData.nodes, not any field of the node.
                    main.addToCell(index, i);
                }
            }
        }

        // two passes that fill empty cells from their neighbours
        BoardIndex small = new BoardIndex();
        // Each pass reads one index and writes a fresh one, so a cell filled during the pass does
        // not feed its neighbours in the same pass; the result depends only on the previous index.
        for (int r = 0; r < 10; ++r) {
            for (int c = 0; c < 9; ++c) {
                CellIndex index = new CellIndex(Objects.requireNonNull(main), r, c, false);
                Cell combined = main.collectNeighbors(index);
                CellIndex target = new CellIndex(Objects.requireNonNull(small), r, c, false);
                small.putCell(target, combined);
            }
        }
        // The 6 by 4 grid is filled separately; offset keeps the small flag, so its neighbour
        // search never reaches into the 10 by 9 grid, nor the reverse.
        for (int r = 0; r < 6; ++r) {
            for (int c = 0; c < 4; ++c) {
                CellIndex index = new CellIndex(Objects.requireNonNull(main), r, c, true);
                Cell combined = main.collectNeighbors(index);
                CellIndex target = new CellIndex(Objects.requireNonNull(small), r, c, true);
                small.putCell(target, combined);
            }
        }

        // The second round starts from the first round's output, so a cell that found nothing in
        // any ring during round one can take what its neighbours gained in that round.
        BoardIndex neighborSmall = small;
        small = new BoardIndex();
        for (int r = 0; r < 10; ++r) {
            for (int c = 0; c < 9; ++c) {
                CellIndex index = new CellIndex(Objects.requireNonNull(neighborSmall), r, c, false);
                Cell combined = neighborSmall.collectNeighbors(index);
                CellIndex target = new CellIndex(Objects.requireNonNull(small), r, c, false);
                small.putCell(target, combined);
            }
        }
        for (int r = 0; r < 6; ++r) {
            for (int c = 0; c < 4; ++c) {
                CellIndex index = new CellIndex(Objects.requireNonNull(neighborSmall), r, c, true);
                Cell combined = neighborSmall.collectNeighbors(index);
                CellIndex target = new CellIndex(Objects.requireNonNull(small), r, c, true);
                small.putCell(target, combined);
            }
        }
        // Until here cellsFor sees the raw sampled index, not the filled one.
        instance = small;
    }

    BoardIndex() {
        this.cells = new Cell[10][9];
        this.smallCells = new Cell[6][4];
    }

    /**
     * Out-of-range indices give null instead of throwing, which collectNeighbors relies on when
     * its offsets step past the border.
     */
    public Cell getCell(CellIndex index) {
        if (index.small) {
            if (index.row >= 0 && 6 > index.row && index.column >= 0 && 4 > index.column) {
                return this.smallCells[index.row][index.column];
            }
            return null;
        }
        if (index.row >= 0 && 10 > index.row && index.column >= 0 && 9 > index.column) {
            return this.cells[index.row][index.column];
        }
        return null;
    }

    /**
     * Creates the cell lazily on first use; indices outside the chosen grid are ignored without
     * error.
     */
    public void addToCell(CellIndex index, int value) {
        Cell cell;
        if (index.small) {
            if (index.row < 0 || 6 <= index.row || index.column < 0 || 4 <= index.column) {
                return;
            }
            cell = this.smallCells[index.row][index.column];
            if (cell == null) {
                cell = new Cell(this);
                this.smallCells[index.row][index.column] = cell;
            }
        } else {
            if (index.row < 0 || 10 <= index.row || index.column < 0 || 9 <= index.column) {
                return;
            }
            cell = this.cells[index.row][index.column];
            if (cell == null) {
                cell = new Cell(this);
                this.cells[index.row][index.column] = cell;
            }
        }
        cell.add(value);
    }

    /**
     * Stores the given Cell reference as is and drops out-of-range indices.
     */
    public void putCell(CellIndex index, Cell cell) {
        if (index.small) {
            if (index.row >= 0 && 6 > index.row && index.column >= 0 && 4 > index.column) {
                this.smallCells[index.row][index.column] = cell;
            }
        } else if (index.row >= 0 && 10 > index.row && index.column >= 0 && 9 > index.column) {
            this.cells[index.row][index.column] = cell;
        }
    }

    // widens the search ring step by step until some neighbour has entries
    public Cell collectNeighbors(CellIndex index) {
        // Always returns a new Cell, even when nothing is found, so callers never get null.
        Cell result = new Cell(this);
        Cell cell = getCell(index);

        result.addAll(cell);
        // A non-empty cell keeps only its own entries. Otherwise each ring is tried only if all
        // closer ones were empty. Example: if the cell is empty, the cell above holds 3 and a
        // diagonal holds 7, the result is 3 alone, because the diagonals are never read.
        if (result.isEmpty()) {
            result.addAll(getCell(index.offset(-1, 0)));
            result.addAll(getCell(index.offset(1, 0)));
            result.addAll(getCell(index.offset(0, -1)));
            result.addAll(getCell(index.offset(0, 1)));

            if (result.isEmpty()) {
                result.addAll(getCell(index.offset(-1, -1)));
                result.addAll(getCell(index.offset(1, 1)));
                result.addAll(getCell(index.offset(-1, 1)));
                result.addAll(getCell(index.offset(1, -1)));

                if (result.isEmpty()) {
                    result.addAll(getCell(index.offset(-2, 0)));
                    result.addAll(getCell(index.offset(2, 0)));
                    result.addAll(getCell(index.offset(0, -2)));
                    result.addAll(getCell(index.offset(0, 2)));

                    if (result.isEmpty()) {
                        // Eight knight-move offsets: two rows and one column away, or one row and
                        // two columns away.
                        result.addAll(getCell(index.offset(-2, -1)));
                        result.addAll(getCell(index.offset(-2, 1)));
                        result.addAll(getCell(index.offset(2, -1)));
                        result.addAll(getCell(index.offset(2, 1)));
                        result.addAll(getCell(index.offset(-1, -2)));
                        result.addAll(getCell(index.offset(1, -2)));
                        result.addAll(getCell(index.offset(-1, 2)));
                        result.addAll(getCell(index.offset(1, 2)));

                        if (result.isEmpty()) {
                            // Corners two steps away form the last ring; if they are empty too,
                            // the result stays empty.
                            result.addAll(getCell(index.offset(-2, -2)));
                            result.addAll(getCell(index.offset(2, 2)));
                            result.addAll(getCell(index.offset(-2, 2)));
                            result.addAll(getCell(index.offset(2, -2)));
                        }
                    }
                }
            }
        }
        return result;
    }
}
