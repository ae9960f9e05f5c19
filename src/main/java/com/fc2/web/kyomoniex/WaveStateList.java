/*
 * Wraps an untyped list of WaveState entries and can reorder it to follow a PointSelection.
 */
package com.fc2.web.kyomoniex;

import android.util.SparseIntArray;

import java.util.ArrayList;

class WaveStateList {
	ArrayList list = null;

	WaveStateList(ArrayList list) {
		this.list = list;
	}
	
	int size() {
		return list.size();
	}
	
	WaveState getState(int i) {
		return (WaveState) list.get(i);
	}
	
	/**
	 * Returns one slot per selected id, in selection order. Each slot holds the state whose
	 * sourceId matches, or null if none does. A repeated id fills only its last slot, and an empty
	 * selection returns an empty list.
	 */
	WaveStateList selectByIds(PointSelection ids) {
		final ArrayList output = new ArrayList();
		if (ids.size() > 0) {
			final SparseIntArray map = new SparseIntArray();
			
			for (int i = 0; i < ids.size(); ++i) {
				int id = ids.getPointId(i);
				map.put(id, i);
				output.add(null);
			}

			for (int n = 0; n < list.size(); ++n) {
				final WaveState state = (WaveState) list.get(n);
				
				int index = map.get(state.sourceId, -1);
						
				if (index!=-1) {
					output.set(index, state);
				}
			}

			return new WaveStateList(output);
		} else {
			return new WaveStateList(new ArrayList());
		}
	}
}
