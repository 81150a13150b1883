package com.obvetec.cms.keytool;

import java.io.File;

/**
 * File helpers for the key tool's file choosers, and the text escape of its HTML views.
 */
public class Utils {

	/**
	 * The lower-case text after the last dot of the file's name, or null when the name has no dot
	 * or ends with one.
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		if (i > 0 && i < name.length() - 1) {
			return name.substring(i + 1).toLowerCase();
		}
		return null;
	}

	/**
	 * The text with &, <, > and " written as HTML entities, so a Swing HTML view shows it as text.
	 */
	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
