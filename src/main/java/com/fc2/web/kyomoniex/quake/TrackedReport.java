/*
 * Pairs an earthquake report with a set named seen, which starts empty.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.HashSet;

class TrackedReport {
	final Earthquake report;
	public HashSet seen;
	
	TrackedReport(Earthquake report){
		this.report = report;
		this.seen = new HashSet();
	}
}
