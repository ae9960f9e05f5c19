/*
 * Probes the host with a request stamped offsetMs ahead of the estimated clock. On load, offsetMs
 * is added to the offset, which then becomes the new min ta. On an error status, min ta drops 10
 * ms when the offset trails it by more than 500 ms.
 */
package com.fc2.web.kyomoniex.quake;

public class PassiveTimeAdjustTask extends UrlLoader implements Runnable {
    int offsetMs;

    @Override
    protected void onStatusError(int statusCode) {
        if (host.getOffsetMillis() < host.getMinTa() - 500) {
            int lowered = host.getMinTa() - 10;
            host.setMinTa(lowered);
        }
        EewHub.notifyPair("kyomoniex", "#PTA " + host.describe() + " F, ta=" + host.getOffsetMillis() + ", lta=" + host.getMinTa());
    }

    @Override
    protected void onLoaded(ValueMapper defaultInput) {
        host.addOffset(offsetMs);
        host.setMinTa(host.getOffsetMillis());
        EewHub.notifyPair("kyomoniex", "#PTA " + host.describe() + " P, ta=" + host.getOffsetMillis() + ", at=" + offsetMs + ", lta=" + host.getMinTa());
    }

    @Override
    public void run() {
        // Never below 10 ms; for example, an estimate of 250 with an offset of 100 gives 150.
        offsetMs = Math.max(10, host.currentEstimate() - host.getOffsetMillis());
        load(host.buildUrlWithQuery(EewClock.estimateNow() + offsetMs, "tav"), false);
    }
}
