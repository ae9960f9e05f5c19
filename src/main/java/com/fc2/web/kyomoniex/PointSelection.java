/*
 * Keeps the user's ordered list of chosen stations, saves it to shared preferences and loads it
 * back. It keeps each SeismicStation's selected flag in step as ids are added, loaded and removed.
 * Every method is synchronized on the instance, so list changes and reads never interleave.
 * Station details always come from ObservationPointData.getInstance(), and each method treats an
 * id with no resolvable station in its own way. save and load must run with the same maxCount,
 * because slots beyond it are neither written nor read.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Ordered station ids, used as indexes into ObservationPointData.points, holding at most maxCount
 * entries. They are persisted as numbered preference slots. The list constructor keeps the given
 * list itself and makes every mutator, save and load a no-op.
 */
class PointSelection {
    /**
     * The number of preference slots that save writes and load reads, and also the cap that
     * addPoint enforces.
     */
    private int maxCount = 10;

    /**
     * Opened lazily from the context of the first save or load, then reused.
     */
    SharedPreferences prefs;
    private ArrayList<Integer> pointIds;
    /**
     * Set only by the constructors; when true, every mutating call returns without effect, while
     * reads still work.
     */
    private boolean readOnly = false;


    PointSelection() {
        pointIds = new ArrayList<Integer>();
        readOnly = false;
    }

    /**
     * The caller's list is held by reference, so changes the caller makes later show through size,
     * getPointId and toString.
     */
    PointSelection(ArrayList<Integer> ids) {
        pointIds = ids;
        readOnly = true;
    }

    synchronized int getMaxSize() {
        return maxCount;
    }

    /**
     * Lowering the count leaves extra entries in the list; save then writes only the first count
     * of them, and load reads back only that many.
     */
    synchronized void setMaxCount(int count) {
        if (!readOnly) {
            maxCount = count;
        }
    }

    /**
     * A destIndex past the end moves the entry to the end. A negative destIndex, or one equal to
     * srcIndex, changes nothing.
     */
    synchronized void move(int destIndex, int srcIndex) {
        // An out-of-range source returns before any get, so nothing below can throw for srcIndex.
        if (readOnly || srcIndex < 0 || srcIndex >= pointIds.size()) {
            return;
        }
        if (destIndex < 0 || destIndex >= pointIds.size()) {
            if (destIndex >= pointIds.size()) {
                // Moving to the last element
                int pointId = pointIds.get(srcIndex);
                // Appending first is safe because the copy lands after srcIndex and does not shift
                // it: [A,B,C] with src 0 and dest 5 gives [A,B,C,A], then [B,C,A].
                pointIds.add(pointId);
                pointIds.remove(srcIndex);
            }
        } else {
            int pointId = pointIds.get(srcIndex);
            if (destIndex < srcIndex) {
                // Removing first is right here, because removal above destIndex does not shift it:
                // [A,B,C,D] with src 3 and dest 1 gives [A,B,C], then [A,D,B,C].
                pointIds.remove(srcIndex);
                pointIds.add(destIndex, pointId);
            } else if (srcIndex < destIndex) {
                // Inserting before removing puts the item just ahead of the old occupant of
                // destIndex. For example, [A,B,C,D] with src 0 and dest 2 becomes [A,B,A,C,D],
                // then [B,A,C,D].
                pointIds.add(destIndex, pointId);
                pointIds.remove(srcIndex);
            }
        }
    }

    /**
     * Always writes maxCount slots. Slots past the list end get -2, so entries left from a longer
     * list are overwritten.
     */
    synchronized void save(Context ctx) {
        if (readOnly) {
            return;
        }
        if (prefs == null) {
            // Mode 0 is Context.MODE_PRIVATE; load opens the same file under the same name.
            prefs = ctx.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < maxCount; i++) {
            String key = "ObservationPointList_" + i;
            if (i < pointIds.size()) {
                editor.putInt(key, pointIds.get(i));
            } else {
                editor.putInt(key, -2);
            }
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Negative slot values are skipped. With boreholeOnly, ids whose station is missing or not a
     * borehole are dropped; otherwise ids are kept even when no station resolves. Kept stations
     * are marked selected.
     */
    synchronized void load(Context ctx, boolean boreholeOnly) {
        if (readOnly) {
            return;
        }
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
        }
        // The list is cleared first, so a load replaces the entries rather than merging with them.
        pointIds.clear();
        for (int i = 0; i < maxCount; i++) {
            String key = "ObservationPointList_" + i;
            // A missing key defaults to -2, so a slot that was never saved is skipped just like a
            // padding slot.
            int pointId = prefs.getInt(key, -2);
            if (pointId >= 0) {
                ObservationPointData data = ObservationPointData.getInstance();
                SeismicStation station = data.getPoint(pointId);
                if (!boreholeOnly || (station != null && station.isBorehole())) {
                    pointIds.add(pointId);
                    if (station != null) {
                        station.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Every id must resolve to a station. maxLen holds only the first name's length, so for
     * lengths 10, 4, 4 the mean is 6 but 10 is returned.
     */
    synchronized float getAverageNameLength() {
        // Returning early avoids (float)0/0, which would give NaN.
        if (pointIds.size() <= 0) {
            return 0;
        }
        int totalLen = 0;
        int count = 0;
        float maxLen = 0;
        for (int pointId : pointIds) {
            ObservationPointData data = ObservationPointData.getInstance();
            SeismicStation station = data.getPoint(pointId);
            String fullName = station.getFullName();
            int len = fullName.length();
            totalLen = totalLen + len;
            count++;
            if (maxLen == 0) {
                maxLen = len;
            }
        }
        // Float division keeps the fraction: lengths 5 and 6 give 5.5, which beats maxLen 5 and is
        // returned.
        float avg = (float)totalLen / count;
        if (maxLen > avg) {
            avg = maxLen;
        }
        return avg;
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..size()-1, read-only instances included.
     */
    synchronized int getPointId(int index) {
        return pointIds.get(index);
    }

    synchronized int size() {
        return pointIds.size();
    }

    /**
     * Ignored when the list is full or read-only, or when the station is missing or unavailable.
     * Only a repeat of the last id is rejected, so duplicates elsewhere are allowed.
     */
    synchronized void addPoint(int pointId) {
        if (!readOnly && pointIds.size() < maxCount) {
            ObservationPointData data = ObservationPointData.getInstance();
            SeismicStation station = data.getPoint(pointId);
            if (station == null || !station.isAvailable()) {
                return;
            }
            int size = pointIds.size();
            if (size > 0) {
                int last = pointIds.get(size - 1);
                if (last != pointId) {
                    pointIds.add(pointId);
                }
            } else {
                pointIds.add(pointId);
            }
            // The flag is set even when the id repeated the last entry and was not added.
            station.setSelected(true);
        }
    }

    synchronized void removeAt(int index) {
        if (!readOnly && index >= 0 && index < pointIds.size()) {
            int pointId = pointIds.get(index);
            // An int argument selects remove(int index), so this removes by position and not by
            // value.
            pointIds.remove(index);
            ObservationPointData data = ObservationPointData.getInstance();
            SeismicStation station = data.getPoint(pointId);
            if (station != null) {
                station.setSelected(false);
            }
        }
    }

    /**
     * Removes every occurrence of pointId, not just the first.
     */
    synchronized void removePoint(int pointId) {
        if (!readOnly) {
            // indexOf boxes pointId and compares by equals, while remove(idx) removes by position,
            // so the loop ends once no match is left.
            int idx = pointIds.indexOf(pointId);
            while (idx != -1) {
                pointIds.remove(idx);
                idx = pointIds.indexOf(pointId);
            }
            // The station is unselected even when the id was never in the list.
            ObservationPointData data = ObservationPointData.getInstance();
            SeismicStation station = data.getPoint(pointId);
            if (station != null) {
                station.setSelected(false);
            }
        }
    }

    /**
     * Consecutive stations that share the first word of their primary name are grouped. For
     * example, names "North 1", "North 2", "South 1" with secondary names s1, s2, s3 give "North
     * s1 s2, South s3". Unavailable stations are omitted.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        ObservationPointData data = ObservationPointData.getInstance();

        // Starting from an empty prefix lets the first station open a group without a leading
        // comma.
        String prevPrefix = "";
        for (int idx = 0; idx < pointIds.size(); idx++) {
            int pointId = pointIds.get(idx);
            SeismicStation station = data.getPoint(pointId);
            if (station != null && station.isAvailable()) {
                String primaryName = station.getPrimaryName();
                // A name without a space yields the whole name as its prefix.
                String[] parts = primaryName.split(" ");
                String prefix = parts[0];
                if (!prevPrefix.equals(prefix)) {
                    if (!prevPrefix.equals("")) {
                        sb.append(", ");
                    }
                    prevPrefix = prefix;
                    sb.append(prefix);
                }
                // Each station adds its secondary name, whether or not it opened a new group.
                sb.append(" ");
                sb.append(station.getSecondaryName());
            }
        }
        return sb.toString();
    }
}
