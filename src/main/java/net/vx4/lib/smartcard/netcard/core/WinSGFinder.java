package net.vx4.lib.smartcard.netcard.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public class WinSGFinder {
	private static final String LISTSG = "ListSGs.exe";
	
	/**
	 * Runs the helper with a temp file path and reads only the first line, split at tabs. An empty
	 * file yields an empty list; an IOException or an interrupt (kept set) yields null.
	 */
	public static List<String[]> listSG() {
		try {
			File tempFile = File.createTempFile("net.vx4.app.listsg-", ".txt");
			Process proc = Runtime.getRuntime().exec(new String[] {LISTSG, tempFile.getCanonicalPath()});
			try { proc.waitFor(); } catch(InterruptedException ie) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
	
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
			List<String[]> sgInfoList = new ArrayList<String[]>();
			try {
				sgInfoList.add(br.readLine().split("\t"));
			} catch(NullPointerException npe) { }
			br.close();
			
			tempFile.delete();
			return sgInfoList;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		
	}
}
