/*
 * Callback for the acmap load when altChannel is set. With automatic wave display on, a loaded
 * image first updates the point selection through analyzePixels. It then waits at the analyzer's
 * barrier, so the six band loads, which also wait there, sample the updated points. After that it
 * is sampled like the others.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;

class WaveListener implements LoadCallback {
    final VrespAnalyzer analyzer;

    WaveListener(final VrespAnalyzer analyzer) {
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
        if (AppConfig.automaticWaveDisplay.getBoolean()) {
            this.analyzer.analyzePixels(bitmap);
        }
        // Interrupts and a broken barrier are ignored, and sampling goes on.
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
