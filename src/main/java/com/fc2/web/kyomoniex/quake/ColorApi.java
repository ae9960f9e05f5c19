/*
 * Declares the five packed-ARGB colour operations that quake code reaches through ColorBridge.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * The android.graphics.Color operations on packed ARGB ints that ColorBridge forwards to.
 */
public interface ColorApi {
    int alpha(int color);
    int argb(int alpha, int red, int green, int blue);
    int red(int color);
    int green(int color);
    int blue(int color);
}
