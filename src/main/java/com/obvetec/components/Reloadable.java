package com.obvetec.components;

import com.obvetec.util.TimeAndDate;

import java.io.PrintWriter;

/**
 * All reloadable viewer components should extend this so they can be properly
 * controlled/managed by a single component reloader.
 * 
 */

public abstract class Reloadable 
{
  public Status        status;
  public TestResult    testResult;
  
  /**
   * Creates the component status and test result, then reloads the component
   */
  public Reloadable(String name, boolean waitWhenReloading, boolean enable) throws ComponentException 
  {
    // Created before reload() so a subclass reload() called from here finds them set. It still
    // runs before the subclass's own field initializers.
    status     = new Status(name, waitWhenReloading, enable);
    testResult = new TestResult();
    reload();
  }
  
  /**
   * component reloaded implement this to start up component
   */
  public abstract boolean reload() throws ComponentException;
  
  /**
   * Return reference to the component status object
   */
  public Status status() 
  { 
    return status; 
  }
  
  /**
   * Return reference to test result object
   */
  public TestResult  testResult() 
  { 
    return testResult; 
  }
  
  /**
   * Implement your component test overriding this method.
   * 
   *  return true to indicate test ok, false indicates test failure
   */
  public abstract boolean testTask(String[] args) throws Exception;
  /**
   * Runs {@link #testTask(String[])} repeatedly on a number of worker threads
   * until the test boundary (time or number of tests) is reached, then stops
   * the workers one by one.
   */
  public void runTest(final String testCase, final String[] args, 
                      final int threads, final long testBoundary, final int testType, 
                      final boolean debug, final PrintWriter writer) throws Exception
  {
    if (writer != null) 
    {
      //print test configuration prior to running test
      writer.println("-----------------------------");
      writer.println("Test parameters");
      writer.println("-----------------------------");
      writer.println(new StringBuilder("Test name:   ").append(testCase).toString());
      writer.println(new StringBuilder("Threads:     ").append(threads).toString());
      writer.println(new StringBuilder("Type:        ").append(TestResult.
                                       testTypeDescription(testType)).toString());
      writer.println(new StringBuilder("Boundary:    ").append(testBoundary).toString());
      writer.println(new StringBuilder("Debug:       ").append(debug).toString());
      
      // A null args array prints no argument lines.
      for (int i=0; args != null && i < args.length; i++) 
      {
        writer.println(new StringBuilder("ARG#").append(i).append(":       ").append(args[i]).toString());
      }
      writer.println("-----------------------------\n");
      writer.flush();
    }
    
    //prepare threads 
    TestWorker[] tw = new TestWorker[threads];
    for (int i=0; i < threads; i++) 
    {
      // Worker names are 1-based: T#1 to T#n.
      tw[i] = new TestWorker(new StringBuilder("T#").append(i + 1).toString(), args, debug, writer);
    }

    //start up
    if (writer != null) 
    {
      writer.print(new StringBuilder("\n* Starting up for warmup").append(debug ? "\n" : "").toString());
    }
    for (int i=0; i < threads; i++) 
    {
      tw[i].start();      
      if (debug && writer!=null) writer.print(".");
      // Starts are staggered by 17 ms. Calls made before testResult().start are warm-up and are
      // not counted.
      Thread.sleep(17L);
    }
    
    //run
    if (writer != null) 
    {
      String testStartTime = TimeAndDate.getCurrentTimeDefaultFormat();
      writer.println(new StringBuilder("\n* Starting test @ ").append(testStartTime).toString());
    }
    // From here worker results count. bumpOkTests/bumpBadTests ignore anything before start or
    // after stop.
    testResult().start(testCase, threads, testBoundary, testType, debug);
    if (testType == TestResult.TEST_TYPE_TIME) 
    {
      // For time tests the boundary is in milliseconds.
      Thread.sleep(testBoundary);  //stop the test after X milliseconds
    }
    else if (TestResult.TEST_TYPE_NUMBER == testType)
    {
      // Polls every 11 ms. The final count may slightly exceed the boundary, since workers keep
      // counting until stop().
      while (testBoundary > testResult().testsPerformed()) 
      {
        Thread.sleep(11L);
      }
    }
    // Workers keep running after this, but their results are no longer counted.
    testResult().stop();
    
    //stop things, every 47ms stop one test thread
    if (writer != null) 
    {
      String testEndTime = TimeAndDate.getCurrentTimeDefaultFormat();
      writer.println(new StringBuilder("\n* Test done @ ").append(testEndTime).toString());
      writer.println(new StringBuilder("* Starting cool down").append(debug ? "\n" : "").toString());
    }
    for (int i=0; i < threads; i++) 
    {
      if (writer != null) writer.print(debug ? "" : ".");

      // Stopping one worker every 47 ms ramps the load down. A worker finishes its current test
      // before it sees the flag.
      tw[i].stopWorker();
      Thread.sleep(47L);
    }
  }

  /** Small helper for each test thread to track independent results */
  final class TestWorker extends Thread 
  {
    private boolean       verbose  = false;
    private String[]      testArgs = null;
    private PrintWriter   writer   = null;
    private volatile boolean running  = true;
    private Reloadable    owner;
    
    public TestWorker(String name, String[] args, boolean debug, PrintWriter verboseTo) 
    {
      setName(name);
      // Tests run against the enclosing component instance.
      owner       = Reloadable.this;
      running     = true;
      testArgs    = args;
      verbose     = debug;
      writer      = verboseTo;
    }
    final void stopWorker() 
    { 
      running = false;
    }
    @Override
    public final void run() 
    {
      while (running) 
      {
        boolean ok = false;
        try 
        {
          // A throw counts as a failed test, the same as returning false, and the worker keeps
          // looping.
          ok = owner.testTask(testArgs);
          // The 7 ms pause follows only a test that did not throw.
          Thread.sleep(7);//next test in 7.. will give other threads a chance 
        } 
        catch (Throwable warnMeButKeepRunning) 
        {
          //test failed, counted as a bad test below
          warnMeButKeepRunning.getMessage();
        }
        
        if (ok) 
        {
          owner.testResult().bumpOkTests();
          log(owner.status().name(), false);
        }
        else
        {
          owner.testResult().bumpBadTests();
          // Failures are logged whenever a writer is set. Successes are logged only in debug mode.
          log("ERROR", true);
        }
      }
    }
    
    private void log(String extra, boolean alwaysLog) 
    {
      if (writer != null && (alwaysLog || verbose)) 
      {
        String dts = TimeAndDate.getCurrentTimeDefaultFormat();
        StringBuilder msg = new StringBuilder();
        msg.append('[').append(dts).append(' ').append(getName()).append(':').
        append(extra).append("] ");
        writer.println(msg.toString());
      }
    }
  }
}
