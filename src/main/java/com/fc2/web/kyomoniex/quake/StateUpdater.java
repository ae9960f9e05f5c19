/*
 * Processes each new Earthquake against the previous one: a same-origin predecessor is merged into
 * it. When the announcement changed or was updated, a QuakeReport is published; the quake notice,
 * the optional tweet and the log follow only when maxPga or pgaBase reaches the threshold level.
 * The current quake always becomes previous, whether or not anything was sent.
 */
package com.fc2.web.kyomoniex.quake;

public class StateUpdater {
    Earthquake previous = null;

    public void update(Earthquake current) {
        if (previous != null && previous.sameOrigin(current)) {
            current.mergeFrom(previous);
        }

        if (current.jmaChanged || current.jmaUpdated) {
            QuakeReport report = QuakeReport.fromAnnouncement(current);
            EewHub.notifyQuakeUpdate(report);

            if (current.maxPga >= EewHub.getThresholdLevel() || current.pgaBase >= EewHub.getThresholdLevel()) {
                EewHub.notifyQuake(report);

                if (EewHub.isIntensityTweetOn()) {
                    if (EewHub.isImageTweetOn()) {
                        if (report.revised && report.isNearby()) {
                            EewHub.notifyImageTweet(report.getFullText(),current.alert);
                        }
                    } else {
                        if (report.revised && report.isNearby()) {
                            EewHub.notifyTweet(report.getFullText());
                        }
                    }
                }

                if (EewHub.isServerSwitching()) {
                    current.logSummary();
                }
            }
        }

        previous = current;
    }
}
