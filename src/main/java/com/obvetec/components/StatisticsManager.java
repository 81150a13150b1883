package com.obvetec.components;

import com.obvetec.util.TimeAndDate;

/**
 * Currently this will only function while the JVM is running and under load.
 * Will be reseted when the app pool is restarted and there are no calls.
 * 
 */
public class StatisticsManager
{
  /** DO NOT CHANGE. test dependent */
  private static int intervalMinutes = 60;
  
  /**
   * 65 buckets: one per minute of the 60-minute interval, plus 5 that the cleaner empties ahead of
   * use.
   */
  private static CallCounter[] buckets = new CallCounter[intervalMinutes + 5];
  
  /**
   * Will be null until the first call is recorded
   */
  private static StatisticsCleaner cleaner = null;
  
  static 
  {
    for (int ix=0; ix<intervalMinutes+5; ix++)
    {
      buckets[ix] = new CallCounter();
    }
  }
  
  /**
   * Get the currently set interval statistics length in minutes. 
   */
  public static int getIntervalMinutes()
  {
    return intervalMinutes;
  }
  
  /**
   * Get the index of the bucket where the current request
   * time in minutes should land 
   */
  private static int currentBucket()
  {
    try
    {
      // The minute number modulo 65 picks the bucket. For example, minute 130 lands in bucket 0
      // and minute 131 in bucket 1. Any failure falls back to bucket 0.
      return(((int)(TimeAndDate.currentTimeMin()) % (intervalMinutes+5)));
    }
    catch(Throwable ignored)
    {
      return(0);
    }
  }
  
  /**
   * Adds a call to the statistics managed by this class
   */
  static void record(boolean ok)
  {
    int idx = currentBucket();
    buckets[idx].record(ok);
    // Fewer than 5 calls means the bucket was just started this minute. Only then is the cleaner
    // checked and restarted if needed.
    if ((buckets[idx].okCount + buckets[idx].badCount) < 5L)
    {
      try
      {
        //start the cleaner while the current bucket holds only a few calls,
        //unless it is already running
        if (cleaner==null || !cleaner.isAlive())
        {
          cleaner = new StatisticsCleaner();
          cleaner.start();
        }
      }
      catch(Throwable dontCare)
      {
        //do nothing
      }
    }
  }
  
  /**
   * Get the summary of all calls fulfilling the parameter success(true|false) of the current statistics interval
   * @param success true for summary of only ok requests false for summary of only bad requests
   */
  public static long getSummary(boolean success)
  {
    long s = 0L;
    // The 5 buckets ahead are kept cleared, so this sum covers about the last 60 minutes.
    for (int ix=0; ix<intervalMinutes+5; ix++)
    {
      s += (success ? buckets[ix].okCount : buckets[ix].badCount);
    }
    return(s);
  }
  
  /**
   * Cleans the statistics counters. Every 13 seconds it clears the buckets
   * of the next few minutes after the current one, so they are empty when
   * their minute comes.
   */
  static final class StatisticsCleaner extends Thread
  {
    private boolean running = true;
    private long cleanIntervalMillis = 13L * 1000L;
    
    StatisticsCleaner()
    {
      setName("[Statistics cleaner thread]");
      // A daemon, so the endless cleaning loop does not keep the JVM alive.
      setDaemon(true);
    }
    
    @Override
    public final void run()
    {
      running = true;
      try
      {
        while(running)
        {
          // Sleeps first, so the first cleaning happens 13 s after start.
          sleep(cleanIntervalMillis);
          int current = currentBucket();
          for (int ix=1; ix<=5 ; ix++)
          {
            // Wraps around: from bucket 63 it clears 64, 0, 1, 2, 3.
            current = (current+1) % (intervalMinutes+5);
            buckets[current].okCount  = 0L;
            buckets[current].badCount = 0L;
          }
        }
      }
      catch(Throwable ignored){}
      running = false;
    }
  } 
}
