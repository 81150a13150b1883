/*
 * Static facade over one shared ConfigFileSettings read from vsecid.conf when the class is first
 * loaded. Every accessor delegates to that instance, and most of them rethrow any Throwable as a
 * checked Exception whose message names the key. reload swaps in a fresh instance. save writes
 * either given text or the current config dump back to the path that the settings resolve for
 * FILE_NAME.
 */
package com.obvetec.util;

import com.obvetec.VersaLogger;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class VersaSettings {

	public static final String FILE_NAME = "vsecid.conf";

	/**
	 * When the initial load failed this is null, so getBoolean, getCurrentConfig,
	 * getStringOptional and parameterExists throw a bare NullPointerException, while the wrapped
	 * accessors turn it into a checked Exception.
	 */
	private static ConfigFileSettings settings = null;

	static {
		// If reload throws here the error goes to stderr and settings stays null until a later
		// reload succeeds.
		try {
			reload();
		} catch (Throwable t) {
			System.err.println("Error loading " + FILE_NAME + ": " + t.getMessage());
		}
	}

	public static boolean getBoolean(String key) {
		return settings.getBoolean(key);
	}

	/*
	 * Dump the configuration data into a formatted string
	 */
	public static String getCurrentConfig() {
		return settings.getCurrentConfig();
	}

	public static Enumeration getDirPathEnumeration() throws Exception {
		try {
			return settings.getDirPathEnumeration();
		} catch (Throwable t) {
			throw new Exception("Error occured getting directory path enum: "
					+ t.getMessage());
		}
	}

	/*
	 * Default property file path
	 */
	public static String getFilePath() throws Exception {
		return getFilePath(FILE_NAME);
	}

	public static String getFilePath(String fileName) throws Exception {
		try {
			return settings.getFilePath(fileName);
		} catch (Throwable t) {
			throw new Exception(t.getMessage());
		}
	}

	public static int getInt(String key) throws Exception {
		try {
			return settings.getInt(key);
		} catch (Throwable t) {
			throw new Exception("Failed to get property " + key + " . "
					+ t.getMessage());
		}
	}

	public static String getString(String key) throws Exception {
		try {
			return settings.getString(key);
		} catch (Throwable t) {
			throw new Exception("Failed to get property: " + key + " . "
					+ t.getMessage());
		}
	}

	public static void setString(String key, String value) throws Exception {
		try {
			settings.setString(key, value);
		} catch (Throwable t) {
			throw new Exception("Failed to set property: " + key + " . "
					+ t.getMessage());
		}
	}

	public static String getStringOptional(String key) {
		return settings.getStringOptional(key);
	}

	public static boolean parameterExists(String key) {
		return settings.parameterExists(key);
	}

	public static boolean reload() throws Exception {
		// If the constructor throws, the assignment is skipped and the previous instance stays in
		// use.
		settings = new ConfigFileSettings( FILE_NAME );

		// Logging failures are swallowed, so once the file has been read reload returns true; true
		// is its only return value.
		try{
			VersaLogger.writeInfo("Settings read successfully.");
			VersaLogger.writeInfo("Using property file: "+  getFilePath() );
		}catch(Throwable t){
			
		}
		
		return true;
	}

	public static void save(String fileContent) throws Exception {
		saveFile(fileContent, getFilePath());
	}

	/*
	 * A convenience method - only dumps the configuration to the file
	 */
	public static void save() throws Exception {
		String cfg = null;
		// Writes the in-memory state back over the default file, so a setString change survives a
		// restart.
		cfg = getCurrentConfig();
		saveFile(cfg, getFilePath());
	}

	public static void saveFile(String fileContent, String filePath)
			throws Exception {
		try {
			settings.saveFile(fileContent, filePath);
			VersaLogger.writeInfo("Saved configuration file: "+  filePath  );
		} catch (Throwable t) {
			throw new Exception("Failed to save configuration file: "+  filePath + " " + t.getMessage() );
		}
	}

	public static String[] getStringArray(String key) throws Exception {

		try {
			// StringTokenizer skips empty tokens, so " a ; b;;c " yields ["a","b","c"] with count
			// 3, while a value of ";" gives count 0 and fails as "Failed to get property: Empty
			// property".
			String tmp = settings.getString(key).trim();
			StringTokenizer st = null;
			int count = 0; // total number of ';'-separated tokens
			String tok = null;
			st = new StringTokenizer(tmp, ";", false);
			count = st.countTokens();

			String[] array = null;
			if (count <= 0)
				throw new Exception("Empty property");
			else
				array = new String[count];

			int i = 0;
			// Both checks bound the loop, so the array is filled exactly from the counted tokens.
			while ((i < count) && (st.hasMoreTokens())) {

				tok = st.nextToken().trim();
				array[i] = tok;
				i++;
			}
			return array;
		} catch (Throwable t) {
			throw new Exception("Failed to get property: " + t.getMessage());
		}

	}

}
