package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.PlaceNameReceiver;

/**
 * One station of the locator: prefCode and stationName are its names as LocalizedText picks them
 * (prefecture, station), region the spoken name of its MapData area, rowIndex and colIndex its
 * board pixel (x, y) and gridIndex its MapData.names index.
 */
public class RegionKey implements PlaceNameReceiver {
    private String prefCode;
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
        this.prefCode = name;
    }

    @Override
    public void setSecondaryName(String name) {
        this.stationName = name;
    }

    String getPrefCode() {
        return this.prefCode;
    }

    String getStationName() {
        return this.stationName;
    }

    String getRegion() {
        return this.region;
    }

    String describe() {
        return new StringBuilder(String.valueOf(this.prefCode)).append(" ").append(this.stationName).toString();
    }

    int getGridIndex() {
        return this.gridIndex;
    }

    /**
     * Keys are equal when prefCode and stationName have the same text. hashCode uses that text,
     * so equal keys always hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof RegionKey)
                && (this.prefCode == null ? ((RegionKey) obj).prefCode == null : this.prefCode.equals(((RegionKey) obj).prefCode))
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
        return new StringBuilder(String.valueOf(this.prefCode)).append(this.stationName).toString().hashCode();
    }
}
