/*
 * Static rolling statistics shared across the process. recordSample counts a sample in the current
 * slot and rotates the slots. The average methods divide a table's four-slot sum by the four-slot
 * sample count, so the oldest 30 samples drop out at each rotation.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Keeps rolling statistics for up to 65 types. Each table has 4 slots per type, and bucketIndex
 * selects the slot being filled.
 */
public class ActiveAreaHistory {
	public static StatsBuckets activeAreaTotals = new StatsBuckets();
    public static StatsBuckets absDiffTotals = new StatsBuckets();
    public static StatsBuckets sampleCounts = new StatsBuckets();
    public static StatsBuckets pixCountTotals = new StatsBuckets();
    public static StatsBuckets pixCountAbsDiffTotals = new StatsBuckets();
    public static int[] bucketIndex = new int[65];
	
    public static void recordSample(int type) {
        int index = bucketIndex[type];
        // type must be 0 to 64; any other value throws ArrayIndexOutOfBoundsException.
        sampleCounts.buckets[type][index]++;
        // After 30 samples the slot advances, wrapping from 3 back to 0, and the new slot is
        // cleared in all five tables so they stay aligned.
        if (sampleCounts.buckets[type][index] >= 30) {
        	// Once all four slots have filled, the window holds 90 to 119 samples: three full
        	// slots plus the one being filled.
        	index++;
            if (index >= 4) {
            	index = 0;
            }
            bucketIndex[type] = index;
            activeAreaTotals.buckets[type][index] = 0;
            absDiffTotals.buckets[type][index] = 0;
            sampleCounts.buckets[type][index] = 0;
            pixCountTotals.buckets[type][index] = 0;
            pixCountAbsDiffTotals.buckets[type][index] = 0;
        }
    }
    
    /**
     * Averages over all 4 slots. Returns 0 when there are no samples.
     */
    public static int averageActiveArea(int type) {
        int count = ActiveAreaHistory.sampleCounts.sumBuckets(type);
        // Integer division truncates: a total of 95 over 30 samples gives 3.
        return count == 0 ? 0 : ActiveAreaHistory.activeAreaTotals.sumBuckets(type)/count;
    }
    
    public static int averageDeviation(int type) {
        int count = ActiveAreaHistory.sampleCounts.sumBuckets(type);
        return count == 0 ? 0 : ActiveAreaHistory.absDiffTotals.sumBuckets(type)/count;
    }
    
    public static int averagePixCount(int type) {
        int count = ActiveAreaHistory.sampleCounts.sumBuckets(type);
        return count == 0 ? 0 : ActiveAreaHistory.pixCountTotals.sumBuckets(type)/count;
    }
}
