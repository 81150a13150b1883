/*
 * Defines the logging contract used by these classes: a single WriteLog call taking a priority
 * level and message text.
 */
package com.obvetec.logging;

public interface ILogger {
    public static final int PRIO_OFF = 0;
    public static final int PRIO_FATAL = 1;
    public static final int PRIO_ERROR = 2;
    public static final int PRIO_WARN = 3;
    public static final int PRIO_INFO = 4;
    public static final int PRIO_DEBUG = 5;
    public static final int PRIO_TRACE = 6;

    public void WriteLog(int level, String value);
}
