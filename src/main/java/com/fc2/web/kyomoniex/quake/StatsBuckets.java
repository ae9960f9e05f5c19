package com.fc2.web.kyomoniex.quake;

import java.lang.reflect.Array;

public class StatsBuckets {
    /**
     * Equivalent to new int[65][4]: 65 rows of 4 slots, all starting at 0.
     */
    public int[][] buckets = (int[][])(Array.newInstance(Integer.TYPE, new int[]{65, 4}));
    
    public StatsBuckets() {
    }
    
    public int sumBuckets(int row) {
    	int sum = 0;
        for(int i = 0; i < 4; i++) {
            sum += this.buckets[row][i];
        }
        return sum;
    }
    
    /**
     * Writes to the slot ActiveAreaHistory has selected for this row, so the rotation there decides
     * where amounts land.
     */
    public void addToBucket(int row, int amount) {
    	int slot = ActiveAreaHistory.bucketIndex[row];
    	this.buckets[row][slot] += amount;
    }
}
