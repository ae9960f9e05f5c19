/*
 * Draws a replayed frame into a GraphView, one row per state, then moves on to the next column.
 */
package com.fc2.web.kyomoniex;

class FrameDrawer implements FrameConsumer {
    final GraphView view;

    FrameDrawer(final GraphView view) {
        this.view = view;
    }

    @Override
    public void accept(final WaveStateList frame) {
        for (int i = 0; i < frame.size(); ++i) {
            final WaveState waveState = frame.getState(i);
            // A null state still passes null to drawCurve, which draws nothing but moves down a
            // row, so later rows stay aligned.
            float[] spectrum = null;
            if (waveState != null) {
                spectrum = waveState.computeSpectrum();
            }
            this.view.drawCurve(spectrum);
        }
        this.view.advanceScroll();
    }
}
