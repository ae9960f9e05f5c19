/*
 * Tracks a score for each prefecture index from BholeCandidate arrays and builds detection tokens
 * of this same class. A long-lived instance gets update calls, which run detect. detect keeps a
 * 16-sample mean per index and flags any index whose score reaches 1.5 times that mean plus a
 * fixed margin. When ready and adjust are both set, it adds up each hit's excess over the
 * mean-based threshold and calls EewHub.notifyPair once that sum reaches three times the bar;
 * update then attaches station and region sets to the returned token. tick ages the per-index
 * timers and clears an index once its timer reaches 48. Tokens come from detect or from parse;
 * they are validated, formatted as display or speech text through EewHub labels, and tied to an
 * Earthquake by matchPosition using their sample tiles.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HoleDetector implements Token, Serializable {
    /**
     * Kept in the same units as Earthquake.originTime: matchPosition rejects a pair 20000 or more
     * apart, and describe prints it through EewClock.formatHms.
     */
    private long timestamp;
    /**
     * Both map a prefecture name to a HashSet: station names in labelMap, region names in
     * detailMap. update or parse fills them, and format lists them instead of prefectures only
     * when both are non-empty.
     */
    private HashMap labelMap, detailMap;
    /**
     * On the tracking instance this is the summed excess score per prefecture index. On a token
     * from detect, 1 marks a flagged index and 0 the rest. validate may zero entries.
     */
    private int[] levels = null;
    /**
     * Per-index timer. tick counts it up while the index is summing, and detect resets it to 0 on
     * each summing hit. A value of -18 after a notice blocks summing for 18 ticks, and 48 resets
     * the index.
     */
    private transient int[] cooldown = null;
    /**
     * averages, sums and counts hold a per-index mean that is refreshed every 16 adjusting
     * samples. All four arrays are transient, so after deserialization they are null until
     * ensureArrays recreates them.
     */
    private transient int[] averages = null;
    private transient int[] sums = null;
    private transient int[] counts = null;
    /**
     * Marks the indices that reached the notice bar in the same detect call. A null mask lets
     * every flagged index count in format, update and validate.
     */
    public transient boolean[] enabled = null;
    /**
     * Holds the RegionKey tiles of the flagged indices, collected by update and searched by
     * matchPosition. It stays null when station detail is not shown.
     */
    public transient HashSet samples = null;

    /**
     * These are 16.16 fixed-point log10 values, and only their differences are used: SHIFT_MID -
     * SHIFT_LOW is about 5189 and SHIFT_HIGH - SHIFT_LOW is about 24918.
     */
    public static final int SHIFT_LOW =
            toFixed(Math.log10(0.05));
    public static final int SHIFT_MID =
            toFixed(Math.log10(0.06));
    public static final int SHIFT_HIGH =
            toFixed(Math.log10(0.12));

    /**
     * Matches one entry opened by '{' or ',' and captures it through its closing ']', for example
     * A:[x,y].
     */
    static Pattern ENTRY_PATTERN =
            Pattern.compile("\\s*[{,]\\s*([^\\]]+])");
    /**
     * Splits an entry at its first colon into a key with no spaces and the rest of the entry.
     */
    static Pattern KEY_VALUE_PATTERN =
            Pattern.compile("([^:\\s]+)\\s*:\\s*(.+)");
    /**
     * Captures each item that follows '[' or ',', up to the next ',' or ']'. Spaces before the
     * next comma stay in the item.
     */
    static Pattern ITEM_PATTERN =
            Pattern.compile("\\s*[\\[,]\\s*([^,\\]]+)");

    /**
     * Used for the tracker and for parse targets: one zeroed level per prefecture.
     */
    public HoleDetector() {
        levels = new int[MapData.prefectureCount];
    }

    /**
     * Keeps the given array itself as levels, so detect's flag array becomes the token's state.
     */
    public HoleDetector(int[] levels) {
        this.levels = levels;
    }

    /**
     * Scales by 65536 and truncates toward zero, so negative logs round up: log10(0.05) * 65536 =
     * -85264.3 gives -85264.
     */
    private static int toFixed(double value) {
        return (int) (65536.0 * value);
    }

    public static HoleDetector parse(String time, String data,
                                     String labels, String details) {
        HoleDetector token = new HoleDetector();
        // Throws NumberFormatException when time is not a decimal long.
        token.timestamp = Long.parseLong(time);
        // Character i sets levels[i], so data must be no longer than MapData.prefectureCount.
        // Digits give 0 to 9, 'A' to 'F' give -6 to -1, and any other character leaves 0.
        for (int i = 0; i < data.length(); i++) {
            int ch = data.charAt(i);
            if ('0' <= ch && ch <= '9') {
                token.levels[i] = (byte) (ch - '0');
            } else if ('A' <= ch && ch <= 'F') {
                token.levels[i] = (byte) (ch - 'A' + 10 - 16);
            }
        }
        // Both strings are URL-decoded as UTF-8 before parsing. A null string leaves its map null,
        // and an exception clears both maps, so format falls back to the prefecture list.
        try {
            if (labels != null) {
                token.labelMap = token.parseLabels(
                        URLDecoder.decode(labels, "UTF-8"));
            }
            if (details != null) {
                token.detailMap = token.parseLabels(
                        URLDecoder.decode(details, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            token.labelMap = null;
            token.detailMap = null;
        }
        return token;
    }

    /**
     * Writes each key followed by its items. In spaced mode the first entry gets a leading space,
     * later entries get the COMMA label, and items are separated by spaces. Otherwise every entry,
     * the first included, and every item get the COMMA label in front. For example, spaced
     * {A=[x,y]} gives ' A x y'. Entry order follows HashMap iteration.
     */
    private StringBuilder formatMap(HashMap map, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        boolean first = spaced;
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            if (first) {
                sb.append(" ");
            } else {
                sb.append(EewHub.formatLabels(new ReportType[]{ReportType.COMMA}));
            }
            sb.append((String) entry.getKey());
            for (Iterator j = ((HashSet) entry.getValue()).iterator(); j.hasNext(); ) {
                if (spaced) {
                    sb.append(" ");
                } else {
                    sb.append(EewHub.formatLabels(new ReportType[]{ReportType.COMMA}));
                }
                sb.append((String) j.next());
            }
            first = false;
        }
        return sb;
    }

    /**
     * Builds display text when spaced is true and speech text otherwise. all adds the leading
     * MSG_BHOLE_ACC_CHANGE label only in the spaced form.
     */
    private StringBuilder format(boolean spaced, boolean all) {
        StringBuilder sb = new StringBuilder();
        if (spaced) {
            sb.append(" ");
            if (all) {
                sb.append(EewHub.formatLabels(new ReportType[]{ReportType.MSG_BHOLE_ACC_CHANGE}));
            }
        }
        // && binds tighter than ||, so display text checks isStationDetailShown and speech text
        // checks isStationDetailSpoken.
        if (spaced && EewHub.isStationDetailShown() ||
                !spaced && EewHub.isStationDetailSpoken()) {
            if (labelMap != null && detailMap != null &&
                    labelMap.size() > 0 && detailMap.size() > 0) {
                // When both maps are non-empty, the station listing replaces the prefecture list
                // and the method returns early. Speech uses detailMap when readings are spoken.
                if (spaced) {
                    sb.append(formatMap(labelMap, true));
                } else if (EewHub.isReadingSpoken()) {
                    sb.append(formatMap(detailMap, false));
                } else {
                    sb.append(formatMap(labelMap, false));
                }
                if (!spaced) {
                    sb.append(EewHub.formatLabels(new ReportType[]{ReportType.SPEECH_BHOLE_ACC_CHANGE}));
                }
                return sb;
            }
        }
        // Fallback list: each index with a positive level that the mask allows, or every such
        // index when enabled is null. Speech ends each name with the COMMA label and adds one more
        // before the closing speech label.
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] > 0 && (enabled == null || enabled[i])) {
                if (spaced) {
                    sb.append(" ");
                    sb.append(MapData.getPrefecture(i));
                } else {
                    if (EewHub.isReadingSpoken()) {
                        sb.append(MapData.getKanaName(i));
                    } else {
                        sb.append(MapData.getPrefecture(i));
                    }
                    sb.append(EewHub.formatLabels(new ReportType[]{ReportType.COMMA}));
                }
            }
        }
        if (!spaced) {
            sb.append(EewHub.formatLabels(new ReportType[]{ReportType.COMMA}));
            sb.append(EewHub.formatLabels(new ReportType[]{ReportType.SPEECH_BHOLE_ACC_CHANGE}));
        }
        return sb;
    }

    /**
     * For example, '{A:[x,y],B:[z]}' yields {A=[x,y], B=[z]}. An entry with no colon is skipped, a
     * repeated key keeps only its last item set, and text with no entries yields an empty map.
     */
    private HashMap parseLabels(String text) {
        HashMap map = new HashMap();
        for (Matcher matcher = ENTRY_PATTERN.matcher(text); matcher.find(); ) {
            String row = matcher.group(1);
            Matcher pair = KEY_VALUE_PATTERN.matcher(row);
            if (pair.find()) {
                String key = pair.group(1);
                String value = pair.group(2);
                HashSet set = new HashSet();
                for (Matcher items = ITEM_PATTERN.matcher(value);
                     items.find(); ) {
                    set.add(items.group(1));
                }
                map.put(key, set);
            }
        }
        return map;
    }

    /**
     * 地点ごとの値を平均と比べ、しきい値を超えた地点の検知結果を作る。
     *
     * @param candidates 地点ごとの候補
     * @return 検知結果。しきい値を超えた地点がなければnull
     */
    private HoleDetector detect(
            BholeCandidate[] candidates,
            boolean ready, boolean adjust) {
        HoleDetector token = null;
        // The working arrays are transient and may be null after deserialization.
        ensureArrays();
        boolean[] enabledList = null;
        int[] detected = null;
        for (int index = 0; index < MapData.prefectureCount; index++) {
            if (candidates[index] == null) {
                continue;
            }
            int value = candidates[index].score;
            // Scores below SHIFT_MID - SHIFT_LOW, about 5189, are skipped entirely and do not feed
            // the mean.
            if (value < SHIFT_MID - SHIFT_LOW) {
                continue;
            }
            // counts grows only here, so the 16-sample refresh below happens only through
            // adjusting calls.
            if (adjust) {
                sums[index] += value;
                counts[index]++;
            }
            if (counts[index] >= 16) {
                counts[index] = 0;
                // Shifting by 4 divides by 16: sums of 160000 gives a mean of 10000. The new mean
                // replaces the old one and the window starts again.
                int mean = sums[index] >> 4;
                sums[index] = 0;
                averages[index] = mean;
            }
            // The bar is 1.5 times the mean plus about 24918. With a mean of 10000 a score must
            // reach 15000 + 24918 = 39918. Before the first mean exists, the bar is the margin
            // alone.
            int threshold = averages[index] + (averages[index] >> 1);
            int ceiling = SHIFT_HIGH - SHIFT_LOW;
            if (value >= threshold + ceiling) {
                if (detected == null) {
                    detected = new int[MapData.prefectureCount];
                }
                // Flagging happens on any call. The excess is added only when ready and adjust are
                // both true and the index is not in its post-notice hold, that is, its cooldown is
                // not negative.
                detected[index] = 1;
                if (cooldown[index] >= 0) {
                    if (ready && adjust) {
                        // Each hit adds at least ceiling. With a steady threshold of 15000 the
                        // limit is 3 * 39918 = 119754, so scores of 40000, each adding 25000,
                        // trigger the notice on the fifth hit.
                        levels[index] += value - threshold;
                        cooldown[index] = 0;
                        if (levels[index] >= ((threshold + ceiling) * 3)) {
                            // After the notice the index restarts from zero, and the -18 cooldown
                            // blocks summing for the next 18 ticks.
                            levels[index] = 0;
                            cooldown[index] = -18;
                            if (enabledList == null) {
                                enabledList = new boolean[MapData.prefectureCount];
                            }
                            enabledList[index] = true;
                            EewHub.notifyPair(
                                    "kyomoniex", "#BholeAccInfo:add " +
                                    MapData.getPrefecture(index) +
                                    ", 地中加速度の検知情報を端末に通知します");
                        }
                    }
                }
            }
        }
        // The token's levels are the 0/1 flags, not the summed scores. enabledList stays null when
        // no index sent a notice in this call, so every flagged index counts on the token.
        if (detected != null) {
            token = new HoleDetector(detected);
            token.enabled = enabledList;
        }
        return token;
    }

    /**
     * Recreates each transient working array only when it is null, before detect or tick touch
     * them.
     */
    private void ensureArrays() {
        if (cooldown == null) {
            cooldown = new int[MapData.prefectureCount];
        }
        if (averages == null) {
            averages = new int[MapData.prefectureCount];
        }
        if (sums == null) {
            sums = new int[MapData.prefectureCount];
        }
        if (counts == null) {
            counts = new int[MapData.prefectureCount];
        }
    }

    /**
     * 検知結果を作り、有効な地点の観測点情報を付け加える。
     *
     * @param candidates 地点ごとの候補
     * @return 検知結果。検知がなければnull
     */
    public HoleDetector update(
            BholeCandidate[] candidates,
            boolean ready, boolean adjust) {
        HoleDetector token = detect(
                candidates, ready, adjust);
        // Station sets are built only when station detail is shown. Otherwise the token keeps null
        // maps and samples, and matchPosition can match it only through an earthquake that already
        // has a cluster.
        if (token != null) {
            if (EewHub.isStationDetailShown()) {
                token.labelMap = new HashMap();
                token.detailMap = new HashMap();
                token.samples = new HashSet();
                for (int z = 0; z < token.levels.length; z++) {
                    if (token.levels[z] <= 0 ||
                            token.enabled != null &&
                                    !token.enabled[z]) {
                        continue;
                    }
                    // candidates[z] is not null here, because detect flags only indices that had a
                    // candidate.
                    HashSet entries = candidates[z].cells;
                    if (entries == null) {
                        continue;
                    }
                    for (Iterator k = entries.iterator(); k.hasNext(); ) {
                        RegionKey tuple = (RegionKey) k.next();
                        token.samples.add(tuple);
                        String prefecture = tuple.getPrefName();
                        String station = tuple.getStationName();
                        String region = tuple.getRegion();
                        // Sets are keyed by the tile's prefecture name, not by index z, so tiles
                        // from several indices can share one set.
                        HashSet stations =
                                (HashSet) token.labelMap.get(prefecture);
                        if (stations == null) {
                            stations = new HashSet();
                        }
                        stations.add(station);
                        token.labelMap.put(prefecture, stations);
                        HashSet regions =
                                (HashSet) token.detailMap.get(prefecture);
                        if (regions == null) {
                            regions = new HashSet();
                        }
                        regions.add(region);
                        token.detailMap.put(prefecture, regions);
                    }
                }
            }
        } else {
            token = null;
        }
        return token;
    }

    /**
     * すべてのスロットの時間を進める。期限が切れたスロットはリセットされる。
     */
    public void tick() {
        ensureArrays();
        for (int index = 0; index < MapData.prefectureCount; index++) {
            int value = levels[index];
            int timer = cooldown[index];
            // Reaching 0x30 (48) means 48 ticks have passed since the last summing hit. The level,
            // timer and mean all restart on this tick.
            if (timer >= 0x30) {
                levels[index] = 0;
                cooldown[index] = 0;
                averages[index] = 0;
                sums[index] = 0;
                counts[index] = 0;
            } else if (value > 0 || timer != 0) {
                cooldown[index]++;
            }
        }
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    public boolean isActive(int index) {
        return levels[index] > 0;
    }

    /**
     * Links this token to the earthquake by setting earthquake.cluster when time and place agree,
     * and may move the epicenter.
     */
    public boolean matchPosition(Earthquake earthquake) {
        if (earthquake == null) {
            return false;
        }
        // An earthquake that already has a cluster counts as a match, whichever token that cluster
        // is.
        if (earthquake.hasCluster()) {
            return true;
        }
        if (Math.abs(timestamp - earthquake.originTime) >= 20000) {
            return false;
        }
        if (samples == null) {
            return false;
        }
        // First pass: a direct hit when the epicenter lies within 6 of any sample, comparing epiX
        // to the row index and epiY to the column index. A direct hit leaves the epicenter
        // unchanged.
        for (Iterator i = samples.iterator(); i.hasNext(); ) {
            RegionKey tuple = (RegionKey) i.next();
            int left = tuple.getRowIndex() - 6;
            int right = tuple.getRowIndex() + 6;
            int top = tuple.getColIndex() - 6;
            int bottom = tuple.getColIndex() + 6;
            int row = earthquake.epiX;
            int col = earthquake.epiY;
            if (left <= row && row <= right &&
                    top <= col && col <= bottom) {
                earthquake.cluster = this;
                return true;
            }
        }
        int bestScore = Integer.MAX_VALUE;
        RegionKey bestTile = null;
        int bestCount = 0;
        // 周囲のサンプルとの平均二乗距離が最小の地点を探す
        search:
        for (TrackedReport epicenter : earthquake.cells) {
            for (Iterator i = epicenter.seen.iterator(); i.hasNext(); ) {
                RegionKey tuple = (RegionKey) i.next();
                // Distances use the tiles' FixedPoint coordinates, and only samples within 12 on
                // both axes count.
                FixedPoint coords = FixedPoint.of(tuple.getRowIndex(), tuple.getColIndex());
                int originX = coords.getX();
                int originY = coords.getY();
                int left = originX - 12;
                int right = originX + 12;
                int top = originY - 12;
                int bottom = originY + 12;
                int total = 0;
                int count = 0;
                for (Iterator j = samples.iterator(); j.hasNext(); ) {
                    RegionKey tuple2 = (RegionKey) j.next();
                    coords = FixedPoint.of(tuple2.getRowIndex(), tuple2.getColIndex());
                    int x = coords.getX();
                    int y = coords.getY();
                    if (left <= x && x <= right &&
                            top <= y && y <= bottom) {
                        int dx = x - originX;
                        int dy = y - originY;
                        total += dx * dx + dy * dy;
                        count++;
                    }
                }
                if (count <= 0) {
                    continue;
                }
                // The score is the integer mean of squared distances. For example, samples at
                // (3,0) and (0,5) from the tile give (9 + 25) / 2 = 17. Ties go to the tile with
                // more nearby samples, and a score of 0 ends the search.
                int score = total / count;
                if (score < bestScore ||
                        score == bestScore && count > bestCount) {
                    bestScore = score;
                    bestTile = tuple;
                    bestCount = count;
                    if (score == 0) {
                        break search;
                    }
                }
            }
        }
        // Accepts only a mean squared distance of 36 or less. On success the epicenter moves to
        // the best tile's row and column indices.
        if (bestTile == null || bestScore > 36) {
            return false;
        }
        earthquake.cluster = this;
        earthquake.epiX = bestTile.getRowIndex();
        earthquake.epiY = bestTile.getColIndex();
        return true;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * For this token type, isSameKind and isCompatible always return false and matchesLevel always
     * returns true.
     */
    @Override
    public boolean isSameKind(Token token) {
        return false;
    }

    @Override
    public boolean matchesLevel(int intensity) {
        return true;
    }

    @Override
    public boolean isCompatible(Token token) {
        return false;
    }

    /**
     * This call changes the token: after it, the prefecture list from format also shrinks, because
     * format lists only positive levels.
     */
    public boolean isValid() {
        return validate();
    }

    protected boolean validate() {
        // This zeroes every level that is not positive, enabled and allowed, so isActive and
        // firstActiveIndex then see only qualifying slots. With borehole notification off it
        // returns false and leaves levels unchanged.
        if (EewHub.isBoreholeNotifyOn()) {
            boolean isValid = false;
            for (int i = 0; i < levels.length; i++) {
                if (levels[i] > 0 && (enabled == null || enabled[i]) &&
                        EewHub.isPrefectureNotified(i)) {
                    isValid = true;
                } else {
                    levels[i] = 0;
                }
            }
            return isValid;
        } else {
            return false;
        }
    }

    /**
     * getRatio and getHistory use index 0 of IntensityScale's tables.
     */
    public float getRatio() {
        return IntensityScale.intensityScales[0];
    }

    public long[] getHistory() {
        return IntensityScale.delaysFor(0);
    }

    public int firstActiveIndex() {
        // Stays -1 when no level is positive.
        int index = -1;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] > 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    public String getLabel() {
        return EewHub.formatLabels(new ReportType[]{ReportType.MSG_BHOLE_ACC_CHANGE});
    }

    /**
     * Display form with a leading space and no label. In toDetailString the speech form ignores
     * all.
     */
    public String toShortString() {
        return format(true, false).toString();
    }

    public String toDetailString() {
        return format(false, true).toString();
    }

    /**
     * The time from EewClock.formatHms, followed by the display form with its leading label.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(EewClock.formatHms(timestamp));
        sb.append(format(true, true));
        return sb.toString();
    }

    @Override
    public long getTime() {
        return timestamp;
    }

    @Override
    public boolean isExpired() {
        return true;
    }

    @Override
    public String toString() {
        return describe();
    }
}
