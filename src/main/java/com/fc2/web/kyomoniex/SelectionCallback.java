/*
 * Callback for items being added to or removed from a selection.
 */
package com.fc2.web.kyomoniex;

interface SelectionCallback {
	public void onItemAdded(AbstractVibrator theItem);
	public void onItemRemoved(AbstractVibrator theItem);
}
