/*
 * Counts good and failed calls for one statistics bucket; each record call increments exactly one
 * counter.
 */
package com.obvetec.components;

/**
 * Utility will count successful/bad calls
 */
final class CallCounter
{
  long okCount  = 0L;
  long badCount = 0L;
  
  final synchronized void record(boolean ok)
  {
    if (ok)
    {
      okCount  += 1L;
    }
    else
    {
      badCount += 1L;
    }
  }
}
