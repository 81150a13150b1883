package com.obvetec.cms.keytool;

import java.net.URL;

import javax.swing.JApplet;

/**
 * Applet start of the key tool. The host passes the option words in the parameter "options",
 * separated by spaces (for example "CHANGE_USER_PIN ABOUT_TAB"); the tool opens in its own frame.
 */
public class KeyToolApplet extends JApplet {

	/**
	 * Set by init; the dialogs then skip their placement over the parent frame.
	 */
	public static boolean isApplet = false;
	/**
	 * The 48x48 icon under the code base, read by HtmlHelpBrowser when the classpath icon is missing.
	 */
	public static URL url = null;

	@Override
	public void init() {
		isApplet = true;
		try {
			url = new URL(getCodeBase(), "com/obvetec/cms/keytool/resources/vs.48x48.png");
		} catch (Exception e) {
			KeyToolApp.WriteDebugLog("Error: " + e.getMessage());
		}
		String options = getParameter("options");
		String[] args = (options == null) ? new String[0] : options.trim().split("[\\s,]+");
		KeyToolApp app = new KeyToolApp();
		app.setAppletParams(args);
		app.startKeyToolApplet(args);
	}
}
