package com.fc2.web.kyomoniex.quake;

public class SlotStats {
    public static CountTable hits = new CountTable();
    public static CountTable misses = new CountTable();
    public static int[] slotTotals = new int[4];
    public static int slot;

    public static int total() {
        return slotTotals[0] + slotTotals[1] + slotTotals[2] + slotTotals[3];
    }

    /**
     * Integer mean over all four slots. It divides by total(), so the caller must make sure
     * total() > 0 first.
     */
    public static int getHits(int area, int bin) {
        return SlotStats.hits.sumOverSlots(area, bin) / SlotStats.total();
    }

    public static int getMisses(int area, int bin) {
        return SlotStats.misses.sumOverSlots(area, bin) / SlotStats.total();
    }

    // four rotating slots of 30 samples each; the oldest slot is cleared on rollover
    public static void advanceSlot() {
        // When a slot reaches 30 samples, the next slot is zeroed along with its counts. total()
        // then drops from 120 to 90 once all four slots are full.
        if (++SlotStats.slotTotals[SlotStats.slot] >= 30) {
            if (++SlotStats.slot >= 4) {
                SlotStats.slot = 0;
            }
            SlotStats.slotTotals[SlotStats.slot] = 0;
            SlotStats.hits.clearSlot();
            SlotStats.misses.clearSlot();
        }
    }
}
