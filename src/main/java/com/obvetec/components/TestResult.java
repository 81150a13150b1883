package com.obvetec.components;

import com.obvetec.util.TimeAndDate;

import java.util.Date;

/**
 * Counter and stopwatch for a test session logic.
 * Test is run on the calling thread (main test thread) while test/performs 
 * results from using component will bump the counters from separate threads.
 * 
 */
public class TestResult 
{
  /** A literal description of the test */
  private String testName="";
  
  /** Test type time specification */
  public static final int TEST_TYPE_TIME   = 0;
  
  /** Test type number specification */
  public static final int TEST_TYPE_NUMBER = 1;
  
  /**
   * started stays true after stop. running and done tell an ongoing test from a finished one.
   */
  private boolean started = false;
  
  /**
   * If the test is up and running (only calls after start and before stop will be recorded)
   */
  private boolean running = false;
  
  /**
   * If the test has finished
   */
  private    boolean done    = false;
  
  /**
   * Only bumped while running, so calls before start or after stop are not counted.
   */
  private    long okCount    = 0L;
  private    long badCount   = 0L;
  
  private    long startMillis = 0L;
  private    long stopMillis  = 0L;
  
  private    int        threads   = 0;
  private    int        testType  = TEST_TYPE_TIME;
  private    boolean    debug     = false;
  
  public TestResult() 
  {
    started = false;
    running = false;
    done    = false;
    okCount  = 0L;
    badCount = 0L;
  }

  /**
   * Start counting - call this before starting test threads
   * @param testName a literal name of the test, this will be use for
   * printing a description of the test
   * @param threads number of threads
   * @param testBound number used by the parties calling this to limit start/stop logic
   * @param type of test
   * @param debug the test-worker threads (running the actual test)
   * will print between-test information
   */
  public void start(String testName, int threads, long testBound, int type, boolean debug) 
  {
    this.testName   = testName;
    this.threads    = threads;
    this.debug      = debug;
    
    startMillis    = TimeAndDate.currentTimeMillis();
    // The stop time is preset only for time tests. For example, a start at 1000 with boundary 5000
    // gives 6000. Number tests get their real stop time from stop().
    setStopTime(startMillis + (type==TEST_TYPE_TIME ? testBound : 0));
    testType   = type;
    
    started = true;
    running = true;
    done    = false;
    
    // Counters reset on every start, so the same TestResult can serve a new run.
    okCount  = 0L;
    badCount = 0L;
  }
  
  /**
   * Set stop time
   * @param stopTimeInMillis when test should stop running
   */
  public void setStopTime(long stopTimeInMillis) 
  { 
    stopMillis = stopTimeInMillis; 
  }
  
  /**
   * Stop counting - call this when test is over
   */
  public void stop() 
  {
    running = false;
    done    = true;
    // Replaces the planned stop time with the actual one, so testTimeMillis reports the real
    // duration.
    setStopTime(TimeAndDate.currentTimeMillis());
  }
  
  /**
   *  Return the number of threads ran for test case
   */
  public int testThreads() 
  { 
    return threads; 
  }
  
  /**
   * Return number of milliseconds the test is running
   */
  public long testTimeMillis() 
  { 
    // Before start both are 0. While a time test runs, this is the planned length; for a number
    // test it is 0 until stop().
    return stopMillis-startMillis; 
  }
  
  /**
   * Return if debug specified
   */
  public boolean testDebug() 
  {
    return this.debug; 
  }
  
  /**
   * Is the test started ?
   */
  public boolean isStarted() 
  { 
    return started; 
  }
  
  /**
   * Is the test running ?
   */
  public boolean isRunning() 
  { 
    return running; 
  }
  
  /**
   * Is the test done ?
   */
  public boolean isDone() 
  { 
    return done; 
  }
 
  /**
   * This should be called to count each test
   */
  public synchronized void bumpOkTests() 
  {
    if (isRunning()) 
    {
      okCount ++;
    }
  }
  
  /**
   * This should be called to count each test that returns NOT ok
   */
  public synchronized void bumpBadTests() 
  {
    if (isRunning()) 
    {
      badCount ++;
    }
  }
 
  /**
   * Gets the number of 'excellent' test calls performed so far.
   * The number is not correct until test is done
   */
  public long okTestsPerformed() 
  { 
    return okCount; 
  }

  /**
   * Get percentage of the totally performed calls that were excellent
   */
  public long okTestsPercentage() 
  {
    try 
    {
      // Integer percentage, truncated: 2 of 3 gives 66. With zero tests the division throws and 0
      // is returned.
      return 100L * okTestsPerformed() / testsPerformed();
    } 
    catch(Throwable zeroDevidor) 
    { 
      return 0L; 
    }
  }
  
  /**
   * Gets the number of failed test calls performed so far.
   * The number is not correct until test is done
   */
  public long badTestsPerformed() 
  { 
    return badCount; 
  }
  
  /**
   * Get percentage of the totally performed calls that were NOT excellent
   */
  public long badTestsPercentage() 
  {
    try 
    {
      // Same truncation and zero-test rule as okTestsPercentage.
      return 100L * badTestsPerformed() / testsPerformed();
    } 
    catch(Throwable zeroDevidor) 
    { 
      return 0L; 
    }
  }

  /**
   * Get the total number of calls performed (OK and NOT ok)
   */
  public long testsPerformed() 
  { 
    return okCount + badCount; 
  }
  
  /**
   * Get ms left until test finishes - will return test time if
   * test has not yet started and zero if has stopped
   */
  public long testTimeLeft() 
  {
    // If not started, this returns stopMillis - startMillis, which is 0 unless setStopTime was
    // called.
    if (!started) 
    {
      return testTimeMillis();
    }
    
    if (running) 
    {
      try 
      {
        // Number tests have stopMillis equal to startMillis while running, so they report 0 left.
        return Math.max(0L, stopMillis - TimeAndDate.currentTimeMillis());
      } 
      catch(Throwable zeroDevidor) 
      { 
        return 0L; 
      }
    }
    return 0L;
  }
  
  /**
   * Will return the number of milliseconds that the test has been running.
   *
   * Note this will return the whole test time once the test is done and zero if test has not yet started
   */
  public long testTimeSoFar() 
  { 
    // A 5000 ms time test with 1200 ms left gives 3800. Number tests give 0 until stopped.
    return testTimeMillis() - testTimeLeft();
  }
  
  /**
   * Get test performance in number of all requests per second
   */
  public String getSpeedPerSec_ALL() 
  {
    return computeSpeed(okTestsPerformed() + badTestsPerformed());
  }

  /**
   * Get test performance in number of successful requests per second
   */
  public String getSpeedPerSec_OK() 
  {
    return computeSpeed(okTestsPerformed());
  }
  
  /**
   * Get test performance in number of failed requests per second
   */
  public String getSpeedPerSec_BAD() 
  {
    return computeSpeed(badTestsPerformed());
  }
  
  /**
   * Helper to get speed relative the time spent and the parameter value
   */
  private String computeSpeed(long nr) 
  {
    try 
    {
      // Uses elapsed time while running and the real duration once done. For example, 2500 calls
      // in 2000 ms gives 1250. Under 1 ms elapsed divides by zero and returns the error text.
      long ms = done ? stopMillis - startMillis : 
                       TimeAndDate.currentTimeMillis() - startMillis;
      return 1000L * nr / ms + "";
    } 
    catch(Throwable zeroDevidor) 
    { 
      return new StringBuilder("0 (Error: ").append(zeroDevidor.getMessage()).append(")").toString();
    }
  }
  
  public long stopTimeMillis() 
  { 
    return stopMillis; 
  }
  
  public int   getTestType() 
  { 
    return testType; 
  }
  
  public String testTypeDescription() 
  { 
    return testTypeDescription(testType);
  }
  
  /**
   * Return info about the given test type
   */
  public static String testTypeDescription(int type) 
  {
    switch(type) 
    {
      case TEST_TYPE_TIME: 
        return "Test session limited time (milli seconds) of tests";
      case TEST_TYPE_NUMBER: 
        return "Test session limited by number of tests";
      default: 
        return "Unknown test type";
    }
  }
  
  @Override
  public String toString() 
  {
    long ms;
    if (!done) 
    {
      ms = TimeAndDate.currentTimeMillis()-startMillis;
    } 
    else 
    {
      ms = stopMillis-startMillis;
    }

    // Once done, 12345 ms prints as "12.345 seconds". The milliseconds are left-padded to three
    // digits, so 65 becomes "065".
    String sec = (1000L > ms) ? "0" : ms/1000L + "";
    String mil = (1L > ms) ? "000" : ms%1000L+"";
    while (mil.length() < 3) 
    {
      mil = new StringBuilder("0").append(mil).toString();
    }
    sec += "." + mil + " seconds";
    
    StringBuilder descr = new StringBuilder();
    // The "UNKNOWN" status is shown only when started is set but neither running nor done is.
    descr.append("Test name:   ").append(testName)
         .append("\nStatus:      ").append(running ? "RUNNING" : done ? "FINISHED" : !started ? "NOT STARTED" : "UNKNOWN STATUS?!" )
         .append("\nThreads:     ").append(threads     )
         .append("\nTest type:   ").append(testTypeDescription())
         .append("\nTotal calls: ").append(testsPerformed()     )
         .append("\nBAD calls:   ").append(badTestsPerformed()).append(" (").append(badTestsPercentage()).append("%)")
         .append("\nOK calls:    ").append(okTestsPerformed()).append(" (").append(okTestsPercentage()).append("%)")
         .append("\nTime:        ").append(sec)
         .append("\nSpeed:       ").append(getSpeedPerSec_OK()).append(" successful calls/s")
         .append("\nStarted @:   ").append(new Date(startMillis).toString())
         .append("\nEnded @:     ").append(new Date(stopMillis).toString());
    return descr.toString();
  }
}
