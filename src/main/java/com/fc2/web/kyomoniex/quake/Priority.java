/*
 * Stores a maximum and a current priority, reports whether the current one is positive, and gives
 * the inclusive count from current up to maximum.
 */
package com.fc2.web.kyomoniex.quake;

public class Priority
{
    int maxPriority = 0;
    int currentPriority = 0;

    public Priority(int maxPriority, int currentPriority)
    {
        this.maxPriority = maxPriority;
        this.currentPriority = currentPriority;
    }

    public boolean isActive()
    {
        return this.currentPriority > 0;
    }

    public int getRemaining()
    {
        // With max 5 and current 3 the result is 5 - 3 + 1 = 3. A zero or negative value in either
        // field gives 0.
        return this.maxPriority > 0 && this.currentPriority > 0 ? this.maxPriority - this.currentPriority + 1 : 0;
    }

    public int getCurrentPriority()
    {
        return this.currentPriority;
    }

    @Override
    public String toString()
    {
        return "NotificationPriority: max_priority=" + this.maxPriority + ", current_priority=" + this.currentPriority;
    }
}
