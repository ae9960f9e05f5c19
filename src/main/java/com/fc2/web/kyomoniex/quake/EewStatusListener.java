/*
 * Receives statuses from the twitter4j stream. For each post whose author id is in
 * EewFeed.followIds, it parses the post with EewInfo.fromStatus, logs the description through
 * EewHub and passes the alert to EewFeed.dispatch. Posts are ignored while followIds is null or
 * when parsing gives null.
 */
package com.fc2.web.kyomoniex.quake;

import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;

class EewStatusListener implements StatusListener {
    @Override
    public void onStatus(Status status) {
        long userId = status.getUser().getId();
        if (EewFeed.followIds != null) {
            for (long followId : EewFeed.followIds) {
                if (followId == userId) {
                    EewInfo alert = EewInfo.fromStatus( status);
                    if (alert != null) {
                        EewHub.notifyPair("kyomoniex", status.getUser().getScreenName() + ": " + alert.describe());
                        EewFeed.dispatch(alert);
                    }
                }
            }
        }
    }

    @Override
    public void onException(Exception e) {
        // Stream errors are only printed, and the remaining callbacks do nothing.
        e.printStackTrace();
    }

    @Override
    public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
    }

    @Override
    public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
    }

    @Override
    public void onScrubGeo(long userId, long upToStatusId) {
    }

    @Override
    public void onStallWarning(StallWarning warning) {
    }
}
