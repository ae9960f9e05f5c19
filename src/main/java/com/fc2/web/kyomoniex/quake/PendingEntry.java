/*
 * Holds one area, point and level entry that mergeAreaDiffs keeps unless an earlier report already
 * had it.
 */
package com.fc2.web.kyomoniex.quake;

public class PendingEntry {
	String area;
	ObservationPoint point;
	int level;
	final QuakeReport owner;
	
	PendingEntry(final QuakeReport owner, final String area, final ObservationPoint point, final int level) {
		this.owner = owner;
		this.area = area;
		this.point = point;
		this.level = level;
	}
}
