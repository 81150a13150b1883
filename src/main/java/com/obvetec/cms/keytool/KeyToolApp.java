/*
 * Starts the tool as a single-frame Swing application and keeps a logger shared by the whole
 * process. main and the two applet entry methods match known argument words ignoring case. Each
 * match sets a system property of the same name, which other classes read; for example,
 * HtmlHelpBrowser reads ADVANCED. The constructor builds the file logger from user preferences
 * under /keytool, and startup passes that logger to the KeyToolView it shows. The card list is
 * created lazily on first request. Quitting or ending exits the JVM at once.
 */
package com.obvetec.cms.keytool;

import com.obvetec.logging.CFileLogger;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.CardList;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class KeyToolApp extends SingleFrameApplication {
    
	/**
	 * Runs at class load, before main or launch, so these properties already exist when Swing
	 * starts.
	 */
	static
	{
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "vSEC:CMS® U2.3");
	}
	
	/**
	 * Each constant is both the argument word matched ignoring case and the value stored under the
	 * system property of the same name.
	 */
	public final static String CHANGE_ADMIN_KEY = "CHANGE_ADMIN_KEY";
	public final static String CHANGE_USER_PIN = "CHANGE_USER_PIN";
	public final static String UNBLOCK_USER_PIN = "UNBLOCK_USER_PIN";
	public final static String CERTIFICATE_TAB = "CERTIFICATE_TAB";
	public final static String ABOUT_TAB = "ABOUT_TAB";
	public final static String ADVANCED = "ADVANCED";

    /**
     * Static so WriteDebugLog can reach it; each constructor call replaces it, and it is null
     * before the first one.
     */
    private static ILogger logger = null;
    public CardList m_CardList = null;

    public KeyToolApp() 
    {
    	final Preferences prefs = Preferences.userRoot().node("/keytool");
    	// A missing key yields null; the file name is passed on as is, and logging is on only when
    	// log.enable is exactly "1".
    	String logFileName = prefs.get("log.filename", null);

    	String logEnabled = prefs.get("log.enable", null);
    	logger = new CFileLogger(logFileName, (logEnabled != null) && logEnabled.equals("1"));
    }

    public static void WriteDebugLog(String text)
    {
    	// Does nothing until the constructor has created the logger. Entries are always written at
    	// the debug level.
    	if (logger == null)
    		return;
    	
    	logger.WriteLog(ILogger.PRIO_DEBUG, text);
    }

    /**
     * If the CardList constructor throws, null is returned and the next call tries again.
     */
    public CardList getCardList()
    {
    	if (m_CardList == null)
    	{
    		try
    		{
    			m_CardList = new CardList(logger);
    		}
    		catch (Exception e)
    		{
    			WriteDebugLog("Problem creating CardList: " + e.getMessage());
    		}
    	}

    	return m_CardList;
    }

    @Override 
    protected void startup() 
    {
        try
        {
        	// Any failure while building or showing the view ends the process with status 0.
        	this.show(new KeyToolView(this, logger));
        }
        catch (final Exception e)
        {
        	System.out.println("Problem showing view: " + e.getMessage());
        	Runtime.getRuntime().exit(0);
        }
    }
    
    @Override
    public void quit(ActionEvent e) 
    {
    	// Exits directly instead of running the framework's own shutdown sequence.
    	Runtime.getRuntime().exit(0);
    }

    @Override
    protected void end() 
    {
    	Runtime.getRuntime().exit(0);
    }

    /**
     * Intentionally left empty: no resources are injected into the windows.
     */
    @Override 
    protected void configureWindow(final Window root) 
    {
    }

    public static KeyToolApp getApplication() 
    {
        // Returns the instance that the framework created in launch.
        return Application.getInstance(KeyToolApp.class);
    }

	public static void main(String[] args) 
	{	
		// Unknown words are ignored but are still passed on to launch unchanged.
		if (args.length>0)
		{
			for (int i=0;i<args.length;i++)
			{
				if(args[i].equalsIgnoreCase(CHANGE_ADMIN_KEY))
					System.setProperty("CHANGE_ADMIN_KEY",CHANGE_ADMIN_KEY);	
				else if(args[i].equalsIgnoreCase(CHANGE_USER_PIN))
					System.setProperty("CHANGE_USER_PIN",CHANGE_USER_PIN);
				else if(args[i].equalsIgnoreCase(UNBLOCK_USER_PIN))
					System.setProperty("UNBLOCK_USER_PIN",UNBLOCK_USER_PIN);
				else if(args[i].equalsIgnoreCase(ABOUT_TAB))
					System.setProperty("ABOUT_TAB",ABOUT_TAB);
				else if(args[i].equalsIgnoreCase(CERTIFICATE_TAB))
					System.setProperty("CERTIFICATE_TAB", CERTIFICATE_TAB);
				else if(args[i].equalsIgnoreCase(ADVANCED))
					System.setProperty("ADVANCED", ADVANCED);
			}
		}
		
        launch(KeyToolApp.class, args);
	}
	
	/**
	 * Sets the same properties as main but does not launch; a null array throws inside the try and
	 * is only logged.
	 */
	public void setAppletParams(String[] params)
	{   
        try 
        {	
    		if (params.length>0)
    		{
    			for (int i=0;i<params.length;i++)
    			{
    				if(params[i].equalsIgnoreCase(CHANGE_ADMIN_KEY))
    					System.setProperty("CHANGE_ADMIN_KEY",CHANGE_ADMIN_KEY);	
    				else if(params[i].equalsIgnoreCase(CHANGE_USER_PIN))
    					System.setProperty("CHANGE_USER_PIN",CHANGE_USER_PIN);	
    				else if(params[i].equalsIgnoreCase(UNBLOCK_USER_PIN))
    					System.setProperty("UNBLOCK_USER_PIN",UNBLOCK_USER_PIN);
    				else if(params[i].equalsIgnoreCase(CERTIFICATE_TAB))
    					System.setProperty("CERTIFICATE_TAB",CERTIFICATE_TAB);
    				else if(params[i].equalsIgnoreCase(ABOUT_TAB))
    					System.setProperty("ABOUT_TAB",ABOUT_TAB);
    				else if(params[i].equalsIgnoreCase(ADVANCED))
    					System.setProperty("ADVANCED",ADVANCED);
    			}
    		}	
        }
        catch(Exception e)
        {
        	WriteDebugLog("Error: " + e.getMessage());
        }
	}
	
	
	
	/**
	 * Unlike main, this method has no branch for CERTIFICATE_TAB, so that word is ignored here.
	 */
	public void startKeyToolApplet(String[] params)
	{   
        try 
        {	
    		if (params.length>0)
    		{
    			for (int i=0;i<params.length;i++)
    			{
    				if(params[i].equalsIgnoreCase(CHANGE_ADMIN_KEY))
    					System.setProperty("CHANGE_ADMIN_KEY",CHANGE_ADMIN_KEY);	
    				else if(params[i].equalsIgnoreCase(CHANGE_USER_PIN))
    					System.setProperty("CHANGE_USER_PIN",CHANGE_USER_PIN);	
    				else if(params[i].equalsIgnoreCase(UNBLOCK_USER_PIN))
    					System.setProperty("UNBLOCK_USER_PIN",UNBLOCK_USER_PIN);
    				else if(params[i].equalsIgnoreCase(ABOUT_TAB))
    					System.setProperty("ABOUT_TAB",ABOUT_TAB);
    				else if(params[i].equalsIgnoreCase(ADVANCED))
    					System.setProperty("ADVANCED",ADVANCED);
    			}
    		}

    		// Called after the loop so the properties already exist when startup constructs the
    		// view; launch failures are only written to the debug log.
    		launch(KeyToolApp.class, params);
        }
        catch(Exception e)
        {
        	WriteDebugLog("Error: " + e.getMessage());
        }
	}
}
