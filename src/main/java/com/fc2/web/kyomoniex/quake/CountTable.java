/*
 * Accumulates per-area, per-bin counts across four rotating slots; writes and clears touch only
 * the slot that SlotStats.slot selects, while sumOverSlots adds all four.
 */
package com.fc2.web.kyomoniex.quake;

public class CountTable {
    public int[][][] counts;

    public CountTable() {
        // Dimensions are 65 areas, 4 slots and 16 bins.
        this.counts = new int[65][4][16];
    }

    public int sumOverSlots(int area, int bin) {
        int sum = 0;
        for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            sum += this.counts[area][slotIndex][bin];
        }
        return sum;
    }

    public void clearSlot() {
        for (int area = 0; area < 65; ++area) {
            for (int bin = 0; bin < 16; ++bin) {
                this.counts[area][SlotStats.slot][bin] = 0;
            }
        }
    }

    public void addCount(int area, int bin, int value) {
        this.counts[area][SlotStats.slot][bin] += value;
    }
}
