/*
 * Decodes an image stream into an ImageBitmap, optionally clearing opaque black pixels, and
 * returns null when the stream cannot be decoded.
 */
package com.fc2.web.kyomoniex.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fc2.web.kyomoniex.quake.StreamDecoder;
import com.fc2.web.kyomoniex.quake.ValueMapper;

import java.io.InputStream;

class StreamBitmapDecoder implements StreamDecoder {
    @Override
    public ValueMapper decode(InputStream input, boolean transparentBlack) {
        ImageBitmap image = new ImageBitmap();
        Bitmap bitmap;
        // Serialised on this decoder, which is shared as ImageBitmap.decoder, so only one stream
        // decodes at a time; the pixel copy below runs outside the lock.
        synchronized(this) {
            bitmap = BitmapFactory.decodeStream(input);
        }

        if (bitmap != null) {
            // Black is only made transparent on API levels 19 to 22.
            if(transparentBlack
                && android.os.Build.VERSION_CODES.LOLLIPOP_MR1
                    >= android.os.Build.VERSION.SDK_INT
                && android.os.Build.VERSION.SDK_INT
                    >= android.os.Build.VERSION_CODES.KITKAT) {
                image.bitmap = ImageBitmap.makeBlackTransparent(bitmap);
            }
            else {
                image.bitmap = bitmap;
            }
        }
        else {
            image.bitmap = null;
            image = null;
        }
        return image;
    }
}
