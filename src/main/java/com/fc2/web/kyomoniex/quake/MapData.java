/*
 * Maps screen points to zone ids for a fixed grid of 65 map nodes, and maps zone ids to names,
 * kana, district text, levels and region string resources. Each node is a 24-by-24 cell with a
 * position and four quadrant zone ids, and each zone id indexes the parallel 64-entry tables
 * filled by the static block. initialize must run before any node accessor, because it creates the
 * nodes, sets their positions and zones, links neighbours, and ends with
 * LookupTables.registerTables. All state is static and shared.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.R;

import java.util.ArrayList;
import java.util.HashSet;

public class MapData
{
    /**
     * Every slot is null until initialize creates the nodes, so any node accessor called earlier
     * throws NullPointerException. The index is the node id, 0 to 64.
     */
    public static MapNode[] nodes = new MapNode[65];
    /**
     * Indexed by zone id 0 to 63, the same order as kana, district, zoneLevels and subRegionIds.
     * Each has 64 entries, and every zone id set in initNodes lies in that range.
     */
    private static String[] names = {"宗谷", "留萌", "上川", "網走", "根室", "空知", "石狩", "十勝", "釧路", "後志", "胆振", "日高", "檜山", "渡島", "青森", "秋田", "岩手", "山形", "宮城", "福島", "石川", "富山", "新潟", "群馬", "栃木", "茨城", "埼玉", "東京", "神奈川", "千葉", "岐阜", "長野", "山梨", "愛知", "静岡", "三重", "福井", "滋賀", "京都", "大阪", "兵庫", "奈良", "和歌山", "鳥取", "岡山", "島根", "広島", "山口", "香川", "徳島", "愛媛", "高知", "福岡", "佐賀", "長崎", "大分", "熊本", "宮崎", "鹿児島", "沖縄", "八丈島", "相模湾", "奄美大島", "石垣島"};
    /**
     * Set to names.length, 64, which also counts the island and sea entries at the end.
     */
    public static final int prefectureCount;
    private static String[] kana;
    private static String[] district;
    private static String[] area;
    /**
     * Values run 0 to 7, so each level is a valid index into the eight regionNameIds entries.
     */
    private static final int[] zoneLevels;
    private static final int[] regionNameIds = {R.string.hokkaido_region, R.string.tohoku_region, R.string.kanto_region, R.string.chubu_region, R.string.kinki_region, R.string.chugoku_region, R.string.shikoku_region, R.string.kyushu_region};
    /**
     * Values run 0 to 16, so each one is a valid index into the 17 subRegionNameIds entries.
     */
    private static final int[] subRegionIds;
    private static final int[] subRegionNameIds;
    public static final int regionCount;
    public static final int subRegionCount;
    // Set by LookupTables.registerTables from the station list.
    static MeshGrid locator;

    // Converts to 16.16 fixed point.
    private static int toFixedPoint(double value)
    {
        // The double is truncated toward zero. 28.799999999999997 gives 1887436.
        return (int) (65536.0 * value);
    }

    public static int getZone(int nodeId, int corner)
    {
        // corner follows the quadrant order used by computeZone: 0 is low x and low y, 1 high x, 2
        // high y, 3 both high.
        return nodes[nodeId].zones[corner];
    }

    // Picks the zone of the quadrant of the node's 24x24 cell that holds the point.
    private static int computeZone(int nodeId, int x, int y)
    {
        int nodeX = nodes[nodeId].x;
        // An offset above 12 selects the far half, and exactly 12 stays in the near half. The
        // point is not checked against the cell, so a negative offset counts as near. Node 7 at
        // (276,66) with zones {2,7,11,7} and point (290,70): dx 14 gives 1, dy 4 gives 0, so the
        // result is zones[1] = 7 (十勝).
        int yOffset = (y - nodes[nodeId].y) > 12 ? 2 : 0;
        int xOffset = (x - nodeX) > 12 ? 1 : 0;
        return nodes[nodeId].zones[xOffset + yOffset];
    }

    /**
     * The quadrant table is used only when there is no locator or EewHub.isStationDetailShown()
     * is false. Otherwise nodeId is ignored and the result is the locator's grid index, or -1 when
     * cellAt gives null.
     */
    public static int resolveZone(int nodeId, int x, int y, boolean borehole)
    {
        if (locator == null || !EewHub.isStationDetailShown())
        {
            return computeZone(nodeId, x, y);
        }
        else
        {
            RegionKey grid = locator.cellAt(x, y, borehole);
            return grid != null?grid.getGridIndex():-1;
        }
    }

    public static RegionKey findLocation(int x, int y, boolean borehole)
    {
        // Null when there is no locator or cellAt finds no cell. The station-detail setting does
        // not apply here: the epicentre, the report's points and the logs read these keys whatever
        // it says, and the places that show station names check it themselves.
        return locator != null?locator.cellAt(x, y, borehole):null;
    }

    public static void loadResources()
    {
        LookupTables.registerTables();
    }

    /**
     * True only for the names entry 大阪.
     */
    public static boolean isZone39(int zone)
    {
        return zone == 39;
    }

    public static String getRegionName(int nodeId, int corner)
    {
        int zoneId = nodes[nodeId].zones[corner];
        // A negative zone id yields an empty string instead of indexing names.
        return zoneId >= 0?names[zoneId]:"";
    }

    public static void initialize()
    {
        // kana is already set by the static block at class initialisation, so both arrays passed
        // to EewHub are filled.
        loadNames();

        for (int i = 0; i < nodes.length; ++i)
        {
            nodes[i] = new MapNode();
            // The lists must exist before buildNeighbors appends to them. They hold Integer node
            // ids.
            nodes[i].neighbors = new ArrayList();
        }

        // This order is required: buildNeighbors reads the positions set by initNodes.
        initNodes();
        buildNeighbors();
        loadResources();
    }

    /**
     * True only for the names entry 埼玉.
     */
    public static boolean isZone26(int zone)
    {
        return zone == 26;
    }

    /**
     * Links every ordered pair of nodes whose x and y gaps are both within the limit, so the rule
     * is symmetric and each link appears in both lists. The fixed extra pairs added after the loop
     * are also added in both directions. Node 0 (252,8) and node 1 (275,24) differ by 23 and 16,
     * so they are linked.
     */
    private static void buildNeighbors()
    {
        for (int i = 0; i < nodes.length; ++i)
        {
            int x0 = nodes[i].x;
            int y0 = nodes[i].y;

            for (int k = 0; k < nodes.length; ++k)
            {
                if (i != k)
                {
                    int dx = Math.abs(nodes[k].x - x0);
                    int dy = Math.abs(nodes[k].y - y0);
                    // Because the gaps are whole numbers, comparing against 1887436 means a gap of
                    // 28 passes (1835008) and 29 fails (1900544).
                    int limit = toFixedPoint(28.799999999999997);

                    if (intToFixedPoint(dx) <= limit && intToFixedPoint(dy) <= limit)
                    {
                        nodes[i].neighbors.add(Integer.valueOf(k));
                    }
                }
            }

            // The extra links below are appended after trimming, so those lists grow again.
            nodes[i].neighbors.trimToSize();
        }

        // Extra links beyond the distance rule.
        nodes[11].neighbors.add(Integer.valueOf(15));
        nodes[12].neighbors.add(Integer.valueOf(15));
        nodes[15].neighbors.add(Integer.valueOf(11));
        nodes[15].neighbors.add(Integer.valueOf(12));
        nodes[5].neighbors.add(Integer.valueOf(17));
        nodes[5].neighbors.add(Integer.valueOf(18));
        nodes[17].neighbors.add(Integer.valueOf(5));
        nodes[18].neighbors.add(Integer.valueOf(5));
        nodes[18].neighbors.add(Integer.valueOf(31));
        nodes[31].neighbors.add(Integer.valueOf(18));
        nodes[19].neighbors.add(Integer.valueOf(26));
        nodes[26].neighbors.add(Integer.valueOf(19));
        nodes[19].neighbors.add(Integer.valueOf(31));
        nodes[31].neighbors.add(Integer.valueOf(19));
        nodes[22].neighbors.add(Integer.valueOf(31));
        nodes[31].neighbors.add(Integer.valueOf(22));
        nodes[49].neighbors.add(Integer.valueOf(38));
        nodes[38].neighbors.add(Integer.valueOf(49));
        nodes[49].neighbors.add(Integer.valueOf(40));
        nodes[40].neighbors.add(Integer.valueOf(49));
        nodes[49].neighbors.add(Integer.valueOf(48));
        nodes[48].neighbors.add(Integer.valueOf(49));
        nodes[59].neighbors.add(Integer.valueOf(57));
        nodes[57].neighbors.add(Integer.valueOf(59));
        nodes[59].neighbors.add(Integer.valueOf(58));
        nodes[58].neighbors.add(Integer.valueOf(59));
        nodes[59].neighbors.add(Integer.valueOf(61));
        nodes[61].neighbors.add(Integer.valueOf(59));
        nodes[63].neighbors.add(Integer.valueOf(61));
        nodes[61].neighbors.add(Integer.valueOf(63));
        nodes[64].neighbors.add(Integer.valueOf(63));
        nodes[63].neighbors.add(Integer.valueOf(64));
        nodes[64].neighbors.add(Integer.valueOf(61));
        nodes[61].neighbors.add(Integer.valueOf(64));
        nodes[64].neighbors.add(Integer.valueOf(62));
        nodes[62].neighbors.add(Integer.valueOf(64));
    }

    public static boolean isCoastalZone(int zone)
    {
        // True only for the names entries 石川, 富山 and 茨城.
        return zone == 20 || zone == 21 || zone == 25;
    }

    private static void loadNames()
    {
        EewHub.setLabels(names, kana);
    }

    public static boolean isZone40(int zone)
    {
        // True only for the names entry 兵庫.
        return zone == 40;
    }

    public static CellBounds getBounds(int nodeId)
    {
        // The cell spans 24 units on each axis from the node position. Node 7 gives 276,66 to
        // 300,90.
        return new CellBounds(nodes[nodeId].x, nodes[nodeId].y, nodes[nodeId].x + 24, nodes[nodeId].y + 24);
    }

    public static int getZoneLevel(int zone)
    {
        // There is no range check, so a zone outside 0 to 63 throws
        // ArrayIndexOutOfBoundsException.
        return zoneLevels[zone];
    }

    public static int getRegionNameId(int zone)
    {
        // Accepts 0 to 7 only, which is the range of zoneLevels, not of zone ids.
        return regionNameIds[zone];
    }

    public static int getSubRegionId(int zone)
    {
        return subRegionIds[zone];
    }

    public static int getSubRegionNameId(int zone)
    {
        // Accepts 0 to 16 only, the values stored in subRegionIds.
        return subRegionNameIds[zone];
    }

    private static int intToFixedPoint(int value)
    {
        // Used on pixel gaps of a few hundred, which stay far below the range where shifting by 16
        // would overflow an int.
        return value << 16;
    }

    private static void initNodes()
    {
        // Each call gives the node's corner position and its four quadrant zones in computeZone's
        // order. A node with four equal zones resolves to one zone everywhere in its cell.
        nodes[0].setData(252, 8, 0, 0, 0, 0);
        nodes[1].setData(275, 24, 0, 0, 2, 3);
        nodes[2].setData(252, 32, 1, 1, 1, 1);
        nodes[3].setData(276, 42, 2, 3, 2, 2);
        nodes[4].setData(300, 42, 3, 3, 3, 3);
        nodes[5].setData(322, 52, 4, 4, 4, 4);
        nodes[6].setData(252, 56, 6, 5, 6, 5);
        nodes[7].setData(276, 66, 2, 7, 11, 7);
        nodes[8].setData(300, 66, 7, 8, 7, 8);
        nodes[9].setData(228, 73, 9, 9, 9, 9);
        nodes[10].setData(252, 80, 10, 10, 10, 10);
        nodes[11].setData(276, 90, 11, 7, 11, 11);
        nodes[12].setData(217, 96, 12, 13, 12, 12);
        nodes[13].setData(241, 98, 13, 13, 14, 14);
        nodes[14].setData(224, 120, 14, 14, 14, 14);
        nodes[15].setData(248, 122, 14, 14, 14, 14);
        nodes[16].setData(224, 144, 15, 15, 15, 15);
        nodes[17].setData(248, 146, 16, 16, 16, 16);
        nodes[18].setData(224, 168, 15, 15, 17, 18);
        nodes[19].setData(248, 170, 16, 16, 18, 18);
        nodes[20].setData(193, 192, 22, 22, 22, 22);
        nodes[21].setData(206, 185, 22, 22, 22, 22);
        nodes[22].setData(230, 188, 17, 18, 19, 19);
        nodes[23].setData(158, 206, 20, 20, 20, 20);
        nodes[24].setData(182, 216, 22, 22, 31, 31);
        nodes[25].setData(206, 200, 22, 19, 22, 19);
        nodes[26].setData(230, 207, 19, 19, 19, 19);
        nodes[27].setData(134, 242, 36, 36, 36, 36);
        nodes[28].setData(158, 230, 20, 21, 36, 30);
        nodes[29].setData(182, 240, 31, 31, 31, 32);
        nodes[30].setData(206, 224, 23, 24, 23, 24);
        nodes[31].setData(230, 231, 25, 25, 25, 25);
        nodes[32].setData(86, 240, 45, 45, 45, 43);
        nodes[33].setData(62, 262, 45, 45, 45, 45);
        nodes[34].setData(86, 262, 43, 43, 46, 44);
        nodes[35].setData(110, 256, 40, 38, 40, 40);
        nodes[36].setData(134, 266, 38, 37, 39, 41);
        nodes[37].setData(158, 254, 30, 30, 33, 33);
        nodes[38].setData(182, 264, 34, 34, 34, 34);
        nodes[39].setData(206, 248, 27, 27, 28, 28);
        nodes[40].setData(230, 254, 29, 29, 29, 29);
        nodes[41].setData(8, 284, 54, 54, 54, 54);
        nodes[42].setData(38, 286, 47, 47, 52, 47);
        nodes[43].setData(62, 286, 47, 46, 47, 50);
        nodes[44].setData(86, 286, 46, 48, 50, 51);
        nodes[45].setData(110, 280, 48, 40, 49, 49);
        nodes[46].setData(134, 290, 42, 35, 42, 42);
        nodes[47].setData(158, 278, 35, 33, 35, 35);
        nodes[48].setData(206, 272, 34, 61, 34, 61);
        nodes[49].setData(207, 305, 60, 60, 60, 60);
        nodes[50].setData(2, 310, 54, 54, 54, 54);
        nodes[51].setData(26, 310, 53, 52, 54, 56);
        nodes[52].setData(50, 310, 55, 55, 55, 55);
        nodes[53].setData(74, 310, 50, 51, 50, 51);
        nodes[54].setData(98, 304, 51, 51, 51, 51);
        nodes[55].setData(19, 334, 56, 56, 58, 58);
        nodes[56].setData(43, 334, 56, 57, 57, 57);
        nodes[57].setData(35, 358, 58, 58, 58, 58);
        nodes[58].setData(33, 370, 58, 58, 58, 58);
        nodes[59].setData(124, 86, 62, 62, 62, 62);
        nodes[60].setData(108, 107, 62, 62, 62, 62);
        nodes[61].setData(99, 126, 59, 59, 59, 59);
        nodes[62].setData(85, 134, 59, 59, 59, 59);
        nodes[63].setData(50, 172, 63, 63, 63, 63);
        nodes[64].setData(18, 172, 63, 63, 63, 63);
    }

    public static String getZoneNames(int zone)
    {
        // The argument is used as a node id, not a zone id. The set removes repeated names, and
        // its order follows hashing. Node 7 gives the three names 上川, 十勝 and 日高 as "[...]" text.
        HashSet general = new HashSet();
        general.add(getRegionName(zone, 0));
        general.add(getRegionName(zone, 1));
        general.add(getRegionName(zone, 2));
        general.add(getRegionName(zone, 3));
        return general.toString();
    }

    public static String getPrefecture(int zone)
    {
        // Same lookup as getRegionName without the negative check, so a bad id throws.
        return names[zone];
    }

    public static String getKanaName(int zone)
    {
        return kana[zone];
    }

    /**
     * The prefecture text of a names entry, e.g. 宮城県 or 北海道 宗谷支庁, or the island or sea area
     * itself (八丈島, 相模湾).
     */
    static String getDistrict(int zone)
    {
        return district[zone];
    }

    static
    {
        prefectureCount = names.length;
        // Entries 14 to 59 equal names, and the others give readings.
        kana = new String[] {"そうや", "るもい", "かみ かわ", "あばしり", "ねむろ", "そらち", "いしかり", "とかち", "くしろ", "しりべし", "いぶり", "ひだか", "ひやま", "おしま", "青森", "秋田", "岩手", "山形", "宮城", "福島", "石川", "富山", "新潟", "群馬", "栃木", "茨城", "埼玉", "東京", "神奈川", "千葉", "岐阜", "長野", "山梨", "愛知", "静岡", "三重", "福井", "滋賀", "京都", "大阪", "兵庫", "奈良", "和歌山", "鳥取", "岡山", "島根", "広島", "山口", "香川", "徳島", "愛媛", "高知", "福岡", "佐賀", "長崎", "大分", "熊本", "宮崎", "鹿児島", "沖縄", "はちじょうじま", "さがみ湾", "あまみ大島", "いしがきじま"};
        district = new String[] {"北海道 宗谷支庁", "北海道 留萌支庁", "北海道 上川支庁", "北海道 網走支庁", "北海道 根室支庁", "北海道 空知支庁", "北海道 石狩支庁", "北海道 十勝支庁", "北海道 釧路支庁", "北海道 後志支庁", "北海道 胆振支庁", "北海道 日高支庁", "北海道 桧山支庁", "北海道 渡島支庁", "青森県", "秋田県", "岩手県", "山形県", "宮城県", "福島県", "石川県", "富山県", "新潟県", "群馬県", "栃木県", "茨城県", "埼玉県", "東京都", "神奈川県", "千葉県", "岐阜県", "長野県", "山梨県", "愛知県", "静岡県", "三重県", "福井県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "岡山県", "島根県", "広島県", "山口県", "香川県", "徳島県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "大分県", "熊本県", "宮崎県", "鹿児島県", "沖縄県", "八丈島", "相模湾", "奄美大島", "石垣島"};
        area = new String[] {"房総半島沖", "相模湾", "伊豆大島東方", "相模湾", "伊豆大島北東", "相模湾", "伊豆大島北", "相模湾", "東京都 大島支庁", "相模湾", "東京都 三宅支庁", "相模湾", "東京都 八丈支庁", "八丈島", "長崎県 対馬支庁", "長崎"};
        zoneLevels = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 2, 2, 7, 7};
        subRegionIds = new int[] {0, 0, 0, 1, 1, 2, 2, 1, 1, 2, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 9, 9, 8, 6, 6, 6, 7, 7, 7, 7, 10, 8, 8, 10, 10, 10, 9, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 14, 15, 15, 16, 7, 7, 16, 16};
        subRegionNameIds = new int[] {R.string.douhoku_region, R.string.doutou_region, R.string.douou_region, R.string.dounan_region, R.string.kitatohoku_region, R.string.minamitohoku_region, R.string.kitakantou_region, R.string.minamikantou_region, R.string.koushinetsu_region, R.string.hokuriku_region, R.string.toukai_region, R.string.kansai_region, R.string.chugoku_region, R.string.shikoku_region, R.string.hokubukyushu_region, R.string.minamikyushu_region, R.string.nanseishotou_region};
        // 8 regions and 17 sub-regions.
        regionCount = regionNameIds.length;
        subRegionCount = subRegionNameIds.length;
    }
}
