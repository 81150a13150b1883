package com.obvetec.components;

/**
 * This is the coordinator of Reloadable components (CA/DB etc). This
 * class is globally shared between all JVM VM threads (static).
 * <br/>
 * It will coordinate reloading and usage of the various {@link Reloadable}
 * components. Moreover it servers as a placeholder for all components' statuses.
 * 
 */

public class Manager 
{
  /**
   * Keeps track of all requests from incoming calls
   */
  private static long requestCount = 0L;

  /** Placeholder for the status of the components */
  private static Status status;
  
  /** Placeholder to get pointer to the component statuses */
  private static Status[] statuses;

  /** Just to initialize system status */
  static
  {
    // The manager status starts enabled and waits during reloads. The start/done pair marks it
    // initialized and operational, so reqEnter can pass straight away.
    status = new Status("Component manager", true, true);
    status.reloadStart();
    status.reloadDone(true, null, true);
    // compStatus returns this array itself, which holds only the manager status.
    statuses = new Status[] 
    {
      status
    };
  }

  /**
   * Reload all components without forcing
   */
  public static void reload() 
  {
    reload(false);
  }

  /**
   * Reload all components
   * @param force if true, then will do the reload even if there are outstanding
   * requests
   */
  public static void reload(boolean force) 
  {
    //
    // Check if we already have a reload process grabbing for the status
    //
    if (status.isReloadInProgress() && !force) 
    {
      // A reload is already running, so wait one back-off (300 to 1299 ms) and drop this request.
      status.backOff();
      return;
    }

    //
    // Give outstanding requests a chance to clear themselves
    //
    for (int i=0; hasRequests() && i < 30; i++) 
    {
      // Up to 30 back-offs, roughly 9 to 39 seconds, for outstanding requests to drain before
      // giving up on them.
      status.backOff();
    }

    //
    // Now will reload all components. This will set the main component status 
    // to "reload in progress" which will make all requests wait until reload finishes 
    // or set an exception if reload failed
    //
    status.reloadStart();

    // Sampled after reloadStart, when reqEnter no longer lets new requests through.
    boolean requestsCleared = (! hasRequests());
    String description = null;
    long reqsOutstanding = reqs();

    //
    // This is used to give a description of the reload, 
    // that we canceled because of outstanding requests
    //
    if (!requestsCleared && !force) 
    {
      description = new StringBuilder("Last administrator requested reload of all components ").append(
                                      "was canceled because of high system load [").append(reqsOutstanding).append("].").toString();
    }
    else
    {
      // Open requests are forgotten here. Their later reqExit calls are floored at zero.
      synchronized (Manager.class)
      {
        requestCount = 0L;
      }
      //a reload was initiated, will ignore the waiting requests (will take new requests from this point on)
      if (!requestsCleared && force)
      {
        description = new StringBuilder("Last administrator requested reload of all components ").append(
                                        "was forced during system load [").append(reqsOutstanding).append("].").toString();
      }
    }
    

    // Always reports operational, even when canceled. The description carries the outcome, and
    // null restores the default text.
    status.reloadDone(true, description, true);


    //
    // Suggest a garbage collection after the reload
    // 
    try 
    {
      System.gc();
    }
    catch(Throwable ignored) {}
  }

  /**
   * Will return status info for ALL components managed by this class
   */
  public static Status[] compStatus() 
  {
    return statuses;
  }

  /**
   * Will return the number of system-wide outstanding requests
   */
  public static synchronized long reqs() 
  {
    return requestCount;
  }

  /**
   * Enter a request point. Please remember to balance this with
   * a corresponding exit
   */
  public static void reqEnter() throws ComponentException 
  {
    // use() waits or throws while a reload is in progress, so no count is taken then. done() has
    // an empty body. The wait happens outside the lock, so reload can still reset the count.
    status.use();
    synchronized (Manager.class)
    {
      requestCount++;
    }
    status.done();
  }
  
  /**
   * 
   * Exit a request point. Please remember to balance this with
   * a corresponding enter
   */
  public static synchronized void reqExit(boolean ok) 
  {
    // Floored at zero because reload may reset the count while requests are still open.
    if ((--requestCount) < 0) 
    {
      requestCount = 0;
    }

    // Every exit, successful or not, feeds the per-minute call statistics.
    StatisticsManager.record(ok);
  }

  /**
   * Are there any components with outstanding requests (usage)
   */
  private static synchronized boolean hasRequests() 
  {
    return requestCount > 0L;
  }

  /**
   * Get the overall state of components
   */
  public static Status status() 
  {
    return status;
  }
}
