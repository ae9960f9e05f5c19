/*
 * Static switches for playback and borehole mode. setPlaybackMode arms a one-shot request. The
 * next consumePlaybackTarget passes its time and index to EewClock.tryUpdate, disarms the request
 * and returns the result; later calls return null until it is armed again.
 */
package com.fc2.web.kyomoniex.quake;

public class PlaybackMode {
    public static TimeSyncManager listener;
    private static boolean playbackPending = false;
    private static long targetTime = 0;
    private static int targetIndex = 0;
    private static boolean boreholeMode = false;

    public static String consumePlaybackTarget() {
        if (playbackPending) {
            EewHub.notifyPair("kyomoniex","playback targetTime=" + targetTime);
            String result = EewClock.tryUpdate(targetTime, targetIndex);
            playbackPending = false;
            return result;
        }
        return null;
    }

    public static void setBoreholeMode(boolean enabled) {
        boreholeMode = enabled;
        EewHub.notifyPair("kyomoniex","set Borehole mode=" + boreholeMode);
    }

    public static void setPlaybackMode(boolean enabled, long startTime, int minuteIndex) {
        playbackPending = enabled;
        targetTime = startTime;
        targetIndex = minuteIndex;
        EewHub.notifyPair("kyomoniex","set playback mode targetTime=" + targetTime);
    }

    public static void setBoreholeModeIfIdle(boolean enabled) {
        // consumePlaybackTarget does not reset targetIndex, so after a playback with a nonzero
        // index this stays blocked until setPlaybackMode is called with 0.
        if (targetIndex == 0) {
            boreholeMode = enabled;
        }
    }

    public static boolean isBoreholeMode() {
        return boreholeMode;
    }
}
