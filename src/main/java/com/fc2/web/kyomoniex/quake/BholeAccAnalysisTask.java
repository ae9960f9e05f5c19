/*
 * Fetches a map image and turns it into per-prefecture candidates by sampling every zone block.
 * run builds the URL and starts the load, and the loader then calls onLoaded, which always
 * computes candidates and the overall top level. When PlaybackMode.isBoreholeMode() is true, the
 * image and level are only passed on to EewHub. Otherwise the candidates go to a HoleDetector,
 * whose non-null results are logged and handed to the listener.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.Calendar;

public class BholeAccAnalysisTask extends UrlLoader implements Runnable {
    /**
     * Starts at construction time and marks the last HoleDetector.tick; ticks happen at most once
     * per 600000 ms (10 minutes) of EewClock time.
     */
    long lastCheck;
    boolean started;
    /**
     * Construction time plus 1800000 ms (30 minutes). Until EewClock time passes it, started is
     * passed to update as false; once true, started never resets.
     */
    long deadline;
    boolean enabled;
    HoleDetector analyzer;
    String url;
    Calendar calendar;
    QuakeTracker listener;
    /**
     * While nowMillis is at or before this value, run skips the 09:00 check; it starts at 0.
     */
    long skipUntil;
    /**
     * Highest zone top level from the last findCandidates call, or -2.0 if there was none; sent
     * via notifyThreshold in playback mode.
     */
    int maxValue;
    long nowMillis;

    public BholeAccAnalysisTask() {
        lastCheck = System.currentTimeMillis();
        started = false;
        deadline = lastCheck + 1800000L;
        enabled = true;
        analyzer = new HoleDetector();
        calendar = Calendar.getInstance();
        listener = null;
        maxValue = shiftToFixed(-2);
    }

    private static int shiftToFixed(int value) {
        return value << 16;
    }

    public void setListener(QuakeTracker listener) {
        this.listener = listener;
    }

    @Override
    protected void onStatusError(int errorCode) {
    }

    @Override
    protected void onLoaded(ValueMapper pixels) {
        // Any exception here is printed and not rethrown.
        try {
            BholeCandidate[] candidates;
            candidates = findCandidates(pixels);
            if (PlaybackMode.isBoreholeMode()) {
                setFirstAttempt(true);
                EewHub.notifyResponse(pixels);
                EewHub.notifyTime(host.getOffsetTime(nowMillis));
                EewHub.notifyThreshold(maxValue);
                EewHub.notifyCountEvent(null);
                EewHub.notifyFetchEnd();
                notifyFinished();
            } else {
                if (!started) {
                    started = EewClock.currentTime.get() > deadline;
                }
                HoleDetector analysis = analyzer.update(candidates, started, enabled);
                if (analysis != null) {
                    analysis.setTimestamp(host.getOffsetTime(nowMillis));
                    // A nonzero EewClock.syncState clears the result's enabled field before it is
                    // logged and queued.
                    if (EewClock.syncState.get() != 0) {
                        analysis.enabled = null;
                    }
                    EewHub.notifyPair("kyomoniex", "#BholeAccAnalysis, 地中加速度情報「" + analysis.toString() + "」を JmaMapRequestQueue へ追加");
                    if (listener != null) {
                        listener.addReport(analysis);
                    }
                }
                long now = EewClock.currentTime.get();
                if (now > lastCheck + 600000L) {
                    lastCheck = now;
                    analyzer.tick();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Scans zones 0 to 64 with the same 8x8 sampling as the area analyzers. A sample at or above
     * HoleDetector.SHIFT_MID adds its location to its prefecture's candidate, and the HashSet
     * skips repeats, so each distinct location adds lv - SHIFT_LOW once. Prefectures with no such
     * sample stay null.
     */
    public BholeCandidate[] findCandidates(ValueMapper pixels) {
        BholeCandidate[] candidates = new BholeCandidate[MapData.prefectureCount];
        maxValue = shiftToFixed(-2);
        for (int zone = 0; zone < 65; zone++) {
            int left = MapData.nodes[zone].x;
            int top = MapData.nodes[zone].y;
            int max = shiftToFixed(-2);
            int first = shiftToFixed(-2);
            int second = shiftToFixed(-2);
            for (int y = top + 1; y < top + 24; y += 3) {
                for (int x = left + 1; x < left + 24; x += 3) {
                    int color = pixels.map(x, y);
                    int r = ColorBridge.red(color);
                    int g = ColorBridge.green(color);
                    int b = ColorBridge.blue(color);
                    if (ColorBridge.alpha(color) == 255 && (r != g || g != b)) {
                        int lv = IntensityScale.adjustedIntensity(r, g, b);
                        if (lv > first) {
                            second = first;
                            first = lv;
                        } else if (lv > second) {
                            second = lv;
                        }
                        int idx = MapData.resolveZone(zone, x, y, true);
                        if (idx >= 0) {
                            if (lv >= HoleDetector.SHIFT_MID) {
                                RegionKey loc = MapData.findLocation(x, y, true);
                                if (candidates[idx] == null) {
                                    candidates[idx] = new BholeCandidate(this);
                                }
                                if (candidates[idx].cells.add(loc)) {
                                    candidates[idx].score += lv - HoleDetector.SHIFT_LOW;
                                }
                            }
                        } else {
                            EewHub.notifyPair("kyomoniex", "BholeAccAnalysis: area=" + MapData.getZoneNames(zone) + "x,y not found: x=" + x + ", y=" + y);
                        }
                    }
                }
            }
            if (first > maxValue) {
                maxValue = first;
            }
        }
        return candidates;
    }

    @Override
    public void run() {
        // In playback mode every run counts a retry and loads, with no time-of-day check.
        if (PlaybackMode.isBoreholeMode()) {
            nowMillis = EewClock.estimateNow();
            countRetry();
            url = host.buildAcmapBUrl(nowMillis);
            load(url, true);
        } else {
            nowMillis = EewClock.estimateNow();
            if (nowMillis > skipUntil) {
                calendar.setTimeInMillis(nowMillis);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int sec = calendar.get(Calendar.SECOND);
                // no request during 09:00; from 09:00:30 on, the next check is almost a day later
                if (hour == 9 && minute == 0) {
                    // Example: a run at 09:00:45 sets skipUntil 86100000 ms (23 h 55 min) later,
                    // about 08:55:45 the next day, in the default time zone. Runs from 09:00:00 to
                    // 09:00:29 return without setting it.
                    if (sec >= 30) {
                        skipUntil = nowMillis + 86100000L;
                    }
                    return;
                }
            }
            url = host.buildAcmapBUrl(nowMillis);
            load(url, false);
        }
    }
}
