package com.fc2.web.kyomoniex.quake;

/**
 * Static forwarders to one shared ColorApi. Call setDelegate first, because every call
 * dereferences delegate.
 */
public class ColorBridge {
    static ColorApi delegate = null;
    static int clampValue(int v) { return delegate.decodeValue(v); }
    static int interpolate(int a, int b, int ratio, int scale) { return delegate.interpolate(a, b, ratio, scale); }
    public static void setDelegate(ColorApi d) { delegate = d; }
    static int encodeValue(int v) { return delegate.scaleValue(v); }
    static int scaleValue(int v) { return delegate.encodeValue(v); }
    static int decodeValue(int v) { return delegate.clampValue(v); }
}
