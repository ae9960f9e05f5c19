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
	public int clampValue(int color) {
		return Color.alpha(color);
	}
	
	@Override
	public int interpolate(int alpha, int red, int green, int blue) {
		return Color.argb(alpha, red, green, blue);
	}
	
	@Override
	public int encodeValue(int color) {
		return Color.red(color);
	}
	
	@Override
	public int scaleValue(int color) {
		return Color.green(color);
	}
	
	@Override
	public int decodeValue(int color) {
		return Color.blue(color);
	}
}
