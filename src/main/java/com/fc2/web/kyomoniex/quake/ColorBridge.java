/*
 * Gives quake code colour arithmetic through static calls, with the implementation supplied at run
 * time.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Static forwarders to one shared ColorApi. Call setDelegate first, because every call
 * dereferences delegate.
 */
public class ColorBridge {
    /**
     * Static, so one delegate serves every caller, and each setDelegate call replaces it.
     */
    static ColorApi delegate = null;
    static int blue(int v) { return delegate.blue(v); }
    static int argb(int alpha, int red, int green, int blue) { return delegate.argb(alpha, red, green, blue); }
    public static void setDelegate(ColorApi d) { delegate = d; }
    static int green(int v) { return delegate.green(v); }
    static int red(int v) { return delegate.red(v); }
    static int alpha(int v) { return delegate.alpha(v); }
}
