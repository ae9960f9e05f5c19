/*
 * Fetches station data for the quake pending in a QuakeTracker. run peeks at the pending quake and
 * requests its URL. onLoaded then calls pollPending, fills that quake's points from the loaded
 * values and passes it to the StateUpdater, printing any error instead of throwing it. setSource
 * must come before run.
 */
package com.fc2.web.kyomoniex.quake;

public class ReportLoader extends UrlLoader implements Runnable {
	StateUpdater listener;
	QuakeTracker source;
	
	public void setListener(final StateUpdater listener) {
		this.listener = listener;
	}
	
	public void setSource(final QuakeTracker source) {
		this.source = source;
	}
	
	@Override
	protected void onLoaded(final ValueMapper valueMapper) {
		this.setFirstAttempt(true);
		try {
			final Earthquake pendingQuake = this.source.pollPending();
			if (pendingQuake != null) {
				pendingQuake.readPoints(valueMapper);
				this.listener.update(pendingQuake);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	protected void onStatusError(final int statusCode) {
		this.setFirstAttempt(true);
	}
	
	@Override
	public void run() {
		this.countRetry();
		final Earthquake pendingQuake = this.source.peekPending();
		// The request uses the pending event time plus 6000, built into a "jma_s" URL by the host.
		final long reportTime = pendingQuake.eventTime + 6000L;
		this.load(this.host.buildUrl("jma_s", reportTime), false);
	}
}
