/*
 * Callback interface with one method, called once per finished PS-wave request.
 */
package com.fc2.web.kyomoniex.quake;

public interface PsWaveListener {
    /**
     * map is null when the request ended with a status error.
     */
    void onPsWaveImage(final ValueMapper map);
}
