package com.fc2.web.kyomoniex;

import android.graphics.Rect;

class ScreenRect {
	Rect bounds;
	int index;

	/**
	 * Copies CellBounds edges into an Android Rect and keeps the given index alongside.
	 */
	ScreenRect(com.fc2.web.kyomoniex.quake.CellBounds rect,int index) {
		bounds = new Rect(rect.left, rect.top, rect.right, rect.bottom);
		this.index=index;
	}
}
