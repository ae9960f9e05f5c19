package com.fc2.web.kyomoniex;

import android.graphics.Rect;

class ScreenRect {
	Rect bounds;
	int color;

	/**
	 * Copies CellBounds edges into an Android Rect and keeps the given colour alongside.
	 */
	ScreenRect(com.fc2.web.kyomoniex.quake.CellBounds rect,int color) {
		bounds = new Rect(rect.left, rect.top, rect.right, rect.bottom);
		this.color=color;
	}
}
