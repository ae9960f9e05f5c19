/*
 * Single-method callback that receives an untyped ArrayList of items.
 */
package com.fc2.web.kyomoniex;

import java.util.ArrayList;

interface ListCallback {
	void onItemsLoaded(ArrayList items);
}
