package com.fc2.web.kyomoniex.quake;

/**
 * Keyed by the peak's x and y, with state moving 0 (new), 1 (pending), 2 (sent).
 */
public class EventRecord
{
  private int x;
  private int y;
  private long timestamp;
  private int state;
  private int level;
  
  public EventRecord(int x, int y, long time, int lv)
  {
    this.x = x;
    this.y = y;
    this.timestamp = time;
    this.state = 0;
    this.level = lv;
  }
  
  public void setLevel(int v)
  {
    this.level = v;
  }
  
  public boolean isPending()
  {
    return this.state == 1;
  }
  
  public boolean isExpired(long now)
  {
    // 14400000 ms is four hours.
    return now - this.timestamp > 14400000L;
  }
  
  public boolean isDuplicateOf(EventRecord other)
  {
    // Same point within 3000 ms. An other that is later gives a negative difference and also counts.
    return (equals(other)) && (this.timestamp - other.timestamp < 3000L);
  }
  
  public boolean isSent()
  {
    return this.state == 2;
  }
  
  public boolean isReissuable(EventRecord other)
  {
    return (!equals(other)) || (this.timestamp - other.timestamp >= 14400000L);
  }
  
  public void markPending()
  {
    this.state = 1;
  }
  
  public void markSent()
  {
    this.state = 2;
  }
  
  public int getLevel()
  {
    return this.level;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    boolean result = false;
    if ((obj instanceof EventRecord))
    {
      EventRecord other = (EventRecord)obj;
      // Timestamp, state and level do not affect equality.
      result = (this.x == other.x) && (this.y == other.y);
    }
    return result;
  }
  
  @Override
  public int hashCode()
  {
    return this.x << 16 | this.y;
  }
}
