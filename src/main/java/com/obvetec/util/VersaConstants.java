package com.obvetec.util;

/**
 * Holds shared constants: two content type strings, two names, and a mutable version string.
 */
public final class VersaConstants{
  public static String VERSION="x.x.x";
  public static final String CONTENT_HTML="text/html";
  public static final String CONTENT_PLAIN="text/plain";
  public static final String LIC_FILE_NAME="license_file";
  public static final String LOG_FILE_PROPERTY="log_file_property";
}
