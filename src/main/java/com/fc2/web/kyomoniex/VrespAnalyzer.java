/*
 * Runs one sampling round per call of run. Seven image loads are started: six band lists plus
 * acMap. Each loaded image is sampled at the selected points' grid pixels. The round's lists
 * become one WaveStateList for the GraphView once all seven have arrived with one value per point.
 * The listeners call back into processBitmap, buildResults and tryFinish, which share loadedCount
 * and failedCount under the analyzer's lock. With altChannel set, a CyclicBarrier holds the seven
 * loads until the acmap listener has had the chance to change the selection through analyzePixels.
 * setPoints and setView must be called before run.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.fc2.web.kyomoniex.quake.IntensityScale;
import com.fc2.web.kyomoniex.quake.MapData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class VrespAnalyzer implements Runnable {
    /**
     * The single shared analyzer, created lazily by getInstance.
     */
    private static VrespAnalyzer instance = null;
    
    private PointSelection points;
    /**
     * Time of the current round. It is passed to each load, compared with lastAnalysisTime for the
     * five-minute reset, and used as the capture session id.
     */
    private long timestamp;
    GraphView view;
    private Context context;
    
    /**
     * Barrier with seven parties for alt-channel rounds, created once and reset at the start of
     * each such round; the listeners wait on it.
     */
    CyclicBarrier barrier;
    /**
     * One list per load, replaced each round in run; buildResults reads entry i of each list for
     * point i.
     */
    private ArrayList acMap;
    private ArrayList band0125;
    private ArrayList band0250;
    private ArrayList band0500;
    private ArrayList band1000;
    private ArrayList band2000;
    private ArrayList band4000;
    
    /**
     * Hit count per station found by analyzePixels; a count of 0 marks a station that may be
     * evicted.
     */
    private HashMap<SeismicStation, Integer> pointHits;
    private long lastAnalysisTime;

    private ExecutorService executor = null;
    private Bitmap lastBitmap = null;
    /**
     * When set, rounds use the _b names, the barrier and WaveListener for acmap; otherwise they
     * use the _s names and PlainListener for every load.
     */
    private boolean altChannel = false;

    private final LoadCallback listenerPlain = new PlainListener(this);
    private final LoadCallback listenerSync = new WaveListener(this);
    private final LoadCallback listenerBarrier = new BarrierListener(this);

    /**
     * Six band loads plus the acmap load; this is also the pool size and the number of barrier
     * parties.
     */
    private final int threadCount = 7;
    /**
     * Per-round tallies, cleared by resetCounters and updated under the analyzer's lock.
     */
    private int loadedCount = 0;
    private int failedCount = 0;

    static VrespAnalyzer getInstance() {
        if (instance == null) {
            instance = new VrespAnalyzer();
        }
        return instance;
    }

    private VrespAnalyzer() {
    }

    /**
     * Scans the map image for coloured pixels at or above the configured intensity and adds the
     * nearest stations to the selection. When the selection is full, it evicts stations without
     * hits. points and pointHits must already be set through setPoints.
     */
    void analyzePixels(final Bitmap bitmap) {
        final int threshold = AppConfig.boreholeWaveformAddCondition.getInt();
        final ObservationPointData pointData = ObservationPointData.getInstance();
        final long elapsed = this.timestamp - this.lastAnalysisTime;
        // Stale hit counts are cleared when the previous analysis is too old
        if (elapsed > 300000L) {
            for (final Map.Entry<SeismicStation, Integer> pair : this.pointHits.entrySet()) {
                this.pointHits.put(pair.getKey(), 0);
            }
        }
        this.lastAnalysisTime = this.timestamp;
        // Each of the first 65 MapData nodes is the top-left corner of a 24 by 24 pixel block.
        for (int n = 65, i = 0; i < n; ++i) {
            final int x0 = MapData.nodes[i].x;
            final int y0 = MapData.nodes[i].y;
            int y2 = y0;
            while (y2 < y0 + 24) {
                boolean foundB = false;
                int x2 = x0;
                while (x2 < x0 + 24) {
                    final int color = bitmap.getPixel(x2, y2);
                    final int rr = Color.red(color);
                    final int gg = Color.green(color);
                    final int bb = Color.blue(color);
                    final int aa = Color.alpha(color);
                    // Only opaque, non-grey pixels carry an intensity colour.
                    if (aa == 255 && (rr != gg || gg != bb)) {
                        final int intensity = IntensityScale.adjustedIntensity(rr, gg, bb);
                        if (intensity >= threshold) {
                            if (this.pointHits == null) {
                                this.pointHits = new HashMap();
                            }
                            final SeismicStation station = pointData.findNearestPoint(x2, y2);
                            final Integer hitCount = this.pointHits.get(station);
                            if (hitCount != null) {
                                // A station reaching 100 hits triggers a decay: every station
                                // still at 0 is removed from the selection, then every count,
                                // including this one, returns to 0. The hit that finds 100 is not
                                // itself counted.
                                if (hitCount >= 100) {
                                    final LinkedList<SeismicStation> idle = new LinkedList<SeismicStation>();
                                    for (final Map.Entry<SeismicStation, Integer> entry : this.pointHits.entrySet()) {
                                        if (entry.getValue() == 0) {
                                            idle.add(entry.getKey());
                                        }
                                    }
                                    if (idle.size() > 0) {
                                        for (final SeismicStation idleStation : idle) {
                                            this.points.removePoint(idleStation.getIndex());
                                            this.pointHits.remove(idleStation);
                                        }
                                        if (this.view != null) {
                                            this.view.setPoints(this.points);
                                        }
                                    }
                                    for (final Map.Entry<SeismicStation, Integer> pair2 : this.pointHits.entrySet()) {
                                        this.pointHits.put(pair2.getKey(), 0);
                                    }
                                } else {
                                    this.pointHits.put(station, hitCount + 1);
                                }
                            } else if (this.points.size() >= AppConfig.obPointNumber.getInt()) {
                                final LinkedList<SeismicStation> idle = new LinkedList<SeismicStation>();
                                for (final Map.Entry<SeismicStation, Integer> entry : this.pointHits.entrySet()) {
                                    if (entry.getValue() == 0) {
                                        idle.add(entry.getKey());
                                    }
                                }
                                if (idle.size() > 0) {
                                    for (final SeismicStation idleStation : idle) {
                                        this.points.removePoint(idleStation.getIndex());
                                        this.pointHits.remove(idleStation);
                                    }
                                    this.pointHits.put(station, 1);
                                    this.points.addPoint(station.getIndex());
                                    if (this.view != null) {
                                        this.view.setPoints(this.points);
                                    }
                                } else {
                                    Log.d("kyomoniex", "VrespAnalysis CANNOT add point " + station.getFullName());
                                }
                            } else {
                                this.pointHits.put(station, 1);
                                this.points.addPoint(station.getIndex());
                                if (this.view != null) {
                                    this.view.setPoints(this.points);
                                }
                            }
                            // A hit strong enough for the automaticTweets, tweetsWaveImage and
                            // boreholeWaveformTweetCondition settings opens a capture session with
                            // this round's timestamp; view must be set for this.
                            if (AppConfig.automaticTweets.getBoolean() && AppConfig.tweetsWaveImage.getBoolean() && intensity >= AppConfig.boreholeWaveformTweetCondition.getInt()) {
                                this.view.startCapture(this.context, this.timestamp);
                            }
                            foundB = true;
                            // After a hit the scan skips two extra columns, and a row with a hit
                            // skips two extra rows, so neighbouring pixels of one coloured spot
                            // add fewer hits.
                            x2 += 2;
                        }
                    }
                    ++x2;
                }
                y2 += (foundB ? 2 : 0);
                ++y2;
            }
        }
    }

    /**
     * Appends the adjusted intensity of each selected point's pixel to samples. Unavailable
     * stations and transparent or grey pixels add nothing and leave that list short. Exceptions
     * are printed and swallowed.
     */
    final void processBitmap(final Bitmap bitmap, final ArrayList samples) {
        try {
            // With no points nothing is sampled, and a hint replaces the plot. The automatic-mode
            // hint shows when altChannel and automatic wave display are both on, otherwise the
            // touch hint.
            if (this.points.size() > 0) {
                for (int i = 0; i < this.points.size(); ++i) {
                    final int pointId = this.points.getPointId(i);
                    final SeismicStation seismicStation = ObservationPointData.getInstance().getPoint(pointId);
                    if (seismicStation != null && seismicStation.isAvailable()) {
                        final int color = bitmap.getPixel(seismicStation.getGridX(), seismicStation.getGridY());
                        final int aa = Color.alpha(color);
                        final int rr = Color.red(color);
                        final int gg = Color.green(color);
                        final int bb = Color.blue(color);
                        if (aa != 0) {
                            if (rr != gg || gg != bb || bb != rr) {
                                samples.add(IntensityScale.adjustedIntensity(rr, gg, bb));
                            }
                        }
                    }
                }
                // Each successful load reaches this point once, so each call counts one arrival in
                // buildResults.
                ArrayList states = this.buildResults();
                if (states != null) {
                    WaveStateList rawData = new WaveStateList(states);
                    this.view.onFrame(rawData);
                }
            } else if (altChannel && AppConfig.automaticWaveDisplay.getBoolean()) {
                this.view.showAutoWaveHint();
            } else {
                this.view.showTouchHint();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void resetCounters() {
        this.loadedCount = 0;
        this.failedCount = 0;
    }

    // Results are built only once all seven loads have delivered matching lists
    private synchronized ArrayList buildResults() {
        // Example with 3 points: arrivals 1 to 6 return null. The 7th returns three WaveStates
        // only if all seven lists hold exactly 3 values; otherwise the round produces no frame.
        ++this.loadedCount;
        final int size = this.points.size();
        if (this.loadedCount != this.threadCount || this.band0125.size() != size || this.band0250.size() != size || this.band0500.size() != size || this.band1000.size() != size || this.band2000.size() != size || this.band4000.size() != size || this.acMap.size() != size) {
            return null;
        }
        final ArrayList list = new ArrayList();
        for (int i = 0; i < size; ++i) {
            list.add(new WaveState(this.points.getPointId(i), (int)this.band0125.get(i), (int)this.band0250.get(i), (int)this.band0500.get(i), (int)this.band1000.get(i), (int)this.band2000.get(i), (int)this.band4000.get(i), (int)this.acMap.get(i)));
        }
        return list;
    }

    /**
     * Counts one failed load and returns true only for the event that makes arrivals plus failures
     * equal seven, such as the second failure after five arrivals.
     */
    final synchronized boolean tryFinish() {
        ++this.failedCount;
        return this.loadedCount + this.failedCount == this.threadCount;
    }

    void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list when none is set, another list is given or the size differs, so a new
     * screen's list or an automatic one of the same size is sampled in its own order.
     * Counts are kept for stations still listed, start at 0 for new ones and are dropped for the
     * rest.
     */
    void setPoints(final PointSelection points) {
        if (this.points == null || (points != null && (this.points != points || this.points.size() != points.size()))) {
            this.points = points;
            final ObservationPointData collections = ObservationPointData.getInstance();
            if (this.pointHits == null) {
                this.pointHits = new HashMap();
            }
            // Stations are looked up by point id, so the new map is keyed by the same
            // SeismicStation objects that analyzePixels uses.
            final HashMap newHits = new HashMap();
            for (int i = 0; i < points.size(); ++i) {
                final int id = points.getPointId(i);
                final SeismicStation station = collections.getPoint(id);
                final Integer count = this.pointHits.get(station);
                if (count != null) {
                    newHits.put(station, count);
                } else {
                    newHits.put(station, 0);
                }
            }
            this.pointHits = newHits;
        }
    }

    void setView(GraphView view) {
        this.view = view;
    }

    void setAltChannel(boolean flag) {
        this.altChannel = flag;
    }

    @Override
    public void run() {
        // There is nothing to sample unless points are selected or automatic mode may add them
        // from the acmap image.
        if (this.points.size() <= 0 && (!altChannel || !AppConfig.automaticWaveDisplay.getBoolean())) {
            this.view.showTouchHint();
            return;
        }

        final LoadTask rsp0125 = new LoadTask();
        final LoadTask rsp0250 = new LoadTask();
        final LoadTask rsp0500 = new LoadTask();
        final LoadTask rsp1000 = new LoadTask();
        final LoadTask rsp2000 = new LoadTask();
        final LoadTask rsp4000 = new LoadTask();
        
        // Fresh lists each round; buildResults expects each to end up with one value per point.
        this.band0125 = new ArrayList();
        this.band0250 = new ArrayList();
        this.band0500 = new ArrayList();
        this.band1000 = new ArrayList();
        this.band2000 = new ArrayList();
        this.band4000 = new ArrayList();
        this.acMap = new ArrayList();

        if (altChannel) {
            rsp0125.start(this.timestamp, "rsp0125_b", listenerBarrier, this.band0125);
            rsp0250.start(this.timestamp, "rsp0250_b", listenerBarrier, this.band0250);
            rsp0500.start(this.timestamp, "rsp0500_b", listenerBarrier, this.band0500);
            rsp1000.start(this.timestamp, "rsp1000_b", listenerBarrier, this.band1000);
            rsp2000.start(this.timestamp, "rsp2000_b", listenerBarrier, this.band2000);
            rsp4000.start(this.timestamp, "rsp4000_b", listenerBarrier, this.band4000);
        } else {
            rsp0125.start(this.timestamp, "rsp0125_s", listenerPlain, this.band0125);
            rsp0250.start(this.timestamp, "rsp0250_s", listenerPlain, this.band0250);
            rsp0500.start(this.timestamp, "rsp0500_s", listenerPlain, this.band0500);
            rsp1000.start(this.timestamp, "rsp1000_s", listenerPlain, this.band1000);
            rsp2000.start(this.timestamp, "rsp2000_s", listenerPlain, this.band2000);
            rsp4000.start(this.timestamp, "rsp4000_s", listenerPlain, this.band4000);
        }

        if (this.executor == null) {
            // Created once and reused; seven threads let all seven loads run at the same time.
            this.executor = Executors.newFixedThreadPool(this.threadCount);
        }
        // Counters are cleared before any task is handed to the executor.
        this.resetCounters();

        if (this.lastBitmap == null) {
            final LoadTask acMap = new LoadTask();
            if (altChannel) {
                acMap.start(this.timestamp, "acmap_b", listenerSync, this.acMap);
                if (barrier == null) {
                    barrier = new CyclicBarrier(threadCount);
                } else {
                    // reset() returns the barrier to its initial state for the new round; any
                    // thread still waiting gets BrokenBarrierException, which the listeners
                    // ignore.
                    barrier.reset();
                }
            } else {
                acMap.start(this.timestamp, "acmap_s", listenerPlain, this.acMap);
            }
            executor.execute(acMap);
        } else {
            listenerPlain.onLoaded(lastBitmap, acMap);
        }
        
        executor.execute(rsp0125);
        executor.execute(rsp0250);
        executor.execute(rsp0500);
        executor.execute(rsp1000);
        executor.execute(rsp2000);
        executor.execute(rsp4000);
    }
}
