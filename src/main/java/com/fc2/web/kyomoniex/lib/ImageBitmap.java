/*
 * Holds a decoded Bitmap as a ValueMapper whose map(x, y) returns the ARGB pixel there. It also
 * exposes the shared decoder that creates these objects from streams.
 */
package com.fc2.web.kyomoniex.lib;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fc2.web.kyomoniex.quake.StreamDecoder;
import com.fc2.web.kyomoniex.quake.ValueMapper;

public class ImageBitmap extends ValueMapper {
    /**
     * Single shared decoder; StreamBitmapDecoder serialises decoding on itself.
     */
    public static final StreamDecoder decoder = new StreamBitmapDecoder();
 
    // Copies the bitmap, turning opaque black pixels fully transparent.
    static Bitmap makeBlackTransparent(Bitmap origin) {
        int h = origin.getHeight();
        int w = origin.getWidth();
        Bitmap transparent = Bitmap.createBitmap(w, h,
            Bitmap.Config.ARGB_8888);

        for(int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                int color = origin.getPixel(x, y);
                // Only exact opaque black matches; near-black or partly transparent black pixels
                // are copied unchanged.
                if(color == Color.argb(255, 0, 0, 0)) {
                    color = Color.argb(0, 0, 0, 0);
                }
                transparent.setPixel(x, y, color);
            }
        }
        return transparent;
    }

    @Override
    public int map(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

     /**
      * Set by StreamBitmapDecoder right after construction.
      */
     Bitmap bitmap;
}
