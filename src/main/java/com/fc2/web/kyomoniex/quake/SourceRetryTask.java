/*
 * Binary-searches a source's offset. Each run probes the midpoint of targetA and targetB; a
 * successful load moves targetA there and a failure moves targetB. adjust stops the search once
 * they are within 100 ms. It then commits targetA minus 100 as offset and stale limit, with the
 * average latency as deadline, or restores retryOffset when no probe succeeded.
 */
package com.fc2.web.kyomoniex.quake;

public class SourceRetryTask extends UrlLoader implements Runnable {

	int targetA;
	int targetB;
	int retryOffset;
	int sampleCount;
	public boolean found = false;
	public boolean retry = false;
	long totalLatency = 0L;
	long startTime = System.currentTimeMillis();
	
	private long averageLatency() {
        // Called only from adjust while sampleCount is above 0.
        return this.totalLatency / this.sampleCount;
    }
	
	public void resetSampleCount() {
		this.sampleCount = 0;
	}
	
	@Override
	protected void onStatusError(int status) {
		this.setFirstAttempt(true);
		targetB = host.getOffsetMillis();
		adjust();
	}
	
	public void setRange(int a, int b) {
        this.targetA = a;
        this.targetB = b;
    }
	
	@Override
	protected void onLoaded(ValueMapper response) {
        // This elapsed time feeds totalLatency; failed probes add nothing.
        startTime = System.currentTimeMillis() - startTime;
        EewHub.notifyResponse(response);
        EewHub.notifyTime(this.host.getOffsetTime(EewClock.estimateNow()));
        this.setFirstAttempt(true);
        targetA = host.getOffsetMillis();
        sampleCount++;
        totalLatency += startTime;
        EewHub.notifyFetchEnd();
        adjust();
	}
	
	void adjust() {
        if (Math.abs(targetB - targetA) < 100) {
            if (this.sampleCount > 0) {
            	host.reset();
                targetA = targetA - 100;
                host.setOffsetMillis(targetA);
                host.setStaleLimit(targetA);
                // minTa only moves up: with minTa -10000 and targetA -3100, minTa becomes -3100.
                if (targetA >= host.getMinTa()) {
                	host.setMinTa(targetA);
                }
                found = true;
                long lat = averageLatency();
                host.setDeadline(lat);
                EewHub.notifyPair("kyomoniex", "#TA "+host.describe()+" FN ta="+targetA+" latency="+lat);
            } else {
            	host.setOffsetMillis(retryOffset);
                retry = true;
                EewHub.notifyPair("kyomoniex", "#TA "+host.describe()+" RETRY PC=0 ta="+targetA);
            }
        }
    }
	
	public void setRetryOffset(int offset) {
        this.retryOffset = offset;
    }
	
	@Override
	public void run() {
		this.countRetry();
        this.found = false;
        this.retry = false;
		// targetA -10000 and targetB 0 give -5000, which is sent as ta=5000.
		int middle = (targetA + targetB) / 2;
        host.setOffsetMillis(middle);
        String url = host.buildUrlWithQuery(EewClock.estimateNow(),"ta="+Math.abs(host.getOffsetMillis()));
        startTime = System.currentTimeMillis();
        load(url,true);
	}
	
}
