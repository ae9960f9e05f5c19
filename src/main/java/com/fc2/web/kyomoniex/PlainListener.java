package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Processes each image as it loads. The failure that completes the run sends a null frame so the
 * view redraws from history.
 */
class PlainListener implements LoadCallback {
    final VrespAnalyzer analyzer;

    PlainListener(final VrespAnalyzer analyzer) {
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
        this.analyzer.processBitmap(bitmap, samples);
    }
}
