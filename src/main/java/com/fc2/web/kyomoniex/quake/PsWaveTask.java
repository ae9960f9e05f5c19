/*
 * Loads a PS-wave image and passes the decoded values to the one registered listener. run() builds
 * the URL for the estimated current time and keeps it in url, while requestImage builds it for a
 * caller-given time. Both outcomes reset the first-attempt flag before calling the listener. A
 * status error calls the listener with null, and only a successful load goes on to notifyFinished.
 * The listener may stay null, in which case results are dropped.
 */
package com.fc2.web.kyomoniex.quake;

public class PsWaveTask extends UrlLoader implements Runnable {
    @Override
    protected void onStatusError(final int code) {
        // Resetting the flag here, as onLoaded also does, lets the next load start as a first
        // attempt whichever way this one ended.
        this.setFirstAttempt(true);
        if (this.listener != null) {
            this.listener.onPsWaveImage(null);
        }
    }
    
    public void requestImage(long requestTime) {
        // Unlike run(), this does not store the built URL in url.
        this.load(host.buildUrl("pswave", requestTime), true);
    }
    
    public void setListener(final PsWaveListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onLoaded(final ValueMapper values) {
        this.setFirstAttempt(true);
        if (this.listener != null) {
            this.listener.onPsWaveImage(values);
        }
        this.notifyFinished();
    }
    
    @Override
    public void run() {
        // Builds the URL for the estimated current time and keeps it in url.
        this.url = host.buildPswaveUrl(EewClock.estimateNow());
        this.load(this.url, true);
    }

    private String url = null;
    private PsWaveListener listener = null;
}
