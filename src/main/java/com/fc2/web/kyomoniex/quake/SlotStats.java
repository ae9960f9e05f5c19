/*
 * Keeps a rolling window of per-area statistics in four slots of up to 30 samples each; the
 * averages divide the four-slot sums by the total sample count using integer division.
 */
package com.fc2.web.kyomoniex.quake;

public class SlotStats {
    public static CountTable scoreTotals = new CountTable();
    public static CountTable absDiffTotals = new CountTable();
    public static int[] slotTotals = new int[4];
    public static int slot;

    public static int total() {
        return slotTotals[0] + slotTotals[1] + slotTotals[2] + slotTotals[3];
    }

    public static int averageScore(int area, int bin) {
        // Throws ArithmeticException while total is 0.
        return SlotStats.scoreTotals.sumOverSlots(area, bin) / SlotStats.total();
    }

    public static int averageDeviation(int area, int bin) {
        return SlotStats.absDiffTotals.sumOverSlots(area, bin) / SlotStats.total();
    }

    // four rotating slots of 30 samples each; the oldest slot is cleared on rollover
    public static void advanceSlot() {
        // Once all four slots have filled, the total after this call stays between 90 and 119,
        // because a count reaching 30 moves on and zeroes the next slot.
        if (++SlotStats.slotTotals[SlotStats.slot] >= 30) {
            if (++SlotStats.slot >= 4) {
                SlotStats.slot = 0;
            }
            SlotStats.slotTotals[SlotStats.slot] = 0;
            SlotStats.scoreTotals.clearSlot();
            SlotStats.absDiffTotals.clearSlot();
        }
    }
}
