/*
 * Describes one candidate map for a tweet: its score, peak PGA value, image URL, three area lists,
 * board position and time. mergeFrom folds a rival candidate in, so the instance ends up as the
 * best candidate seen so far.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;

public class TweetMap
{
    public int score = 0;
    public String url = null;
    /**
     * Starts at -2, so a candidate with the same score and any maxPga of -1 or more wins the tie.
     */
    public int maxPga = -2;
    public ArrayList strongAreas = null;
    public ArrayList midAreas = null;
    public ArrayList weakAreas = null;
    public Coordinate position = null;
    /**
     * The constructor leaves this at 0; callers set it, and mergeFrom copies it only when the
     * candidate is adopted.
     */
    public long timestamp = 0L;
    /**
     * Nothing in this class reads or sets this flag.
     */
    public boolean done = false;

    public TweetMap(int score, int maxPga, String url, ArrayList strongAreas, ArrayList midAreas, ArrayList weakAreas)
    {
        this.score = score;
        this.maxPga = maxPga;
        this.url = url;
        this.strongAreas = strongAreas;
        this.midAreas = midAreas;
        this.weakAreas = weakAreas;
    }

    public void setPosition(int x, int y)
    {
        this.position = new Coordinate(x, y);
    }

    /**
     * Adopts the other map when its score is higher, or equal with a higher maxPga. The lists are
     * shared, not copied. A non-null position is taken even when the map is not, and done never
     * changes.
     */
    public void mergeFrom(TweetMap candidate)
    {
        // Score decides first and maxPga breaks ties. For example, with this at score 3 and maxPga
        // 5, a candidate at 3/7 is adopted, one at 3/5 is not because the comparison is strict,
        // and one at 2/9 is not.
        if (candidate.score > this.score || candidate.score == this.score && candidate.maxPga > this.maxPga)
        {
            this.score = candidate.score;
            this.strongAreas = candidate.strongAreas;
            this.midAreas = candidate.midAreas;
            this.weakAreas = candidate.weakAreas;
            this.maxPga = candidate.maxPga;
            this.url = candidate.url;
            this.timestamp = candidate.timestamp;
        }

        // This step runs whether or not the candidate was adopted above, so the position may come
        // from a lower-scoring map.
        if (candidate.position != null)
        {
            this.position = candidate.position;
        }
    }
}
