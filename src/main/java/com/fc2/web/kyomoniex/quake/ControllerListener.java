package com.fc2.web.kyomoniex.quake;

class ControllerListener implements PsWaveListener {
    final TimeSyncManager manager;

    ControllerListener(TimeSyncManager owner) {
        this.manager = owner;
    }

    /**
     * Every P/S wave image is passed straight to EewHub.notifyPsWaveImage.
     */
    @Override
    public void onPsWaveImage(ValueMapper map) {
        EewHub.notifyPsWaveImage(map);
    }
}
