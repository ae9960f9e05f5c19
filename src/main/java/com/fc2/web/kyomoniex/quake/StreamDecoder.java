/*
 * Turns an input stream into a ValueMapper; DecoderFactory.open calls it.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.InputStream;

public interface StreamDecoder {
	ValueMapper decode(InputStream is, boolean transparentBlack);
}
