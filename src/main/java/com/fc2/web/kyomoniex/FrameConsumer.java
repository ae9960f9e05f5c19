/*
 * Receiver for stored frames that FrameHistory replays one at a time.
 */
package com.fc2.web.kyomoniex;

interface FrameConsumer {
    void accept(final WaveStateList frame);
}
