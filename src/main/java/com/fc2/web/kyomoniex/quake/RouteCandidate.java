package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;

public class RouteCandidate
{
    public int score = 0;
    public String name = null;
    public int order = -2;
    public ArrayList nodes = null;
    public ArrayList links = null;
    public ArrayList steps = null;
    public Coordinate position = null;
    public long timestamp = 0L;
    public boolean done = false;

    public RouteCandidate(int score, int order, String name, ArrayList nodes, ArrayList links, ArrayList steps)
    {
        this.score = score;
        this.order = order;
        this.name = name;
        this.nodes = nodes;
        this.links = links;
        this.steps = steps;
    }

    public void setPosition(int x, int y)
    {
        this.position = new Coordinate(x, y);
    }

    /**
     * Adopts the other route when its score is higher, or equal with a higher order. The lists are
     * shared, not copied. A non-null position is taken even when the route is not, and done never
     * changes.
     */
    public void mergeFrom(RouteCandidate candidate)
    {
        if (candidate.score > this.score || candidate.score == this.score && candidate.order > this.order)
        {
            this.score = candidate.score;
            this.nodes = candidate.nodes;
            this.links = candidate.links;
            this.steps = candidate.steps;
            this.order = candidate.order;
            this.name = candidate.name;
            this.timestamp = candidate.timestamp;
        }

        if (candidate.position != null)
        {
            this.position = candidate.position;
        }
    }
}
