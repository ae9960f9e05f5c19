/*
 * Runs one control step per call of run: it keeps the primary EewSource's time offset adjusted,
 * polls that source in monitor mode, and moves among three sources by readiness and latency.
 * runTick first applies the tick budget and the stop (5) and timed-wait (6) phases, then
 * dispatches on mode: 2 picks a server from finished checks, 3 reads the time-adjust result, and 4
 * submits the poll, P/S wave, borehole, passive-adjust, report and background-adjust tasks to a
 * seven-thread pool. start must run first, because it creates that pool and loads the sources. The
 * primary, alternate and third slots are swapped together with their check tasks, so each check
 * result stays with its source.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-tick controller that picks among three sources and moves between states. mode: 2 waits
 * for check results, 3 runs time adjust, 4 runs monitor mode. phase 0 is running, 1 is not ready,
 * 5 is stopped and 6 is a timed wait.
 */
public class TimeSyncManager implements Runnable  {
    /**
     * Set by start and by each tick that reaches the ready phase; a later reading smaller than
     * this restarts time adjust.
     */
    long lastTickMillis;
    /**
     * Mode-2 retries left before handleWaitTimeout falls back to the server wait seconds;
     * enterWaitState sets 20 and startServerResponseCheck clears it.
     */
    int waitCount;
    private EewSource primaryServer;
    private EewSource alternateServer;
    private EewSource thirdServer;
    /**
     * Created by start with seven threads and shut down by stop; every task below runs on it.
     */
    ExecutorService executor;
    /**
     * Handles of the latest submissions; runTick clears taskFuture, the two check handles and
     * replayFuture at the start of each full tick.
     */
    Future taskFuture;
    Future primaryCheckFuture;
    Future alternateCheckFuture;
    Future replayFuture;
    Future monitorFuture;
    Future psWaveFuture;
    Future eewFuture;
    Future boreholeFuture;
    /**
     * Each check task belongs to the source in the same slot. The select methods swap them
     * together, while refreshServers and selectFallback drop them, so the ready, stuck and latency
     * helpers treat that slot as absent until startServerCheck recreates the task.
     */
    SourceFetchTask primaryCheck;
    SourceFetchTask alternateCheck;
    SourceFetchTask thirdCheck;
    /**
     * Set by startTimeAdjust and cleared by checkAdjustResult once the task reports found, retry
     * or its retry limit.
     */
    SourceRetryTask timeAdjust;
    /**
     * Background adjust tasks for the second and third slots, created at fixed cycle points in
     * monitor mode and dropped once they finish.
     */
    SourceRetryTask alternateAdjust;
    SourceRetryTask thirdAdjust;
    PollTask timeMonitor;
    PsWaveTask psWaveTask;
    ReportFetcher eewFetcher;
    QuakeTracker monitorState;
    ReportLoader serverSyncTask;
    StateUpdater sampler;
    PassiveTimeAdjustTask passiveTask;
    BholeAccAnalysisTask boreholeTask;
    public AtomicInteger mode;
    public AtomicInteger phase;
    private boolean eewEnabled;
    private boolean paused;
    private int stableCount;
    int pendingCheckCount;
    /**
     * 1 for a type-three primary and 2 otherwise, chosen on each full tick; it sets how many ticks
     * are skipped and converts wait seconds into ticks.
     */
    int intervalSeconds;
    /**
     * Ticks still to skip before the next full tick; set to intervalSeconds - 1.
     */
    int skipCount;
    int waitRemaining;
    /**
     * Set when an adjust result is rejected as too large and the offset is zeroed; while it is
     * set, checkAdjustResult uses only the 3 540 000 ms limit.
     */
    private boolean earthquakeMode;
    private final PsWaveListener listener;
    private final int cycleLength;
    private int cycleCounter;
    boolean running;
    /**
     * Held while the three source fields are loaded from EewSource or swapped.
     */
    ReentrantLock lock;

    public TimeSyncManager() {
        this.primaryCheck = null;
        this.alternateCheck = null;
        this.thirdCheck = null;
        this.timeAdjust = null;
        this.alternateAdjust = null;
        this.thirdAdjust = null;
        this.timeMonitor = null;
        this.psWaveTask = null;
        this.eewFetcher = null;
        this.monitorState = null;
        this.serverSyncTask = null;
        this.sampler = null;
        this.passiveTask = null;
        this.boreholeTask = null;
        // Mode 1 only selects the connection-request label; start replaces it with 3 or 4.
        this.mode = new AtomicInteger(1);
        this.phase = new AtomicInteger(0);
        this.eewEnabled = false;
        this.paused = false;
        this.stableCount = 0;
        // With the tick budget on, this many ticks run before every tick only notifies done.
        // resetCheckCounter refills it.
        this.pendingCheckCount = 90;
        this.intervalSeconds = 2;
        this.skipCount = 0;
        this.waitRemaining = 0;
        this.earthquakeMode = false;
        // Receives P/S wave images from the PsWaveTask and forwards them to the hub.
        this.listener = new ControllerListener(this);
        // cycleCounter counts down once per server-switching tick. Background work fires at 3598,
        // 2400 and 1200.
        this.cycleLength = 3600;
        this.cycleCounter = 3600;
        this.running = false;
        this.lock = new ReentrantLock();
    }

    /**
     * The ready and stuck helpers are false when the slot's source or check task is missing, so an
     * empty slot is never chosen or reported as stuck.
     */
    private boolean primaryReady() {
        return hasPrimary() && primaryCheck.isReady();
    }

    private boolean alternateReady() {
        return hasAlternate() && alternateCheck.isReady();
    }

    private boolean thirdReady() {
        return hasThird() && thirdCheck.isReady();
    }

    private boolean primaryTimedOut() {
        return hasPrimary() && primaryCheck.isStuck();
    }

    private boolean alternateTimedOut() {
        return hasAlternate() && alternateCheck.isStuck();
    }

    private boolean thirdTimedOut() {
        return hasThird() && thirdCheck.isStuck();
    }

    /**
     * The source's adjusted deadline serves as its latency; a slot without a source or check gets
     * Long.MAX_VALUE, so it loses every strict comparison.
     */
    private long primaryLatency() {
        return (primaryServer != null && primaryCheck != null) ? primaryServer.getAdjustedDeadline() : Long.MAX_VALUE;
    }

    private long alternateLatency() {
        return (alternateServer != null && alternateCheck != null) ? alternateServer.getAdjustedDeadline() : Long.MAX_VALUE;
    }

    private long thirdLatency() {
        return (thirdServer != null && thirdCheck != null) ? thirdServer.getAdjustedDeadline() : Long.MAX_VALUE;
    }

    private void selectBestServer() {
        // one bit per server: 1 = primary, 2 = alternate, 4 = third
        byte primaryBit = (byte) ((primaryReady() ? 1 : 0) | 0);
        byte lowerBits = (byte) ((alternateReady() ? 2 : 0) | primaryBit);
        byte readyBits = (byte) ((thirdReady() ? 4 : 0) | lowerBits);
        // Ties favour primary, then alternate, so exactly one fastest bit is set; when all slots
        // are missing, primary wins.
        byte primaryFastest = (byte) ((primaryLatency() > alternateLatency() || primaryLatency() > thirdLatency()) ? 0 : 1);
        byte primaryMask = (byte)(primaryFastest | 0);
        byte alternateFastest = (byte) ((alternateLatency() > thirdLatency() || alternateLatency() >= primaryLatency()) ? 0 : 2);
        byte lowerMask = (byte)(primaryMask | alternateFastest);
        byte thirdFastest = (byte)((thirdLatency() >= primaryLatency() || thirdLatency() >= alternateLatency()) ? 0 : 4);
        byte bestMask = (byte)(lowerMask | thirdFastest);
        // Example: latencies 300, 200, 200 with primary and third ready give readyBits 5 and
        // bestMask 2, because alternate wins its tie with third. 5 & 2 is 0, so the readiness
        // order below picks primary.
        if ((readyBits & bestMask) != 0) {
            if ((bestMask & 1) != 0) {
                startServerResponseCheck();
                return;
            } else if ((bestMask & 2) != 0) {
                selectAlternate();
                startServerResponseCheck();
                return;
            } else if ((bestMask & 4) != 0) {
                selectThird();
                startServerResponseCheck();
                return;
            } else {
                handleWaitTimeout();
                return;
            }
        }
        // The fastest slot is not ready, so the first ready slot in primary, alternate, third
        // order wins; with none ready, one retry is used.
        if ((readyBits & 1) != 0) {
            startServerResponseCheck();
        } else if ((readyBits & 2) != 0) {
            selectAlternate();
            startServerResponseCheck();
        } else if ((readyBits & 4) != 0) {
            selectThird();
            startServerResponseCheck();
        } else {
            handleWaitTimeout();
        }
    }

    /**
     * Commits to the current primary: goes straight to monitor mode when the hub reports the
     * source active, and otherwise goes through time adjust first.
     */
    private void startServerResponseCheck() {
        waitCount = 0;
        EewHub.notifyPair("kyomoniex", "#PC: Wait Server Response " + primaryServer.describe() + " OK");
        if (EewHub.isSourceActive(primaryServer)) {
            enterEarthquakeMode();
        } else {
            startTimeAdjust();
        }
    }

    /**
     * Uses one of the 20 retries per tick while none is ready. Once they are used up, the wait
     * seconds decide: 0 stops (phase 5), positive waits, negative moves on along the nextSource
     * chain.
     */
    private void handleWaitTimeout() {
        if (waitCount > 0) {
            waitCount--;
            EewHub.notifyPair("kyomoniex", "#PC: Wait Server Response  ERROR");
            // Checks restart on every source; the next mode-2 tick evaluates them again.
            startServerCheck();
        } else {
            int waitSeconds = EewHub.getServerWaitSeconds();
            // Example: waitSeconds 60 with intervalSeconds 2 gives 30 ticks in phase 6.
            int waitTicks = waitSeconds / intervalSeconds;
            // Zero also disables EEW, so enterEarthquakeMode will not create a fetcher until
            // enableEew runs.
            if (waitSeconds == 0) {
                phase.set(5);
                disableEew();
                EewHub.notifyPair("kyomoniex", "#PC: Wait Server Response, count over, STOP");
            } else if (waitSeconds > 0) {
                waitRemaining = waitTicks;
                phase.set(6);
                EewHub.notifyPair("kyomoniex", "#PC: Wait Server Response, count over, WAIT " + waitTicks);
            } else {
                EewHub.notifyPair("kyomoniex", "#PC: Wait Server Response, count over, NONSTOP");
                // selectFallback advances all three slots and sets mode 3 or 4 itself;
                // startServerCheck then rebuilds the check tasks it dropped.
                selectFallback();
                startServerCheck();
            }
        }
        updateStatus();
    }

    /**
     * Runs on each mode-3 tick. While the task has no found, retry or retry-limit result, it is
     * resubmitted, so each tick makes one more attempt and its result is read on a later tick.
     */
    private void checkAdjustResult() {
        if (timeAdjust.found) {
            timeAdjust = null;
            EewHub.notifyTimeAdjustEnd();
            // The accepted offset must be under 9000 ms while the hub reports the source busy and
            // earthquakeMode is off, and under 3 540 000 ms otherwise. At or over the limit, the
            // offset is zeroed and all servers are rechecked; for example, -9500 while busy goes
            // to wait state, but -9500 when idle enters monitor mode.
            if (!earthquakeMode && EewHub.isSourceBusy()) {
                if (Math.abs(primaryServer.getOffsetMillis()) >= 9000) {
                    earthquakeMode = true;
                    primaryServer.setOffsetMillis(0);
                    enterWaitState();
                } else {
                    earthquakeMode = false;
                    EewHub.notifySourceUpdate(primaryServer);
                    enterEarthquakeMode();
                }
            } else if (Math.abs(primaryServer.getOffsetMillis()) >= 3540000) {
                earthquakeMode = true;
                primaryServer.setOffsetMillis(0);
                enterWaitState();
            } else {
                earthquakeMode = false;
                EewHub.notifySourceUpdate(primaryServer);
                enterEarthquakeMode();
            }
        } else if (timeAdjust.retry) {
            timeAdjust = null;
            EewHub.notifyTimeAdjustEnd();
            enterWaitState();
        } else if (timeAdjust.isRetryLimitReached()) {
            EewHub.notifyPair("kyomoniex", "#PC: TimeAdjust, Server Response Error " + primaryServer.getType());
            timeAdjust = null;
            enterWaitState();
        } else {
            taskFuture = executor.submit(timeAdjust);
        }
    }

    /**
     * Switches to mode 4: the stale limit takes the current offset, the poll task and tracker are
     * created on first use, and the poll task is aimed at the primary with the current interval
     * and fresh counters.
     */
    private void enterEarthquakeMode() {
        mode.set(4);
        updateStatusText();
        int offset = primaryServer.getOffsetMillis();
        EewHub.notifyPair("kyomoniex", "#PC: invokeEarthQuakeMonitorMode() " + primaryServer.describe() + " TA=" + offset);
        primaryServer.setStaleLimit(offset);
        if (timeMonitor == null) {
            timeMonitor = new PollTask();
        }
        if (monitorState == null) {
            monitorState = new QuakeTracker();
        }
        // The PsWaveTask exists only with a ready hub, P/S circles shown and a type-three primary.
        // Otherwise it is cleared and the hub is told with null.
        if (EewHub.isHubReady() && EewHub.isPsWaveCircleShown() && primaryServer.isTypeThree()) {
            if (psWaveTask == null) {
                psWaveTask = new PsWaveTask();
            }
            psWaveTask.setHost(primaryServer);
            psWaveTask.setListener(listener);
        } else {
            psWaveTask = null;
            EewHub.notifyPsWaveImage(null);
        }
        timeMonitor.setHost(primaryServer);
        timeMonitor.setListener(monitorState);
        timeMonitor.setDivisor(intervalSeconds);
        timeMonitor.resetCounters();
        refresh();
        // Created at most once while EEW is enabled; disableEew does not remove an existing
        // fetcher.
        if (eewEnabled && eewFetcher == null) {
            eewFetcher = new ReportFetcher();
            eewFetcher.setListener(monitorState);
            EewHub.notifyPair("kyomoniex", "EEWFetcher start");
        }
        EewHub.notifyMonitorModeStart();
    }

    /**
     * The counter never stays at 0: for example, 1 becomes 0 and is reset to 3600 in the same
     * call, so 3600 follows 1.
     */
    private void decrementCycle() {
        --cycleCounter;
        if (cycleCounter <= 0) {
            cycleCounter = 3600;
        }
    }

    private boolean isNearCycleStart() {
        return cycleCounter == 3598;
    }

    private boolean isMidCycle() {
        return cycleCounter == 2400;
    }

    /**
     * False only within 2370..2410, the window around the 2400 point; inside that window,
     * runMonitorMode drops passive adjust.
     */
    private boolean isOutsideMidCycle() {
        return cycleCounter > 2410 || cycleCounter < 2370;
    }

    private boolean isQuarterCycle() {
        return cycleCounter == 1200;
    }

    private void runMonitorMode() {
        // Too many failed polls make the controller leave monitor mode and recheck all servers.
        if (timeMonitor.isRetryLimitReached()) {
            EewHub.notifyPair("kyomoniex", "#PC: EarthQuakeMonitorMode() Server Response Error");
            enterWaitState();
        } else {
            // Passive adjust, the 10 s offset check and background adjust run only in sync state
            // 0, which is neither of the replay states labelled by updateStatusText.
            if (EewClock.syncState.get() == 0) {
                // A full poll task outside the mid-cycle window keeps passive adjust only while
                // canSend holds. Otherwise passive adjust is dropped, and an offset outside the 10
                // 000 range sends the servers back to checking.
                if (timeMonitor.isFull() && isOutsideMidCycle()) {
                    if (timeMonitor.canSend()) {
                        if (passiveTask == null) {
                            passiveTask = new PassiveTimeAdjustTask();
                        }
                        passiveTask.setHost(primaryServer);
                    } else {
                        passiveTask = null;
                    }
                } else {
                    if (passiveTask != null) {
                        passiveTask = null;
                    }
                    if (primaryServer.isOffsetOutOfRange(10000)) {
                        EewHub.notifyPair("kyomoniex", "#PC: EathQuakeMonitorMode(),  TA>=10sec, DO Server Response Check");
                        enterWaitState();
                        return;
                    }
                }
                // Background schedule while servers switch: at 2400, a primary offset of -1000 ms
                // or less swaps in the alternate and adjusts the old primary, now in the alternate
                // slot; at 3598 the alternate is adjusted; at 1200 the third is adjusted. On other
                // ticks a finished task is dropped, the third one only once no alternate task
                // remains.
                if (EewHub.isServerSwitching()) {
                    if (isMidCycle()) {
                        if (primaryServer.getOffsetMillis() <= -1000) {
                            EewHub.notifyPair("kyomoniex", "#PC: EathQuakeMonitorMode(), Background time adjust start: primaryServer " + primaryServer.describe() + " as alternate server");
                            if (alternateServer != null) {
                                selectAlternate();
                                if (alternateAdjust == null) {
                                    alternateAdjust = new SourceRetryTask();
                                }
                                alternateAdjust.setHost(alternateServer);
                                // ±3 600 000 ms, one hour either way, which matches
                                // getAdjustLimitMs.
                                alternateAdjust.setRange(-3600000, 3600000);
                                alternateAdjust.setRetryOffset(0);
                                alternateAdjust.resetSampleCount();
                            }
                        }
                    } else if (isNearCycleStart()) {
                        if (alternateServer != null) {
                            EewHub.notifyPair("kyomoniex", "#PC: EathQuakeMonitorMode(), Background time adjust start: alternateServer " + alternateServer.describe());
                            if (alternateAdjust == null) {
                                alternateAdjust = new SourceRetryTask();
                            }
                            alternateAdjust.setHost(alternateServer);
                            alternateAdjust.setRange(-3600000, 3600000);
                            alternateAdjust.setRetryOffset(0);
                            alternateAdjust.resetSampleCount();
                        }
                    } else if (isQuarterCycle()) {
                        if (thirdServer != null) {
                            EewHub.notifyPair("kyomoniex", "#PC: EathQuakeMonitorMode(), Background time adjust start: thirdServer " + thirdServer.describe());
                            if (thirdAdjust == null) {
                                thirdAdjust = new SourceRetryTask();
                            }
                            thirdAdjust.setHost(thirdServer);
                            thirdAdjust.setRange(-3600000, 3600000);
                            thirdAdjust.setRetryOffset(0);
                            thirdAdjust.resetSampleCount();
                        }
                    } else {
                        if (alternateAdjust != null) {
                            if (alternateAdjust.found || alternateAdjust.retry || alternateAdjust.isRetryLimitReached()) {
                                alternateAdjust = null;
                            }
                        } else if (thirdAdjust != null) {
                            if (thirdAdjust.found || thirdAdjust.retry || thirdAdjust.isRetryLimitReached()) {
                                thirdAdjust = null;
                            }
                        }
                    }
                    decrementCycle();
                }
            }
            // In borehole mode, the borehole task takes the place of the poll task for the
            // primary; the P/S wave task still runs when its circle is shown.
            if (PlaybackMode.isBoreholeMode()) {
                if (boreholeTask == null) {
                    boreholeTask = new BholeAccAnalysisTask();
                }
                boreholeTask.setHost(primaryServer);
                boreholeFuture = executor.submit(boreholeTask);
                if (EewHub.isPsWaveCircleShown() && psWaveTask != null) {
                    psWaveFuture = executor.submit(psWaveTask);
                }
            } else {
                // Divisor and host are set again on each tick because a swap or an interval change
                // may have happened since enterEarthquakeMode.
                timeMonitor.setDivisor(intervalSeconds);
                timeMonitor.setHost(primaryServer);
                taskFuture = executor.submit(timeMonitor);
                if (EewHub.isPsWaveCircleShown() && psWaveTask != null) {
                    psWaveFuture = executor.submit(psWaveTask);
                }
                if (EewHub.isResidentMode() && EewHub.isBoreholeNotifyOn() && timeMonitor != null) {
                    // stableCount rises while sending and falls otherwise. The borehole task is
                    // enabled only once it is back at 0.
                    if (timeMonitor.isSending()) {
                        if (stableCount == 0) {
                            stableCount = 0;
                        }
                        ++stableCount;
                    } else if (stableCount > 0) {
                        --stableCount;
                    }
                    // Created on first use with the tracker as listener, then re-aimed at the
                    // primary on each tick.
                    if (boreholeTask == null) {
                        boreholeTask = new BholeAccAnalysisTask();
                        boreholeTask.setListener(monitorState);
                    }
                    boreholeTask.setHost(primaryServer);
                    boreholeTask.setEnabled(stableCount == 0);
                    boreholeFuture = executor.submit(boreholeTask);
                }
            }
            // At most one of these runs per tick, in priority order: passive adjust, a pending
            // tracker notification, the alternate background adjust, the third background adjust,
            // and then a latency-based switch while servers are switching.
            if (passiveTask != null) {
                replayFuture = executor.submit(passiveTask);
            } else {
                long alternateLat;
                long primaryLat;
                long thirdLat;
                // The report loader reads from the tracker and hands its results to the
                // StateUpdater.
                if (monitorState.hasPendingNotification()) {
                    if (serverSyncTask == null) {
                        serverSyncTask = new ReportLoader();
                    }
                    if (sampler == null) {
                        sampler = new StateUpdater();
                    }
                    serverSyncTask.setHost(primaryServer);
                    serverSyncTask.setSource(monitorState);
                    serverSyncTask.setListener(sampler);
                    replayFuture = executor.submit(serverSyncTask);
                } else if (alternateAdjust != null) {
                    monitorFuture = executor.submit(alternateAdjust);
                } else if (thirdAdjust != null) {
                    monitorFuture = executor.submit(thirdAdjust);
                } else if (EewHub.isServerSwitching()) {
                    primaryLat = primaryLatency();
                    alternateLat = alternateLatency();
                    thirdLat = thirdLatency();
                    // Moves to the faster source: third when it is no slower than alternate and
                    // strictly faster than primary, else alternate when it is strictly faster than
                    // primary. For example, 400, 300, 300 picks third, and 400, 300, 500 picks
                    // alternate.
                    if (thirdLat <= alternateLat) {
                        if (primaryLat > thirdLat) {
                            EewHub.notifyPair("kyomoniex", "#PC  primary server " + primaryServer.describe() + " latency=" + primaryLat);
                            EewHub.notifyPair("kyomoniex", "#PC  alternate server " + alternateServer.describe() + " latency=" + alternateLat);
                            EewHub.notifyPair("kyomoniex", "#PC  third server " + thirdServer.describe() + " latency=" + thirdLat);
                            selectThird();
                        }
                    } else if (primaryLat > alternateLat) {
                        EewHub.notifyPair("kyomoniex", "#PC  primary server " + primaryServer.describe() + " latency=" + primaryLat);
                        EewHub.notifyPair("kyomoniex", "#PC  alternate server " + alternateServer.describe() + " latency=" + alternateLat);
                        if (thirdServer != null) {
                            EewHub.notifyPair("kyomoniex", "#PC  third server " + thirdServer.describe() + " latency=" + thirdLat);
                        }
                        selectAlternate();
                    }
                }
            }
        }
    }

    /**
     * Builds the status line: an optional demo label, then in phase 0 the mode label (mode 4 adds
     * borehole and replay labels), the interval text and the primary's description; other phases
     * show only buildStatusText.
     */
    private void updateStatusText() {
        StringBuilder text = new StringBuilder();
        if (EewHub.isDemoMode()) {
            text.append(EewHub.formatLabels(ReportType.DEMO_MODE) + " ");
        }
        if (phase.get() == 0) {
            switch (mode.get()) {
                case 1:{
                    text.append(EewHub.formatLabels(ReportType.CONN_REQUEST));
                    break;
                }
                case 2:{
                    text.append(EewHub.formatLabels(ReportType.WAIT_RESPONSE));
                    break;
                }
                case 3:{
                    text.append(EewHub.formatLabels(ReportType.TIME_ADJUST));
                    break;
                }
                case 4:{
                    if (PlaybackMode.isBoreholeMode()) {
                        text.append(EewHub.formatLabels(ReportType.BOREHOLE));
                        text.append(" ");
                    }
                    switch (EewClock.syncState.get()) {
                        case 1:{
                            text.append(EewHub.formatLabels(ReportType.IN_REPLAY));
                            break;
                        }
                        case 2:{
                            text.append(EewHub.formatLabels(ReportType.REPLAY_PAST_TIME));
                            break;
                        }
                    }
                    break;
                }
            }
            text.append(" ");
            text.append(buildStatusText(false));
            text.append(primaryServer.describe());
        } else {
            text.append(buildStatusText(false));
        }
        EewHub.notifyStatusText(text.toString());
    }

    /**
     * Loads all three slots from EewSource and drops every check task, so no slot counts as ready
     * or stuck until startServerCheck runs.
     */
    private void refreshServers() {
        lock.lock();
        try {
            primaryServer = EewSource.getCurrent();
            alternateServer = EewSource.selectPrimary();
            thirdServer = EewSource.selectSecondary();
        } finally {
            lock.unlock();
        }
        primaryCheck = null;
        alternateCheck = null;
        thirdCheck = null;
    }

    /**
     * Synchronized with resetCheckCounter. With the budget on, starting from 90, the first 90
     * calls count down and return false and the 91st returns true; with it off, the answer is
     * always false.
     */
    private synchronized boolean consumePendingCheck() {
        boolean pending = false;
        if (EewHub.isTickBudgetOn()) {
            if (pendingCheckCount > 0) {
                --pendingCheckCount;
            } else {
                pending = true;
            }
        }
        return pending;
    }

    private void runTick() {
        // Checked before the phases, so even a stopped controller notifies done while the budget
        // is spent.
        if (consumePendingCheck()) {
            EewHub.notifySourceDone();
            return;
        }
        // Phase 5 ignores ticks; phase 6 only counts down and redraws, so normal work resumes on
        // the tick after it returns to phase 0.
        switch (phase.get()) {
            case 5: {
                return;
            }
            case 6: {
                if (EewHub.getServerWaitSeconds() > 0) {
                    // The countdown advances only while the wait seconds are positive. Reaching 0
                    // returns to phase 0.
                    if (waitRemaining == 0) {
                        phase.set(0);
                    } else {
                        --waitRemaining;
                    }
                }
                updateStatus();
                return;
            }
        }
        // Without a ready source, the phase is set to 1 and nothing is submitted.
        if (!EewHub.isSourceReady()) {
            phase.set(1);
            updateStatus();
            return;
        }
        // Phase 0 is set before the status text is built so that the mode label is shown.
        phase.set(0);
        long nowMs = System.currentTimeMillis();
        EewClock.currentTime.set(nowMs);
        updateStatusText();
        long elapsed = nowMs - lastTickMillis;
        lastTickMillis = nowMs;
        // A negative gap means the system clock went back; time adjust restarts at once and the
        // tick ends.
        if (elapsed < 0L) {
            startTimeAdjust();
            return;
        }
        // Submitted before the skip check, so EEW fetching runs on every tick that gets this far.
        if (eewFetcher != null) {
            eewFuture = executor.submit(eewFetcher);
        }
        if (skipCount > 0) {
            --skipCount;
            return;
        }
        if (primaryServer.isTypeThree()) {
            intervalSeconds = 1;
        } else {
            intervalSeconds = 2;
        }
        // Example: a non-type-three primary gives interval 2 and skipCount 1, so the next tick
        // only submits the EEW fetcher and the one after runs in full.
        skipCount = intervalSeconds - 1;
        taskFuture = null;
        primaryCheckFuture = null;
        alternateCheckFuture = null;
        replayFuture = null;
        int currentMode = mode.get();
        // Mode 2 only chooses a server; the timeout handling below is skipped.
        if (currentMode == 2) {
            selectBestServer();
            return;
        }
        // A stuck primary check hands over to a ready alternate, then to a ready third; after such
        // a swap, the tick goes on in the current mode with the new primary. With none ready, it
        // waits while any check is still loading, enters wait state when all three are stuck, and
        // otherwise restarts every check.
        if (primaryTimedOut()) {
            EewHub.notifyPair("kyomoniex", "#PC: primary server " + primaryServer.describe() + " Response Error");
            if (alternateReady()) {
                EewHub.notifyPair("kyomoniex", "#PC: alternate server " + alternateServer.describe() + " is avaialble");
                selectAlternate();
            } else if (thirdReady()) {
                EewHub.notifyPair("kyomoniex", "#PC: third server " + thirdServer.describe() + " is avaialble");
                selectThird();
            } else if (primaryCheckRunning() || alternateCheckRunning() || thirdCheckRunning()) {
                EewHub.notifyPair("kyomoniex", "#PC: waiting.. server responses");
                mode.set(2);
                updateStatusText();
                selectBestServer();
                return;
            } else if (primaryTimedOut() && alternateTimedOut() && thirdTimedOut()) {
                EewHub.notifyPair("kyomoniex", "#PC: entering wait state of all server responses");
                enterWaitState();
                return;
            } else {
                EewHub.notifyPair("kyomoniex", "#PC: do all server response check");
                startServerCheck();
                return;
            }
        }
        if (currentMode == 3) {
            checkAdjustResult();
        } else if (currentMode == 4) {
            runMonitorMode();
        }
    }

    /**
     * One hour in ms: the ± range for time adjust, also passed negated as each check's source
     * type.
     */
    private int getAdjustLimitMs() {
        return 3600000;
    }

    private boolean hasPrimary() {
        return primaryServer != null && primaryCheck != null;
    }

    private boolean hasAlternate() {
        return alternateServer != null && alternateCheck != null;
    }

    private boolean hasThird() {
        return thirdServer != null && thirdCheck != null;
    }

    private boolean primaryCheckRunning() {
        return hasPrimary() && primaryCheck.isLoading();
    }

    private boolean alternateCheckRunning() {
        return hasAlternate() && alternateCheck.isLoading();
    }

    private boolean thirdCheckRunning() {
        return hasThird() && thirdCheck.isLoading();
    }

    /**
     * Phase 0 shows the interval in whole minutes from 60 s up, nothing for up to 2 s unless
     * includeCountdown is set, and seconds otherwise. Phases 2 to 4 use fixed texts, and phase 6
     * adds the remaining wait.
     */
    public StringBuilder buildStatusText(boolean includeCountdown) {
        StringBuilder text = new StringBuilder();
        switch (phase.get()) {
            case 0: {
                if (intervalSeconds >= 60) {
                    text.append(intervalSeconds / 60);
                    text.append("分更新 ");
                    break;
                }
                if (intervalSeconds <= 2 && !includeCountdown) {
                    break;
                }
                text.append(intervalSeconds);
                text.append("秒更新 ");
                break;
            }
            case 1: {
                text.append(EewHub.formatLabels(ReportType.NET_DISCONNECT));
                break;
            }
            case 2: {
                text.append("停止中(電池残量低下)");
                break;
            }
            case 3: {
                text.append("停止中(MOBILE)");
                break;
            }
            case 4: {
                text.append("停止中(WIFI)");
                break;
            }
            case 5: {
                text.append(EewHub.formatLabels(ReportType.IN_STOP));
                break;
            }
            case 6: {
                text.append(EewHub.formatLabels(ReportType.IN_STOP) + "(");
                // Remaining wait in seconds; from 60 up it is rounded to the nearest minute by
                // adding 30 first. For example, 45 ticks at 2 s is 90 s, and 120 / 60 gives 2.
                int sec = waitRemaining * intervalSeconds;
                if (sec >= 60) {
                    sec += 30;
                    text.append(sec / 60);
                    text.append(EewHub.formatLabels(ReportType.MINUTES) + ")");
                    break;
                }
                text.append(sec);
                text.append(EewHub.formatLabels(ReportType.SECONDS) + ")");
                break;
            }
        }
        return text;
    }

    /**
     * Must run before the first tick: it creates the pool and loads the sources that runTick and
     * every submit rely on.
     */
    public void start() {
        executor = Executors.newFixedThreadPool(7);
        refreshServers();
        lastTickMillis = EewClock.resetToNow();
        EewHub.notifySourceCount(primaryServer);
        EewHub.notifySourceCount(alternateServer);
        EewHub.notifySourceCount(thirdServer);
        // Checks start on all sources before the mode is chosen, so later timeout and mode-2
        // decisions have results to read.
        startServerCheck();
        if (EewHub.isSourceActive(primaryServer)) {
            enterEarthquakeMode();
        } else {
            startTimeAdjust();
        }
        PlaybackMode.setBoreholeModeIfIdle(EewHub.isBoreholeMapShown());
        // Phase 0 and a full budget let the next tick run normally.
        phase.set(0);
        resetCheckCounter();
    }

    public void seekTo(long nowMs) {
        primaryServer.setAnchorTime(nowMs);
    }

    /**
     * Non-positive types are replaced via EewSource.randomInRange; when the primary's type
     * differs, primary and alternate swap once.
     */
    public void selectSource(int type) {
        if (type <= 0) {
            type = EewSource.randomInRange(type);
        }
        if (primaryServer.getType() != type) {
            selectAlternate();
        }
    }

    public long toPlaybackTime(long nowMs) {
        return primaryServer.getOffsetTime(nowMs);
    }

    /**
     * Queued tasks still finish after shutdown, while new submits are refused; phase 5 makes later
     * ticks stop after the budget check.
     */
    public void stop() {
        executor.shutdown();
        if (phase.get() == 0) {
            EewHub.notifySource(primaryServer);
        }
        PlaybackMode.setBoreholeMode(EewHub.isBoreholeMapShown());
        phase.set(5);
    }

    /**
     * Refills only while the budget is on; with it off, the count is left as it is.
     */
    public synchronized void resetCheckCounter() {
        if (EewHub.isTickBudgetOn()) {
            pendingCheckCount = 90;
        }
    }

    public void enableEew() {
        eewEnabled = true;
    }

    /**
     * Each slot's check task is created on first use and re-aimed at the slot's source.
     * primaryServer must be non-null, while missing alternate or third sources are skipped.
     */
    public void startServerCheck() {
        EewHub.notifyPair("kyomoniex", "#PC: serverResponseCheck()");
        if (primaryCheck == null) {
            primaryCheck = new SourceFetchTask();
        }
        primaryCheck.setHost(primaryServer);
        primaryCheck.setFirstAttempt(false);
        primaryCheck.setSourceType(-getAdjustLimitMs());
        primaryCheckFuture = executor.submit(primaryCheck);
        if (alternateServer != null) {
            if (alternateCheck == null) {
                alternateCheck = new SourceFetchTask();
            }
            alternateCheck.setHost(alternateServer);
            alternateCheck.setFirstAttempt(false);
            alternateCheck.setSourceType(-getAdjustLimitMs());
            alternateCheckFuture = executor.submit(alternateCheck);
        }
        if (thirdServer != null) {
            if (thirdCheck == null) {
                thirdCheck = new SourceFetchTask();
            }
            thirdCheck.setHost(thirdServer);
            thirdCheck.setFirstAttempt(false);
            thirdCheck.setSourceType(-getAdjustLimitMs());
            alternateCheckFuture = executor.submit(thirdCheck);
        }
    }

    /**
     * Mode 2 with 20 retries: selectBestServer then runs on each full tick until a ready server is
     * chosen or the retries run out.
     */
    public void enterWaitState() {
        mode.set(2);
        updateStatusText();
        waitCount = 20;
        startServerCheck();
    }

    public void resume() {
        startTimeAdjust();
    }

    /**
     * The task is only configured here; checkAdjustResult submits it on the mode-3 ticks that
     * follow. The range is ±3 600 000 ms.
     */
    public void startTimeAdjust() {
        mode.set(3);
        if (timeAdjust == null) {
            timeAdjust = new SourceRetryTask();
        }
        updateStatusText();
        EewHub.notifyPair("kyomoniex", "#PC: invokeDoTimeAdjust() " + primaryServer.describe());
        timeAdjust.setHost(primaryServer);
        int limit = getAdjustLimitMs();
        timeAdjust.setRange(0 - limit, limit + 0);
        timeAdjust.setRetryOffset(0);
        timeAdjust.resetSampleCount();
        EewHub.notifyTimeAdjustStart();
    }

    /**
     * The tracker is registered as the EewFeed listener only when resident mode, EEW receive and
     * the source are all on; otherwise nothing changes.
     */
    public void refresh() {
        if (EewHub.isResidentMode() && EewHub.isEewReceiveOn() && EewHub.isSourceOn()) {
            EewFeed.setListener(monitorState);
        }
    }

    public void updateStatus() {
        updateStatusText();
        EewHub.notifyFetchEnd();
    }

    /**
     * Swaps primary and alternate together with their check tasks under the lock, reporting the
     * old primary first. Returns false and changes nothing when there is no alternate; unlike
     * selectFallback, it leaves the mode as it is.
     */
    public boolean selectAlternate() {
        boolean swapped = false;
        lock.lock();
        try {
            if (alternateServer != null) {
                EewHub.notifySource(primaryServer);
                EewSource temp = primaryServer;
                primaryServer = alternateServer;
                alternateServer = temp;
                swapped = true;
                SourceFetchTask tempTask = primaryCheck;
                primaryCheck = alternateCheck;
                alternateCheck = tempTask;
            }
        } finally {
            lock.unlock();
        }
        if (swapped) {
            if (EewHub.isSourceActive(primaryServer)) {
                EewHub.notifyPair("kyomoniex", "#SS select " + primaryServer.describe() + " skip TimeAdjust");
            } else {
                EewHub.notifyPair("kyomoniex", "#SS select " + primaryServer.describe());
            }
        }
        return swapped;
    }

    /**
     * Rotates the slots with their check tasks: (primary, alternate, third) = (A, B, C) becomes
     * (C, A, B). Returns false when there is no third source.
     */
    public boolean selectThird() {
        boolean swapped = false;
        lock.lock();
        try {
            if (thirdServer != null) {
                EewHub.notifySource(primaryServer);
                EewSource temp = primaryServer;
                primaryServer = thirdServer;
                thirdServer = alternateServer;
                alternateServer = temp;
                swapped = true;
                SourceFetchTask tempTask = primaryCheck;
                primaryCheck = thirdCheck;
                thirdCheck = alternateCheck;
                alternateCheck = tempTask;
            }
        } finally {
            lock.unlock();
        }
        if (swapped) {
            if (EewHub.isSourceActive(primaryServer)) {
                EewHub.notifyPair("kyomoniex", "#SS select " + primaryServer.describe() + " skip TimeAdjust");
            } else {
                EewHub.notifyPair("kyomoniex", "#SS select " + primaryServer.describe());
            }
        }
        return swapped;
    }

    /**
     * Steps along the nextSource chain: with A→B→C→D and primary A, the slots become (B, C, D).
     * Check tasks are dropped, then monitor or adjust mode starts for the new primary; it always
     * returns true.
     */
    public boolean selectFallback() {
        lock.lock();
        try {
            EewHub.notifySource(primaryServer);
            primaryServer = primaryServer.nextSource();
            alternateServer = primaryServer.nextSource();
            thirdServer = alternateServer.nextSource();
            primaryCheck = null;
            alternateCheck = null;
            thirdCheck = null;
        } finally {
            lock.unlock();
        }
        if (EewHub.isSourceActive(primaryServer)) {
            EewHub.notifyPair("kyomoniex", "#SS select " + primaryServer.describe() + " skip TimeAdjust");
            enterEarthquakeMode();
        } else {
            EewHub.notifyPair("kyomoniex", "#SS select " + primaryServer.describe());
            startTimeAdjust();
        }
        return true;
    }

    public void disableEew() {
        eewEnabled = false;
    }

    public EewSource getSource() {
        return primaryServer;
    }

    public int getPrimaryOffset() {
        return primaryServer.getOffsetMillis();
    }

    /**
     * Uses the time stored by the last ready tick, not a fresh clock reading.
     */
    public long getCurrentTime() {
        return primaryServer.getOffsetTime(EewClock.currentTime.get());
    }

    /**
     * PollTask moved the offset back after consecutive failed polls; the status line is redrawn.
     */
    void onFetchFailures() {
        updateStatusText();
    }

    /**
     * PollTask gave up after its fourth failure burst, so the servers are checked again;
     * enterEarthquakeMode then restarts polling with fresh counters.
     */
    void onFetchGiveUp() {
        enterWaitState();
    }

    /**
     * A poll cycle finished (or polling restarted): refills the tick budget.
     */
    void onCountersReset() {
        resetCheckCounter();
    }

    /**
     * Shares (tweets) the map now shown: the primary's surface image at the current time.
     */
    public void share() {
        long now = EewClock.estimateNow();
        TweetMap map = new TweetMap(0, 0, primaryServer.buildAcmapSUrl(now), new ArrayList(), new ArrayList(), new ArrayList());
        // The timestamp is the source-offset time, and it also forms the share text.
        map.timestamp = primaryServer.getOffsetTime(now);
        EewHub.notifyImageTweet(EewClock.formatDateHms(map.timestamp).toString(), map);
    }

    @Override
    public void run() {
        try {
            runTick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
