/*
 * Shows a bundled HTML help page in its own window and follows clicked links inside that window.
 * The constructor picks the page from the "ADVANCED" system property and the default locale's
 * country code. It then builds a read-only editor pane with this object as its link listener, sets
 * the window icon, and sizes and shows the window. Failures are caught and printed rather than
 * thrown. If the page cannot be loaded, the remaining setup is skipped, but the window is still
 * sized and shown.
 */
package com.obvetec.cms.keytool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlHelpBrowser extends JFrame implements HyperlinkListener 
{
	/**
	 * Created in the constructor and reused by hyperlinkUpdate to load each clicked page; it stays
	 * null if the constructor fails before creating it.
	 */
	private JEditorPane editorPane;
	
	public HtmlHelpBrowser() 
	{
		super("vSEC:CMS® U2.3 Help");
		
		BufferedImage iconImage = null;
		
		URL url = null;
		
		try 
		{
			final String country = Locale.getDefault().getCountry();
			
			final String ADVANCED_HELP = System.getProperty("ADVANCED");
			
			// The advanced pages are used only when the property exists and equals "ADVANCED"
			// ignoring case; KeyToolApp sets it from an ADVANCED argument. For example, the
			// property set with country "DE" selects advanced_DE.
			if((System.getProperty("ADVANCED") != null) && (ADVANCED_HELP.equalsIgnoreCase("ADVANCED")))
			{
				// Country codes match ignoring case; any other country, including none, falls back
				// to the unsuffixed page.
				if(country.equalsIgnoreCase("de"))
					url = getClass().getResource("cms.useries.help.advanced_DE.html");
				else if(country.equalsIgnoreCase("se"))
					url = getClass().getResource("cms.useries.help.advanced_SE.html");
				else if(country.equalsIgnoreCase("fr"))
					url = getClass().getResource("cms.useries.help.advanced_FR.html");
				else
					url = getClass().getResource("cms.useries.help.advanced.html");
			}
			else
			{
				if(country.equalsIgnoreCase("de"))
					url = getClass().getResource("cms.useries.help.default_DE.html");
				else if(country.equalsIgnoreCase("se"))
					url = getClass().getResource("cms.useries.help.default_SE.html");
				else if(country.equalsIgnoreCase("fr"))	
					url = getClass().getResource("cms.useries.help.default_FR.html");
				else
					url = getClass().getResource("cms.useries.help.default.html");
			}

		    editorPane = new JEditorPane(url);
		    editorPane.setEditable(false);
		    editorPane.addHyperlinkListener(this);

		    JScrollPane scrollPane = new JScrollPane(editorPane);
		    getContentPane().add(scrollPane, BorderLayout.CENTER);

		    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		    addWindowListener(new WindowAdapter() 
		    {
		    	@Override
		    	public final void windowClosing(final WindowEvent e) 
		    	{	    		
		    		// windowClosing fires only when the user closes the window, not on a direct
		    		// dispose(), so only that path clears the flag shared with KeyToolView.
		    		KeyToolView.isHelpDialogActive=false;
		    	}
		    });

			try
			{
				iconImage = ImageIO.read(getClass().getResource("/com/obvetec/cms/keytool/resources/vs.48x48.png"));
                    		
		    }
            catch(Exception e)
            {
                System.out.println("Error line 44 HtmlHelpBrowser.java:: " + e.getMessage());
            }
            
            try
    		{
    			// The applet URL is tried only when the bundled icon was not read, either because
    			// reading threw or because ImageIO.read returned null.
    			if(iconImage == null)
    				iconImage = ImageIO.read(KeyToolApplet.url);
    		}
            catch(Exception e)
            {
                System.out.println("Error line 55 HtmlHelpBrowser.java:: " + e.getMessage());
                e.printStackTrace();
            }
            setIconImage(iconImage);
		    
        }
        catch(Exception e)
        {
            System.out.println("Error line 60 HtmlHelpBrowser.java:: " + e.getMessage());
        }
		// Kept in its own try so the window is sized and shown even when loading the page or icon
		// failed.
		try 
	   	{
	      	// Display the window.
	      	final Dimension screenSize = this.getToolkit().getScreenSize();
	      	// 80% of each screen side, offset by an eighth of that size, which centres it; a
	      	// 1920x1080 screen gives 1536x864 at (192,108).
	      	final int width = (screenSize.width * 8) / 10;
	      	final int height = (screenSize.height * 8) / 10;
	      	setBounds(width / 8,height / 8, width, height);
	      	this.setVisible(true);
	      	this.setAlwaysOnTop(true);
	   	}
	   	catch(Exception e)
	   	{
	   		System.out.println("Error line 70 HtmlHelpBrowser.java:: " + e.getMessage());
	   	}
	}

	@Override
	public void hyperlinkUpdate(final HyperlinkEvent hle) 
	{
		try 
		{
			// Only a click (ACTIVATED) navigates; hover ENTERED and EXITED events are ignored.
			if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
			{
				editorPane.setPage(hle.getURL());
		   	}
		}
		catch (final Exception e) 
		{
			System.out.println("Error line 96 HtmlHelpBrowser.java:: " + e.getMessage());
		}	
	}

}
