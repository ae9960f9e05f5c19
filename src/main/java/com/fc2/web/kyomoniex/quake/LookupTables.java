package com.fc2.web.kyomoniex.quake;

/**
 * Builds MapData's per-pixel station locator (issue 12). Until then nothing is registered, so
 * MapData falls back to its quadrant table.
 */
class LookupTables {
    static void registerTables() {
    }
}
