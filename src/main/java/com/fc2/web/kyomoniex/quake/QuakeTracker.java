/*
 * Tracks successive earthquake requests and borehole reports and turns their changes into warning,
 * cancellation and detail notices through EewHub. addRequest and updateEew pass each request to
 * evaluateTransition, which compares it with the one before, merges continuing events into
 * baseRequest and queues confirmed requests in pendingDetections. addReport stores borehole
 * reports and can re-run that check for the latest request. hasPendingNotification, peekPending
 * and pollPending read and drain the queue. Each shared list is guarded by its own monitor, and
 * when locks nest, recentRequests is taken first.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;
import java.util.LinkedList;

public class QuakeTracker {
    /**
     * Holds at most the two latest requests, because addRequest trims it after each append; the
     * first entry is the previous request and the last is the newest.
     */
    LinkedList recentRequests = new LinkedList();
    /**
     * Requests in arrival order. Most adds check each request's held flag first, so a request
     * usually enters only once.
     */
    ArrayList pendingDetections = new ArrayList();
    /**
     * Accumulates one event: a confirmed request that isNewEvent accepts replaces its contents.
     * Later confirmed requests are merged into it and take its origin.
     */
    Earthquake baseRequest = new Earthquake();
    /**
     * Alert of the last new or growing event; updateEew hands it to each incoming EewInfo.
     */
    QuakeAlert lastAlert = null;
    /**
     * Borehole reports in arrival order. purgeOldReports and hasRecentReport rely on that order
     * when they stop at the first report outside 12000 of a reference time.
     */
    ArrayList reportHistory = new ArrayList();
    /**
     * The previous request, kept when detection lapsed after evidence was seen. It is set together
     * with pendingCount and cleared when detection resumes or the countdown ends.
     */
    Earthquake pendingRequest = null;
    // Rounds left to wait for detection to resume before the held request is judged
    int pendingCount = 0;
    /**
     * Latest EEW. While its isWithinTime covers a request or alert, notices are logged instead of
     * sent, and maxPga and alert position are taken from it.
     */
    EewInfo eewFilter = null;

    /**
     * Drops reports from the front while they are more than 12000 older than referenceTime,
     * stopping at a null or at the first newer report. Status notices go out after the lock is
     * released, and only for reports whose enabled field clearClearFlags has not reset.
     */
    private void purgeOldReports(long referenceTime) {
        ArrayList removed = new ArrayList();
        synchronized (this.reportHistory) {
            while (!this.reportHistory.isEmpty()) {
                HoleDetector report = (HoleDetector) this.reportHistory.get(0);
                if (report == null || referenceTime - 12000 <= report.getTime()) {
                    break;
                }
                removed.add(report);
                this.reportHistory.remove(0);
            }
        }
        if (removed.size() > 0) {
            for (int index = 0; index < removed.size(); index++) {
                HoleDetector old = (HoleDetector) removed.get(index);
                if (!(old == null || old.enabled == null)) {
                    EewHub.notifyStatus(old);
                }
            }
        }
    }

    // Compares the new request with the previous one and decides whether to notify, hold or cancel
    private void evaluateTransition(Earthquake q0, Earthquake q1) {
        // Runs before any of q1's state is read below.
        q1.recalculate();
        // Ground motion means a cluster in the request, or a borehole report matching its position
        // no more than 12000 before its eventTime.
        boolean hasGroundMotionNearby = q1.hasCluster() || hasRecentReport(q1);
        boolean currentConfirmed = q1.reported || (q1.detected && hasGroundMotionNearby);
        boolean accepted = false;
        if (currentConfirmed) {
            // A new event resets baseRequest to q1. A continuing event is merged both ways, so q1
            // carries the event's origin and the accumulated maxima.
            boolean isNewEvent = this.baseRequest.isNewEvent(q1);
            accepted = isNewEvent;
            if (isNewEvent) {
                this.baseRequest.copyFrom(q1);
            } else {
                q1.copyOrigin(this.baseRequest);
                this.baseRequest.copyTimes(q1);
                this.baseRequest.mergeNew(q1);
                // With alert merging on, q1 then shares baseRequest's alert object, so the
                // setPosition call below also moves the base's alert.
                if (EewHub.isAlertMergeEnabled()) {
                    this.baseRequest.alert.mergeFrom(q1.alert);
                    q1.alert = this.baseRequest.alert;
                }
                this.baseRequest.mergeDetect(q1);
                // Lowers maxCount of queued requests with the same originTime for each area that
                // q1 counts at equal or higher pga.
                reduceRetryCount(q1);
                if (q1.maxCount > 0) {
                    this.baseRequest.mergeCells(q1);
                }
                q1.exchangeMax(this.baseRequest);
            }
            // Inside the EEW window, a request not built from an EEW takes its maxPga from the
            // EEW, and the alert is placed at the EEW's latitude and longitude.
            if (!(this.eewFilter == null || !this.eewFilter.isWithinTime(q1))) {
                if (!q1.lastEew) {
                    q1.updateMaxPga(this.eewFilter);
                }
                if (EewHub.isAlertMergeEnabled() && q1.alert != null) {
                    q1.alert.setPosition(this.eewFilter.latitude, this.eewFilter.longitude);
                }
            }
        }
        // Only requests that did not start a new event inherit flags from the previous request.
        if (!accepted) {
            q1.mergeFlags(q0);
        }
        // A confirmed request counts as growth when it starts a new event or reports an update.
        boolean countIncreased = currentConfirmed && (accepted || q1.updated);
        // The previous request's evidence is re-tested against the current report history, so a
        // report that arrived since then can confirm it. A null q0 counts as having no evidence.
        boolean previousGroundMotion = q0 != null && (q0.hasCluster() || hasRecentReport(q0));
        boolean anyPreviousExistenceEvidence = q0 != null && (q0.reported || (q0.detected && previousGroundMotion));
        // The branches below exclude one another and are tried in this order: EEW request, onset,
        // continuation, single-area cancel, detection lost, countdown, idle.
        if (q1.lastEew) {
            // An EEW-based request is queued without checking held, and report flags are cleared,
            // whatever the other tests say.
            synchronized (this.pendingDetections) {
                this.pendingDetections.add(q1);
            }
            EewHub.notifyPair("kyomoniex", new StringBuilder("EEWによる震度取得要求、").append(q1).toString());
            clearReportFlags();
        } else if (!anyPreviousExistenceEvidence && currentConfirmed && !q1.areaCancelled) {
            if (countIncreased) {
                QuakeAlert alert = QuakeAlert.fromReport(q1);
                this.lastAlert = alert;
                EewHub.notifyPair("kyomoniex", new StringBuilder("新規地震、").append(q1).toString());
                // Notices need a predicted class of 2 or more, or ground motion; otherwise the
                // onset is only logged and not queued.
                if (q1.maxClass >= 2 || hasGroundMotionNearby) {
                    alert = this.lastAlert;
                    // The warning needs maxPga at the threshold. verified marks that it went out,
                    // or was logged inside the EEW window.
                    if (q1.maxPga >= EewHub.getThresholdLevel()) {
                        notifyLatestIfAllowed(alert);
                        q1.verified = true;
                    }
                    if (hasGroundMotionNearby && !q1.pgaWarned) {
                        if (EewHub.isDetectionTweetOn() && !q1.cancelled && q1.maxPga >= EewHub.getThresholdLevel()) {
                            notifyDetailForLatest(alert);
                            // cancelled is set once a detail notice has been attempted. The cancel
                            // paths below send a detail cancel only when it is set.
                            q1.cancelled = true;
                        }
                        if (!q1.held) {
                            synchronized (this.pendingDetections) {
                                this.pendingDetections.add(q1);
                            }
                            q1.held = true;
                        }
                    }
                    clearReportFlags();
                } else {
                    EewHub.notifyPair("kyomoniex", "\t予想震度1以下＆地中加速度を検知していないので、通知保留");
                }
            } else if (this.pendingRequest != null) {
                EewHub.notifyPair("kyomoniex", new StringBuilder("検知->非検知->検知(保留時間内)、").append(q1).toString());
                if (q1.maxPga >= EewHub.getThresholdLevel()) {
                    QuakeAlert latest = QuakeAlert.fromReport(q1);
                    if (!this.pendingRequest.verified) {
                        notifyLatestIfAllowed(latest);
                    }
                    q1.verified = true;
                    if (!q1.pgaWarned && EewHub.isDetectionTweetOn()) {
                        if (!this.pendingRequest.cancelled) {
                            notifyDetailForLatest(latest);
                        }
                        q1.cancelled = true;
                    }
                }
                synchronized (this.pendingDetections) {
                    if (!this.pendingRequest.held) {
                        this.pendingDetections.add(this.pendingRequest);
                    }
                    if (!q1.held) {
                        this.pendingDetections.add(q1);
                    }
                }
                q1.held = true;
                clearReportFlags();
                this.pendingCount = 0;
                this.pendingRequest = null;
            } else {
                // pendingRequest is null here, either never set or already judged by the
                // countdown; q1 is queued only if it is already verified.
                EewHub.notifyPair("kyomoniex", new StringBuilder("検知->非検知->検知(保留時間越え)、").append(q1).toString());
                if (q1.verified && !q1.held) {
                    synchronized (this.pendingDetections) {
                        this.pendingDetections.add(q1);
                    }
                    q1.held = true;
                }
                clearReportFlags();
            }
        } else if (anyPreviousExistenceEvidence && currentConfirmed && !q1.areaCancelled) {
            QuakeAlert alert2 = QuakeAlert.fromReport(q1);
            // Growth refreshes lastAlert and re-sends the warning. Without growth, a warning goes
            // out only if q1 is not yet verified, and a detail notice only if none was attempted.
            if (countIncreased) {
                this.lastAlert = alert2;
                EewHub.notifyPair("kyomoniex", new StringBuilder("\t検知継続、加速度増加、").append(q1).toString());
                if (q1.maxPga >= EewHub.getThresholdLevel()) {
                    notifyLatestIfAllowed(alert2);
                    q1.verified = true;
                    if (EewHub.isDetectionTweetOn() && !q1.pgaWarned) {
                        notifyDetailForLatest(alert2);
                        q1.cancelled = true;
                    }
                }
            } else {
                EewHub.notifyPair("kyomoniex", new StringBuilder("\t検知継続、").append(q1).toString());
                if (q1.maxPga >= EewHub.getThresholdLevel()) {
                    if (!q1.verified) {
                        EewHub.notifyPair("kyomoniex", "\t\t未通知なので通知する");
                        notifyLatestIfAllowed(alert2);
                        q1.verified = true;
                    }
                    if (EewHub.isDetectionTweetOn() && !q1.cancelled && !q1.pgaWarned) {
                        notifyDetailForLatest(alert2);
                        q1.cancelled = true;
                    }
                }
            }
            // Both requests are queued if not already held, so an event seen over two requests
            // appears in pendingDetections through both.
            synchronized (this.pendingDetections) {
                if (!q0.held) {
                    this.pendingDetections.add(q0);
                }
                if (!q1.held) {
                    this.pendingDetections.add(q1);
                }
            }
            q0.held = true;
            q1.held = true;
            clearReportFlags();
        } else if (q1.areaCancelled) {
            EewHub.notifyPair("kyomoniex", new StringBuilder("\t1点赤の誤報と判定、キャンセル ").append(q1).toString());
            CancelQuakeAlert cancel = CancelQuakeAlert.fromReport(q1);
            notifyIfAllowed(cancel);
            if (EewHub.isDetectionTweetOn() && q1.cancelled) {
                notifyDetailIfAllowed(cancel);
            }
        } else if (anyPreviousExistenceEvidence && !currentConfirmed) {
            if (q0.lastChanged && q0.verified && !q0.hasCluster() && !q0.lastEew) {
                EewHub.notifyPair("kyomoniex", new StringBuilder("\t前回検知あり＆今回検知なし、誤報の可能性あり reportCount=").append(q0.reportCount).toString());
            } else {
                EewHub.notifyPair("kyomoniex", new StringBuilder("\t前回検知あり＆今回検知なし reportCount=").append(q0.reportCount).toString());
            }
            this.pendingCount = 9;
            this.pendingRequest = q0;
        } else if (this.pendingCount > 0) {
            this.pendingCount--;
            if (this.pendingCount > 0) {
                EewHub.notifyPair("kyomoniex", new StringBuilder("\t継続検知なく、カウントダウン継続 pendingCount=").append(this.pendingCount).toString());
            } else {
                EewHub.notifyPair("kyomoniex", new StringBuilder("\t継続検知なく、カウントダウン終了 pendingCount=").append(this.pendingCount).toString());
                // The held request is cancelled as a false alarm only if it changed last, had
                // class 2 or more, had no cluster, was not an EEW, and had a warning or detail
                // notice attempted.
                if (this.pendingRequest.lastChanged && this.pendingRequest.maxClass >= 2 && !this.pendingRequest.hasCluster() && !this.pendingRequest.lastEew && (this.pendingRequest.verified || this.pendingRequest.cancelled)) {
                    EewHub.notifyPair("kyomoniex", "\t誤報と判定、キャンセル");
                    CancelQuakeAlert cancelPrevious = CancelQuakeAlert.fromReport(this.pendingRequest);
                    notifyIfAllowed(cancelPrevious);
                    if (EewHub.isDetectionTweetOn() && this.pendingRequest.cancelled) {
                        notifyDetailIfAllowed(cancelPrevious);
                    }
                }
                this.pendingRequest = null;
            }
        } else {
            // Reports are purged only in this idle case, measured from q1's originTime.
            purgeOldReports(q1.originTime);
        }
        // Diagnostic logging for onsets whose last change was marked: either a report without a
        // cluster, or a detect after a previous request that was not detected.
        if (!anyPreviousExistenceEvidence && currentConfirmed && q1.lastChanged) {
            if (q1.reported && !q1.hasCluster()) {
                EewHub.notifyPair("kyomoniex", "\t-----------------検知(report)したが、地中加速度を検知していない--------------------");
                if (q1.leadObservation != null) {
                    EewHub.notifyPair("kyomoniex", q1.leadObservation.toString());
                    EewHub.notifyPair("kyomoniex", "\t--------------------------------------------------------------------------------");
                }
            } else if (q0 != null && !q0.detected && !q1.reported) {
                if (q0.leadObservation != null) {
                    EewHub.notifyPair("kyomoniex", "\t-----------------previousRequest:検知(detect)していない--------------------------");
                    EewHub.notifyPair("kyomoniex", q0.leadObservation.toString());
                }
                if (q1.leadObservation != null) {
                    EewHub.notifyPair("kyomoniex", "\t-----------------newRequest:検知(detect)＆地中加速度も検知------------------------");
                    EewHub.notifyPair("kyomoniex", q1.leadObservation.toString());
                }
                EewHub.notifyPair("kyomoniex", "\t--------------------------------------------------------------------------------");
            }
        }
    }

    /**
     * Each of the four helpers below suppresses its notice while the EEW window covers the alert's
     * time. The two send helpers log the suppressed notice; the two detail helpers also require
     * isTargeted and log nothing.
     */
    private void notifyIfAllowed(CancelQuakeAlert alert) {
        if (this.eewFilter == null || !this.eewFilter.isWithinTime(alert)) {
            EewHub.notifyCancel(alert);
        } else {
            EewHub.notifyPair("kyomoniex", new StringBuilder("#E EEWのため通知無し ").append(EewClock.formatHms(alert.originTime)).append(" ").append(alert.toString()).toString());
        }
    }

    private void notifyLatestIfAllowed(QuakeAlert alert) {
        if (this.eewFilter == null || !this.eewFilter.isWithinTime(alert)) {
            EewHub.notifyWarning(alert);
        } else {
            EewHub.notifyPair("kyomoniex", new StringBuilder("#E EEWのため通知無し ").append(EewClock.formatHms(alert.originTime)).append(" ").append(alert.toString()).toString());
        }
    }

    private void notifyDetailIfAllowed(CancelQuakeAlert alert) {
        if ((this.eewFilter == null || !this.eewFilter.isWithinTime(alert)) && alert.isTargeted()) {
            EewHub.notifyTweet(alert.getTitle());
        }
    }

    private void notifyDetailForLatest(QuakeAlert alert) {
        if ((this.eewFilter == null || !this.eewFilter.isWithinTime(alert)) && alert.isTargeted()) {
            EewHub.notifyTweet(alert.getTitle());
        }
    }

    /**
     * A new borehole report can confirm the latest request after the fact. If that request has no
     * cluster and the report matches its position, the transition is evaluated again together with
     * the request before it.
     */
    private void checkAgain(HoleDetector report) {
        Earthquake q0 = null;
        Earthquake q1 = null;
        synchronized (this.recentRequests) {
            q1 = (Earthquake) this.recentRequests.peekLast();
            if (this.recentRequests.size() >= 2) {
                // With at most two entries, the first is the request before the last.
                q0 = (Earthquake) this.recentRequests.peekFirst();
            }
            // Runs under recentRequests, like addRequest, so a re-check cannot interleave with a
            // new request.
            if (!(q1 == null || q1.hasCluster() || !report.matchPosition(q1))) {
                EewHub.notifyPair("kyomoniex", "地中加速度を検知した地域が、直前のdetect情報と同じ checkAndAddAgain()");
                evaluateTransition(q0, q1);
            }
        }
    }

    /**
     * Scans newest first. It returns false at the first report older than 12000 before eventTime,
     * true at the first position match, and false on reaching a null entry.
     */
    private boolean hasRecentReport(Earthquake request) {
        synchronized (this.reportHistory) {
            for (int i = this.reportHistory.size() - 1; i >= 0; i--) {
                HoleDetector report = (HoleDetector) this.reportHistory.get(i);
                if (report == null) {
                    break;
                } else if (report.getTime() < request.eventTime - 12000) {
                    return false;
                } else if (report.matchPosition(request)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Clearing enabled marks a report as used by an event, so purgeOldReports later sends no
     * status notice for it.
     */
    private void clearReportFlags() {
        synchronized (this.reportHistory) {
            for (int i = 0; i < this.reportHistory.size(); i++) {
                HoleDetector report = (HoleDetector) this.reportHistory.get(i);
                if (report != null && report.enabled != null) {
                    report.enabled = null;
                }
            }
        }
    }

    public void updateEew(EewInfo info) {
        // updateFrom runs with the previous filter, before the info is compared with that filter.
        info.updateFrom(this.lastAlert, this.eewFilter);
        // A different report starts a new EEW only when its reportNum is 1; later numbers of an
        // unseen report fall through and are ignored.
        if (this.eewFilter == null || (!this.eewFilter.isSameReport(info) && info.reportNum == 1)) {
            this.eewFilter = info;
            if (info.intensity >= EewHub.getThresholdLevel()) {
                EewHub.notifyReport(info);
                if (EewHub.isEewTweetOn() && info.isTargeted()) {
                    EewHub.notifyTweet(info.getTitle());
                }
            }
            addRequest(Earthquake.create(info));
            return;
        }
        // A reportNum of -1 counts as later than any number, and once the filter holds -1, no
        // further update of that report passes.
        if (this.eewFilter.isSameReport(info) && this.eewFilter.reportNum != -1 && (this.eewFilter.reportNum < info.reportNum || info.reportNum == -1)) {
            // First-and-final mode reaches here only for the final (-1) report, the first having
            // been sent above. Intensity-change mode sends when the display intensity changes or
            // when stations appear for the first time.
            if ((EewHub.isEewEveryReport() || ((EewHub.isEewFirstAndFinalReport() && info.reportNum == -1) || (EewHub.isEewIntensityChangeReport() && (this.eewFilter.displayIntensity != info.displayIntensity || (this.eewFilter.stationIndices.size() == 0 && info.stationIndices.size() > 0))))) && info.intensity >= EewHub.getThresholdLevel()) {
                EewHub.notifyReport(info);
                if (EewHub.isEewTweetOn() && info.isTargeted()) {
                    EewHub.notifyTweet(info.getTitle());
                }
            }
            // The filter is updated in place, after the notice decision has compared the old and
            // new values.
            this.eewFilter.copyFrom(info);
            addRequest(Earthquake.create(info));
        }
    }

    public void addRequest(Earthquake quake) {
        hasRecentReport(quake);
        synchronized (this.recentRequests) {
            // q0 is the last entry before the append; after trimming, the list holds q0 and quake,
            // or only quake at the start.
            Earthquake q0 = (Earthquake) this.recentRequests.peekLast();
            this.recentRequests.addLast(quake);
            while (this.recentRequests.size() >= 3) {
                this.recentRequests.removeFirst();
            }
            // While recentRequests is held, evaluateTransition takes reportHistory and
            // pendingDetections in turn, never together.
            evaluateTransition(q0, quake);
        }
    }

    public void addReport(HoleDetector report) {
        // Null reports are ignored.
        if (report != null) {
            synchronized (this.reportHistory) {
                this.reportHistory.add(report);
            }
            // Called after reportHistory's lock is released, so recentRequests is never taken
            // while reportHistory is held, matching the lock order of addRequest.
            checkAgain(report);
        }
    }

    /**
     * Looks only at the head, which must be more than 31000 past its receiveTime. An aged head
     * with maxCount 0, or one outside the time rules for the current source, is removed and false
     * returned, so each call drops at most one entry.
     */
    public boolean hasPendingNotification() {
        synchronized (this.pendingDetections) {
            if (!this.pendingDetections.isEmpty()) {
                Earthquake first = (Earthquake) this.pendingDetections.get(0);
                if (31000 < EewClock.currentTime.get() - first.receiveTime) {
                    if (first.maxCount == 0) {
                        this.pendingDetections.remove(0);
                        return false;
                    } else if (EewClock.isWithinThreeHours(first.originTime) || !PlaybackMode.listener.getSource().isTypeThree()) {
                        if (EewClock.isWithinOneDay(first.originTime) || PlaybackMode.listener.getSource().isTypeTwo()) {
                            return true;
                        }
                        this.pendingDetections.remove(0);
                        return false;
                    } else {
                        this.pendingDetections.remove(0);
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Unlike hasPendingNotification, this does not check age; a head with maxCount 0 yields null
     * and stays queued.
     */
    public Earthquake peekPending() {
        // The base request is written under recentRequests; that lock is taken first, as
        // addRequest takes it before pendingDetections.
        synchronized (this.recentRequests) {
            synchronized (this.pendingDetections) {
                if (!this.pendingDetections.isEmpty()) {
                    Earthquake first = (Earthquake) this.pendingDetections.get(0);
                    if (first.maxCount > 0) {
                        // When the head shares the running event's origin, it picks up the event's
                        // maxima before being returned.
                        if (first.sameOrigin(this.baseRequest)) {
                            first.takeMaxFrom(this.baseRequest);
                        }
                        return first;
                    }
                }
                return null;
            }
        }
    }

    /**
     * For each area counted in report, every queued request with the same originTime and no higher
     * pga in that area stops counting it and loses one from maxCount, never going below 0.
     * Example: a queued request with maxCount 2 counting areas 3 and 5, checked against a report
     * counting area 3 at a higher pga, is left with maxCount 1 and only area 5 counted.
     */
    public void reduceRetryCount(Earthquake report) {
        int i = 0;
        while (i < report.areaPga.length) {
            if (report.areaCounted[i]) {
                synchronized (this.pendingDetections) {
                    for (int j = 0; j < this.pendingDetections.size(); j++) {
                        Earthquake other = (Earthquake) this.pendingDetections.get(j);
                        if (other.originTime == report.originTime && other.areaPga[i] <= report.areaPga[i] && other.areaCounted[i]) {
                            other.maxCount = Math.max(other.maxCount - 1, 0);
                            other.areaCounted[i] = false;
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * Removes and returns the head only when its maxCount is above 0. Otherwise it returns null
     * and leaves the head in place for hasPendingNotification to drop once it has aged.
     */
    public Earthquake pollPending() {
        // Locks as peekPending does.
        synchronized (this.recentRequests) {
            synchronized (this.pendingDetections) {
                if (!this.pendingDetections.isEmpty()) {
                    Earthquake first = (Earthquake) this.pendingDetections.get(0);
                    if (first.maxCount > 0) {
                        if (first.sameOrigin(this.baseRequest)) {
                            first.takeMaxFrom(this.baseRequest);
                        }
                        this.pendingDetections.remove(0);
                        return first;
                    }
                }
                return null;
            }
        }
    }
}
