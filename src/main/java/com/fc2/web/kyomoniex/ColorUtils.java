package com.fc2.web.kyomoniex;

import android.graphics.Color;

import com.fc2.web.kyomoniex.quake.ColorApi;

/** 色値演算のためのラッパ
 * 
 */

class ColorUtils implements ColorApi {
	
	/**
	 * Each method delegates to android.graphics.Color, so ColorApi users work with packed ARGB
	 * ints.
	 */
	@Override
	public int alpha(int color) {
		return Color.alpha(color);
	}
	
	@Override
	public int argb(int alpha, int red, int green, int blue) {
		return Color.argb(alpha, red, green, blue);
	}
	
	@Override
	public int red(int color) {
		return Color.red(color);
	}
	
	@Override
	public int green(int color) {
		return Color.green(color);
	}
	
	@Override
	public int blue(int color) {
		return Color.blue(color);
	}
}
