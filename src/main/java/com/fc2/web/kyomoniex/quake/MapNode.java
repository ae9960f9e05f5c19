/*
 * Holds one MapData cell: its lowest-coordinate corner, the four quadrant zone ids filled by
 * setData, and the neighbouring node ids.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;

public class MapNode
{
    public int x;
    public int y;
    public int[] zones;
    public ArrayList neighbors;

    void setData(int posX, int posY, int k0, int k1, int k2, int k3)
    {
        this.x = posX;
        this.y = posY;
        this.zones = new int[4];
        this.zones[0] = k0;
        this.zones[1] = k1;
        this.zones[2] = k2;
        this.zones[3] = k3;
    }
}
