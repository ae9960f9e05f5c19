/*
 * An ArrayList of station indices that also carries the monitor it belongs to.
 */
package com.fc2.web.kyomoniex;

import java.util.ArrayList;

class ObservationPointList
extends ArrayList<Integer> {
	ObservationPointList(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	final KyoshinMonitorEx monitor;
}
