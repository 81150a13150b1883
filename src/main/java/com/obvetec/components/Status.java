package com.obvetec.components;

import java.util.Random;

/**
 * This is to provide basic reloadable component status to allow for a more stable integration
 *
 */
public class Status 
{
  /** Will be used by {@link #isInitDone()} */
  private boolean initDone = false;
  
  /** Initially set to false then set by {@link #reloadDone(boolean, String, boolean)} */
  private boolean operational = false;
  
  /** Set to true if {@link #reloadStart()} was called */
  private boolean reloadInProgress = true;
  
  /** 
   * If true, {@link #use()} waits for a reload in progress before failing
   */
  private boolean waitWhenReloading = false;
  
  /**
   * A back-off sleeps baseWait plus 0 to 999 ms of random time, which gives 300 to 1299 ms.
   */
  private static int randomWaitRange = 1000;
  
  private static int baseWait        = 300;
  
  /** Name as of where this status is used (CM DB, CA etc) */
  private String name = "Reloadable component";
 
  /**
   * When set, description() returns this once init is done and no reload is running.
   */
  private String customDescription = null;
  
  /** Set by reloadDone method */
  private boolean enabled = false;
  
  /**
   * @param name is a short description as of where this status is used
   * @param waitWhenReloading if to wait up to 100 back-offs when reloading
   * @param enabled if true then will be enabled (a check against {@link #use()} will
   * not throw an exception indicating a configuration problem
   */
  public Status(String name, boolean waitWhenReloading, boolean enabled) 
  {
    this.name = name;
    this.waitWhenReloading = waitWhenReloading;
    this.enabled = enabled;
  }
  
  /** Return value of the enabled specification */
  public boolean isEnabledByConfig() 
  { 
    return enabled; 
  }

  /**
   * Description of status
   */
  public String description()
  {
    // Checked in priority order: uninitialized, reloading, custom text, then operational state.
    if (!initDone)
      return name + " is not yet initialized.";
    if (reloadInProgress)
      return name + " is being reloaded. Check later.";
    if (customDescription != null)
      return customDescription;
    return name + " is initialized " + (operational ? "and functional." : "but NOT functional.");
  }
  
  public void setDescription(String msg) 
  { 
    customDescription = msg; 
  }
  
  /**
   * Get name of component
   */
  public String name() 
  { 
    return name; 
  }

  /**
   * Is component status operational
   */
  public boolean isOperational()
  { 
    return operational; 
  }
  
  /**
   * Call this when finished reloading component 
   * @param isOperational if the component is functional after the reload
   * @param info to describe the state or result of reload, used as
   * the description of this status
   * @param enabledByConfig if the component is enabled by configuration
   */
  public void reloadDone(boolean isOperational, String info, boolean enabledByConfig)
  {
    initDone = true;
    operational = isOperational;
    reloadInProgress = false;
    // A null info restores the default functional/not-functional description.
    this.customDescription = info;
    this.enabled = enabledByConfig;
  }
  
  /**
   * Update status of component: mark the start of a reload
   */
  public void reloadStart()
  {
    // Also marks init done, so a first reload shows as "being reloaded" rather than "not yet
    // initialized".
    initDone = true;
    reloadInProgress = true;
  }
  
  /**
   * Is component being reloaded
   */
  public boolean isReloadInProgress() 
  { 
    return reloadInProgress; 
  }

  /**
   * Has this status been initialized
   */
  public boolean isInitDone() { 
    return initDone; 
  }
  
  /**
   * Invoke this in the same place as code utilizing component
   * so we can track simultaneous connections
   */
  public void use() throws ComponentException 
  {
    //
    // Verify can be used
    //
    if (! operational)
      throw new ComponentException(name + " is not initialized/configured correctly.");
    
    //
    // Verify enabled by configuration
    //
    if (! enabled)
      throw new ComponentException(name + " is disabled by configuration.");
    
    //
    // Check if we need to wait
    //
    if (reloadInProgress) 
    {
      //
      // Should wait or sleep before throwing exception?
      // 
      if (waitWhenReloading) 
      {
        // Only reached if the component is operational and enabled. Those failures throw at once
        // without waiting. Up to 100 back-offs follow, roughly 30 to 130 seconds, and the flag is
        // rechecked before each.
        for (int i=0; reloadInProgress && i < 100; i++) 
        {
          backOff();
        }
      }
      
      //
      // Still reloaded in progress, will throw exception
      //
      if (reloadInProgress)   
        throw new ComponentException(name + " is currently not available (temporary down for system maintenance).");
    }
  }
  
  /** 
   * Call done to mark end of using component
   * @param OK post call info, to be used to track statistics etc
   */
  public void done(boolean OK) {}
  
  public void done() 
  {
    // Counts the use as successful. done(boolean) has an empty body.
    done(true);
  }
  
  private static Random random = null;

  /**
   * Take a small nap for a while
   */
  static void backOff() 
  {
    try 
    {
      if (random==null) 
      {
        // Created lazily on the first back-off and seeded from the clock.
        random = new Random(System.currentTimeMillis());
      }

      // Interrupts are swallowed, so a back-off may end early without the caller knowing.
      Thread.sleep(baseWait + random.nextInt(randomWaitRange));
    } 
    catch(InterruptedException e) 
    { 
      //do nothing...
    }
  }
  
}
