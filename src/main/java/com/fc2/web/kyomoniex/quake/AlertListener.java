package com.fc2.web.kyomoniex.quake;

public interface AlertListener {
    /**
     * map is null when the request ended with a status error.
     */
    void onAlert(final ValueMapper map);
}
