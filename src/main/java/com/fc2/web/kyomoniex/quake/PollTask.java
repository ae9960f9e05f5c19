/*
 * Each run builds a URL from the estimated current time and loads it, and the loader then calls
 * onLoaded or onStatusError. Those callbacks time each request and pass a 16-sample average to
 * host as its deadline. They also count consecutive failures, which checkFailures uses to shift
 * the host offset and eventually give up. Successful frames become Earthquake events that are
 * broadcast through EewHub and, in resident or demo mode, queued on the listener.
 */
package com.fc2.web.kyomoniex.quake;

public class PollTask
  extends UrlLoader
  implements Runnable
{
  private boolean sending = false;
  final int baseCount = 600;
  int divisor = 1;
  int count = 0;
  /**
   * count is attempts and eventCount is successful loads. threshold is the number of attempts per
   * cycle and warnThreshold is three quarters of it, so 600 and 450 at divisor 1.
   */
  int threshold = 600 / divisor;
  int eventCount = 0;
  int warnThreshold = threshold * 3 / 4;
  int streak = 0;
  int limit = 2;
  int failCount = 0;
  QuakeTracker listener = null;
  String lastReport = null;
  


  /**
   * run sets this to the request start, and whichever callback fires then overwrites it with the
   * elapsed time.
   */
  long startTime = System.currentTimeMillis();
  int sampleCount = 0;
  long totalTime = 0L;
  
  private void setSending(boolean sending)
  {
    this.sending = sending;
  }
  
  private boolean checkFailures()
  {
    boolean bool = false;
    

    if (this.streak >= this.limit)
    {

      PlaybackMode.listener.onFetchFailures();
      

      host.addOffset(-100);
      this.streak = 0;
      this.failCount += 1;
      // The limit grows with escalations: failCount 1 to 3 gives 3 and failCount 4 gives 4, which
      // the check below treats as giving up.
      this.limit = (this.failCount / 4 + 3);
      EewHub.notifyPair("kyomoniex", "#LFC " + host.describe() + " ta=" + host.getOffsetMillis() + " T=" + this.limit + " C=" + this.streak);
    }
    // Once limit is 4 this returns true on every call, so run stops fetching until resetCounters
    // sets limit back to 2.
    if (this.limit >= 4)
    {
      EewHub.notifyPair("kyomoniex", "#LFT>=4 " + host.describe() + " T=" + this.limit + ", ta=" + host.getOffsetMillis() + " L=" + this.eventCount + "/" + this.count);
      PlaybackMode.listener.onFetchGiveUp();
      bool = true;
    }
    else if (isFull())
    {
      EewHub.notifyPair("kyomoniex", "#CP " + host.describe() + " ta=" + host.getOffsetMillis() + " la=" + host.getMinTa() + " taAve=" + host.currentEstimate() + " L=" + this.eventCount + "/" + this.count + " T=" + this.limit + " C=" + this.streak);
      resetCounters();
    }
    return bool;
  }
  
  public void resetCounters()
  {
    this.count = (this.eventCount = this.streak = this.failCount = 0);
    this.limit = 2;
    reset();
    PlaybackMode.listener.onCountersReset();
  }
  


  @Override
  protected void onStatusError(int statusCode)
  {
    this.startTime = (System.currentTimeMillis() - this.startTime);
    setFirstAttempt(true);
    this.streak += 1;
    this.totalTime += this.startTime;
    this.sampleCount += 1;if (this.sampleCount == 16)
    {
      // average of the last 16 response times
      host.setDeadline(this.totalTime >> 4);
      this.totalTime = 0L;
      this.sampleCount = 0;
    }
    EewHub.notifyCountEvent(null);
    EewHub.notifyFetchEnd();
  }
  
  public void setListener(QuakeTracker listener)
  {
    this.listener = listener;
  }
  
  @Override
  protected void onLoaded(ValueMapper frame)
  {
    this.startTime = (System.currentTimeMillis() - this.startTime);
    setFirstAttempt(true);
    this.eventCount += 1;
    this.streak = 0;
    this.totalTime += this.startTime;
    this.sampleCount += 1;if (this.sampleCount == 16)
    {
      // average of the last 16 response times
      host.setDeadline(this.totalTime >> 4);
      this.totalTime = 0L;
      this.sampleCount = 0;
    }
    EewHub.notifyResponse(frame);
    

    EewHub.notifyTime(host.getOffsetTime(EewClock.estimateNow()));
    

    Earthquake event = new Earthquake();
    event.readFrame(frame);
    event.setTime(host.getOffsetTime(EewClock.estimateNow()));
    


    if (EewHub.isDemoMode()) {
      event.demoQuake();
    }
    event.collectAreas();
    if (EewHub.isPgaIndicatorShown()) {
      event.reportMaxPga();
    }
    setSending(event.reported);
    


    EewHub.notifyCountEvent(event);
    EewHub.notifyFetchEnd();
    if (EewHub.isImageTweetOn()) {
      event.createAlert(this.lastReport, host.isTypeThree());
    }
    // Events are queued only when the sync state is not 1. An exception from addRequest is
    // printed, so notifyFinished still runs.
    if (((EewHub.isResidentMode()) || (EewHub.isDemoMode())) && (EewClock.syncState.get() != 1)) {
      try
      {
        if (this.listener != null) {
          this.listener.addRequest(event);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    notifyFinished();
  }
  
  public void setDivisor(int n)
  {
    if (this.divisor != n)
    {
      this.divisor = n;
      // For example, divisor 2 gives threshold 300 and warnThreshold 225. The values are
      // recomputed only when the divisor changes.
      this.threshold = (600 / this.divisor);
      this.warnThreshold = (this.threshold * 3 / 4);
    }
  }
  
  public boolean isFull()
  {
    return this.count >= this.threshold;
  }
  
  public boolean canSend()
  {
    boolean bool;
    // Returns true once enough loads have succeeded or the offset is below the lowest seen so far.
    // Otherwise the current offset becomes the new minimum and it returns false.
    if ((this.warnThreshold <= this.eventCount) || (host.getOffsetMillis() < host.getMinTa()))
    {
      bool = true;
    }
    else
    {
      host.setMinTa(host.getOffsetMillis());
      bool = false;
    }
    return bool;
  }
  
  public boolean isSending()
  {
    return this.sending;
  }
  

  @Override
  public void run()
  {
    host.addSample();
    // checkFailures runs before every attempt, so giving up skips the request, and a full cycle
    // resets the counters before this attempt is counted.
    if (!checkFailures())
    {
      this.count += 1;countRetry();
      this.lastReport = host.buildAcmapSUrl(EewClock.estimateNow());
      this.startTime = System.currentTimeMillis();
      load(this.lastReport, true);
    }
  }
}
