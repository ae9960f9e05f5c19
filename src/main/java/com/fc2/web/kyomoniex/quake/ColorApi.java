package com.fc2.web.kyomoniex.quake;

/**
 * Integer operations that ColorBridge forwards to; all take and return plain ints.
 */
public interface ColorApi {
    int clampValue(int v);
    int interpolate(int a, int b, int ratio, int scale);
    int encodeValue(int v);
    int scaleValue(int v);
    int decodeValue(int v);
}
