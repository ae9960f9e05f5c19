/*
 * Collects the indexes of the points that share one level, for buildMessage's per-level lists.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;

class LevelBucket {
	ArrayList indexes;
	final QuakeReport owner;
	
	LevelBucket(final QuakeReport owner) {
		this.owner = owner;
		this.indexes = new ArrayList();
	}
}
