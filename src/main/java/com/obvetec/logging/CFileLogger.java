/*
 * Writes log messages to a file through the ILogger interface, stamping each entry with the
 * default-locale date and time and ending it with CRLF. Nothing is written unless
 * DebugLoggingEnabled is true, and while no file name is set, messages go to standard output
 * instead. One lock object serializes both file-name changes and writes.
 */
package com.obvetec.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;

public class CFileLogger implements ILogger {
    /**
     * Starts empty, so WriteLog prints to the console until setFileName stores a name.
     */
    private String fileName = "";
    private final Object lock = new Object();

    public boolean DebugLoggingEnabled = false;
    /** Creates a new instance of CFileLogger */
    public CFileLogger(String filename, boolean enable) {
        this.DebugLoggingEnabled = enable;
        setFileName(filename);
    }
    
    public void enable(boolean enable) {
        this.DebugLoggingEnabled = enable;
    }
    
    public void setFileName(String filename) {
        synchronized(lock) {
            if(this.fileName.equals(filename)) {
                return;
            }
            // A disabled logger ignores the name, so new CFileLogger("a.log", false) followed by
            // enable(true) keeps logging to stdout.
            if(!DebugLoggingEnabled) {
                return;
            }
            
            try {
                this.fileName = filename;
                
                File file = new File(this.fileName);
                if(file.exists()) {
                    // The name is already stored here, so this warning goes into the existing
                    // file; Java monitors are reentrant, so calling WriteLog while holding lock
                    // does not block.
                    WriteLog(ILogger.PRIO_WARN, "Debug log file already exists.");
                } else {
                    file.createNewFile();
                }
            } catch (Exception e) {
                System.out.println("Error in CFileLogger.setFilename: " + e.getMessage());
            }
        }
    }

    @Override
    public void WriteLog(int level, String value) {
        synchronized(lock) {
            try {
                if(value != null) {
                    if((this.DebugLoggingEnabled)&&(fileName.length() > 0)) {
                        Date logtime = new Date();
                        DateFormat df = DateFormat.getDateTimeInstance();
                        String datestring = df.format(logtime);
                        // Opened in append mode for each entry and closed right after, so earlier
                        // content is kept.
                        BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true));
                        out.write(datestring + ": " + value + "\r\n");
                        out.close();  
                    } else  if(DebugLoggingEnabled){
                        System.out.println(value);
                    }
                }
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
