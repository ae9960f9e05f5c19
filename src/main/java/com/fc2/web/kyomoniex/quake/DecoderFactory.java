/*
 * Holds one shared StreamDecoder set through setDecoder. It starts null, so setDecoder must run
 * before open passes any stream to it.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.InputStream;

public class DecoderFactory {
	static StreamDecoder decoder = null;

    public static ValueMapper open(InputStream is, boolean transparentBlack) {
        return decoder.decode(is, transparentBlack);
    }

    public static void setDecoder(StreamDecoder decoder) {
        DecoderFactory.decoder = decoder;
    }
}
