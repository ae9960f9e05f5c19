/*
 * Turns the bundled station CSV into two nearest-station pixel grids for MapData. registerTables
 * reads and filters the rows, areaOf names each station's region from MapData's node cells, and
 * fill spreads the station keys across the board. MapData's node, district and prefecture tables
 * must be ready first, and resolveZone is called before MapData.locator is assigned.
 */
package com.fc2.web.kyomoniex.quake;

import android.util.Log;

import com.fc2.web.kyomoniex.LocalizedText;
import com.fc2.web.kyomoniex.R;
import com.fc2.web.kyomoniex.lib.CsvParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Builds MapData's per-pixel station locator from the station list the app ships
 * (raw/sitepub_all_utf8, read with SeismicStation.parse's rules). Each station sits on the board
 * pixel Coordinate.toBoardPosition gives, and every pixel of the 352x400 board takes the key of
 * its nearest station: grid from all stations, boreholeGrid from those with a borehole sensor.
 * Without LocalizedText or any station the locator stays unset.
 */
class LookupTables {
    static void registerTables() {
        LocalizedText text = LocalizedText.getInstance();
        // Without LocalizedText there is no Context to open the raw resource, so nothing is built.
        if (text == null) {
            return;
        }
        ArrayList surface = new ArrayList();
        ArrayList borehole = new ArrayList();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(text.getContext().getResources().openRawResource(R.raw.sitepub_all_utf8)));
            String line;
            while ((line = reader.readLine()) != null) {
                ArrayList fields = CsvParser.parseLine(line);
                // Skips rows with fewer than 8 columns and rows marked suspension at index 13; &&
                // binds tighter than ||.
                if (fields.size() < 8 || fields.size() >= 14 && fields.get(13).equals("suspension")) {
                    continue;
                }
                // Columns 3 and 4 are scaled by 65536 into 16.16 fixed point, then projected to a
                // board pixel. A non-numeric value throws NumberFormatException out of
                // registerTables.
                FixedPoint point = new Coordinate((int) (Double.parseDouble((String) fields.get(3)) * 65536.0), (int) (Double.parseDouble((String) fields.get(4)) * 65536.0)).toBoardPosition();
                // Off-board stations are dropped, because fill indexes a 352x400 array.
                if (point == null || point.rawX < 0 || point.rawX >= 352 || point.rawY < 0 || point.rawY >= 400) {
                    continue;
                }
                int zone = areaOf((String) fields.get(7), point.rawX, point.rawY);
                // A station with no zone still gets a key, with an empty kana name and zone -1.
                RegionKey key = new RegionKey(zone >= 0 ? MapData.getKanaName(zone) : "", point.rawX, point.rawY, zone);
                text.fillPlaceNames(fields, key);
                surface.add(key);
                // "NA" in column 6 means no borehole sensor.
                if (!fields.get(6).equals("NA")) {
                    borehole.add(key);
                }
            }
            reader.close();
        } catch (IOException e) {
            // A read error stops the loop; the stations gathered so far are still used below.
            Log.d("kyomoniex", "LookupTables registerTables() " + e.getMessage());
        }

        if (!surface.isEmpty()) {
            MeshGrid locator = new MeshGrid();
            locator.grid = fill(surface);
            locator.boreholeGrid = fill(borehole);
            // Assigned last, once both grids are filled; an empty borehole list gives an all-null
            // grid.
            MapData.locator = locator;
        }
    }

    /**
     * The MapData.names index of a station, from its Japanese prefecture (column 7): the quadrant
     * of a node cell holding the station when that area lies in the prefecture (Hokkaido's
     * sub-prefectures) or is an island or sea area that names no prefecture (奄美大島), else the
     * prefecture's first area, else the quadrant's area, else -1.
     */
    private static int areaOf(String prefecture, int x, int y) {
        int quadrant = -1;
        // Every node whose cell contains the pixel is tried in order, and the first zone seen is
        // kept as the fallback.
        for (int n = 0; n < MapData.nodes.length; n++) {
            CellBounds cell = MapData.getBounds(n);
            if (x >= cell.left && x < cell.right && y >= cell.top && y < cell.bottom) {
                // No locator is set yet, so this is the quadrant table.
                int zone = MapData.resolveZone(n, x, y, false);
                String district = MapData.getDistrict(zone);
                // The regex matches a district that ends in a prefecture suffix character, or has
                // one before a space; any other district is accepted whatever the prefecture.
                if (district.startsWith(prefecture) || !district.matches(".*[都道府県]( .*)?")) {
                    return zone;
                }
                if (quadrant < 0) {
                    quadrant = zone;
                }
            }
        }
        for (int zone = 0; zone < MapData.prefectureCount; zone++) {
            if (MapData.getDistrict(zone).startsWith(prefecture)) {
                return zone;
            }
        }
        return quadrant;
    }

    /**
     * Grows every station's pixel one ring (8 neighbours) at a time, so each pixel takes the
     * station nearest to it, the earlier line on a tie. A station on a pixel already taken is
     * left out.
     */
    private static RegionKey[][] fill(ArrayList keys) {
        RegionKey[][] grid = new RegionKey[352][400];
        // A cell is queued only when it changes from null, so 352*400 entries are always enough.
        int[] queue = new int[352 * 400];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < keys.size(); i++) {
            RegionKey key = (RegionKey) keys.get(i);
            if (grid[key.getRowIndex()][key.getColIndex()] == null) {
                grid[key.getRowIndex()][key.getColIndex()] = key;
                // Packs a cell as first index * 400 + second: (3, 5) becomes 1205 and decodes as
                // 1205 / 400 = 3 and 1205 % 400 = 5.
                queue[tail++] = key.getRowIndex() * 400 + key.getColIndex();
            }
        }
        // First-in, first-out order makes this a breadth-first flood, so distance is max(|dx|,
        // |dy|) steps.
        while (head < tail) {
            int x = queue[head] / 400;
            int y = queue[head++] % 400;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    int nx = x + dx;
                    int ny = y + dy;
                    if (nx >= 0 && nx < 352 && ny >= 0 && ny < 400 && grid[nx][ny] == null) {
                        grid[nx][ny] = grid[x][y];
                        queue[tail++] = nx * 400 + ny;
                    }
                }
            }
        }
        return grid;
    }
}
