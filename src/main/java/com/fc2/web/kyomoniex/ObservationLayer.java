/*
 * Holds the best renderer offered for one alert, stamped with the alert's origin time, and draws
 * reports into it.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;

import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;

class ObservationLayer {
	ObservationLayer(final KyoshinMonitorEx monitor,
			final QuakeAlert alert) {
		this.monitor = monitor;
		this.layer = null;
		this.timestamp = 0L;
		this.priority = 0;
		this.timestamp = alert.originTime;
	}

	/**
	 * Needs a prior offer, since layer starts as null.
	 */
	Bitmap render(final QuakeReport report) {
		monitor.fillRendererWithEvent(this.layer, report);
		this.layer.render();
		return this.layer.getBuffer();
	}
	/**
	 * Keeps the renderer with the highest priority. The first offer is always taken and a tie
	 * keeps the current one; for example, offers at 2, 2 and 3 keep the first, then the third.
	 */
	void offer(final SeismicMapRenderer renderer, final int priority) {
		if (priority > this.priority || this.layer == null) {
			this.layer = renderer;
			this.priority = priority;
		}
	}

	long timestamp;
	SeismicMapRenderer layer;
	int priority;
	final KyoshinMonitorEx monitor;

}
