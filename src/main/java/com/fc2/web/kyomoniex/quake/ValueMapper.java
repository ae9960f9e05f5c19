/*
 * Maps an x value and an index to an int; StreamDecoder implementations return it.
 */
package com.fc2.web.kyomoniex.quake;

public abstract class ValueMapper {
    public abstract int map(int x, int index);
}
