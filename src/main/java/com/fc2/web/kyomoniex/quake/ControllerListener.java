package com.fc2.web.kyomoniex.quake;

class ControllerListener implements AlertListener {
    final TimeSyncManager manager;

    ControllerListener(TimeSyncManager owner) {
        this.manager = owner;
    }

    /**
     * Every alert response is passed straight to EewHub.notifyPsWaveImage.
     */
    @Override
    public void onAlert(ValueMapper map) {
        EewHub.notifyPsWaveImage(map);
    }
}
