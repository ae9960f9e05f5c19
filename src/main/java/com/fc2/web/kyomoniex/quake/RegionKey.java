package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.PlaceNameReceiver;

/**
 * One station of the locator: prefName and stationName are its names as LocalizedText picks them
 * (prefecture, station), region the spoken name of its MapData area, rowIndex and colIndex its
 * board pixel (x, y) and gridIndex its MapData.names index.
 */
public class RegionKey implements PlaceNameReceiver {
    private String prefName;
    private String stationName;
    private String region;
    private int rowIndex;
    private int colIndex;
    /**
     * Starts as -1.
     */
    private int gridIndex = -1;

    RegionKey(String region, int rowIndex, int colIndex, int gridIndex) {
        this.region = region;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.gridIndex = gridIndex;
    }

    @Override
    public void setPrimaryName(String name) {
        this.prefName = name;
    }

    @Override
    public void setSecondaryName(String name) {
        this.stationName = name;
    }

    String getPrefName() {
        return this.prefName;
    }

    String getStationName() {
        return this.stationName;
    }

    String getRegion() {
        return this.region;
    }

    String describe() {
        return new StringBuilder(String.valueOf(this.prefName)).append(" ").append(this.stationName).toString();
    }

    int getGridIndex() {
        return this.gridIndex;
    }

    /**
     * Keys are equal when prefName and stationName have the same text. hashCode uses that text,
     * so equal keys always hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof RegionKey)
                && (this.prefName == null ? ((RegionKey) obj).prefName == null : this.prefName.equals(((RegionKey) obj).prefName))
                && (this.stationName == null ? ((RegionKey) obj).stationName == null : this.stationName.equals(((RegionKey) obj).stationName));
    }

    int getRowIndex() {
        return this.rowIndex;
    }

    int getColIndex() {
        return this.colIndex;
    }

    @Override
    public int hashCode() {
        // A null field appears as "null" in the hashed text.
        return new StringBuilder(String.valueOf(this.prefName)).append(this.stationName).toString().hashCode();
    }
}
