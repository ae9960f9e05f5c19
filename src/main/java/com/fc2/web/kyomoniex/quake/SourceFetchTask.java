/*
 * Times one request to its host source. run asks for an image an hour behind the estimated server
 * time. onLoaded or onStatusError then stores the elapsed milliseconds as the source's deadline
 * and reports the outcome through EewHub.notifyPair.
 */
package com.fc2.web.kyomoniex.quake;

public class SourceFetchTask extends UrlLoader implements Runnable {
	
	int sourceType;
	String url;
	long startTime;
	int failCount = 0;
	
	@Override
	protected void onStatusError(int status) {
        // startTime switches here from the request's start instant to its elapsed duration.
        startTime = System.currentTimeMillis() - startTime;
        this.setFirstAttempt(false);
        host.setDeadline(startTime);
        EewHub.notifyPair("kyomoniex", "#SRC F "+host.describe());
        this.failCount++;
	}
	
	@Override
	protected void onLoaded(ValueMapper response) {
        startTime = System.currentTimeMillis() - startTime;
        this.setFirstAttempt(true);
        host.setDeadline(startTime);
        EewHub.notifyPair("kyomoniex", "#SRC L "+host.describe()+" Latency="+host.getAdjustedDeadline());
        this.failCount = 0;
	}
	
	public boolean isReady(){
        // Ready only when the latest request has loaded and took at most 2000 ms.
        return (startTime>2000) ? false : firstAttempt;
	}
	
	public void setSourceType(int type) {
		this.sourceType = type;
	}
	
	public boolean isStuck(){
		// Stuck from the 21st consecutive failure, since onLoaded clears the count.
		return (failCount>20) ? true : false;
	}
	
	@Override
    public void run() {
        this.setFirstAttempt(false);
        long t = EewClock.estimateNow() - 3600000l;
        this.url = host.buildUrlWithQuery(t, "src");
        startTime = System.currentTimeMillis();
        this.load(url,false);
    }
}
