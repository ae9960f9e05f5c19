/*
 * Load callback for the six band loads when altChannel is set. A loaded image waits at the
 * analyzer's shared barrier before it is sampled, and a failed load counts toward the round's
 * completion.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;

class BarrierListener implements LoadCallback {
    final VrespAnalyzer analyzer;

    BarrierListener(final VrespAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void onError() {
        if (this.analyzer.tryFinish()) {
            this.analyzer.view.onFrame((WaveStateList)null);
        }
    }

    @Override
    public void onLoaded(final Bitmap bitmap, final ArrayList samples) {
        // Interrupts and a broken barrier are ignored, so sampling still runs without the wait.
        try {
            if (this.analyzer.barrier != null) {
                this.analyzer.barrier.await();
            }
        } catch (final InterruptedException ex) {
        } catch (final BrokenBarrierException ex2) {
        }
        this.analyzer.processBitmap(bitmap, samples);
    }
}
