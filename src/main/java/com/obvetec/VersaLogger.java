package com.obvetec;

import com.obvetec.util.SessionUnique;
import com.obvetec.util.VersaConstants;
import com.obvetec.util.VersaSettings;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/***************************************************************************************************
 * Logging Component Class
 * 
 * This class provides static convenience methods that allow the easy creation of 
 * well-formatted log messages, each prefixed with the current session ID.
 * 
 * It should be noted that this class assumes a valid configuration for the logging process.
 * The log4j property file is located through the 'log_file_property' setting.
 * 
 ***************************************************************************************************/

public class VersaLogger {
		public static final int PRIO_OFF=0;
		public static final int PRIO_FATAL=1;
		public static final int PRIO_ERROR=2;
		public static final int PRIO_WARN=3;
		public static final int PRIO_INFO=4;
		public static final int PRIO_DEBUG=5;
		public static final int PRIO_TRACE=6;
	
		/**
		 * Stays false until configure() succeeds, so every write call retries configuration until
		 * a valid property file is found.
		 */
		private static boolean configured=false;
		private static boolean fileLogEnabled = false;
		private static String logFilePath = null;
		private static Logger logger = Logger.getLogger(VersaLogger.class);

		public static void writeTrace(String msg) {
			try {
				// Configuration happens lazily on the first write, not when the class loads.
				if ( ! configured ) {
					fileLogEnabled = configure();
				}
		
				if( fileLogEnabled) {
					logger.trace(getLogSessionID() + msg);
				}
			} catch (Exception e){
				System.err.println("Error it was not possible to write to log file: " + e.getMessage());
			}
		}
	
		public static void writeDebug(String msg) {
			try {
				if ( ! configured ) {
					fileLogEnabled = configure();
				}
		
				if( fileLogEnabled) {
					logger.debug(getLogSessionID() + msg);
				}
			} catch (Exception e){
				System.err.println("Error it was not possible to write to log file: " + e.getMessage());
			}
		}
	
		public static void writeInfo(String msg) {
			try {
				if ( ! configured ) {
					fileLogEnabled = configure();
				}
			
				if( fileLogEnabled) {
					logger.info(getLogSessionID() + msg);
				}
			} catch (Exception e){
				System.err.println("Error it was not possible to write to log file: " + e.getMessage());
			}
		}
		
		public static void writeWarn(String msg) {
			try {
				if ( ! configured ) {
					fileLogEnabled = configure();
				}
			
				if( fileLogEnabled) {
					logger.warn(getLogSessionID() + msg);
				}
			} catch (Exception e){
				System.err.println("Error it was not possible to write to log file: " + e.getMessage());
			}
		}
	
		public static void writeError(String msg) {
			try {
				if ( ! configured ) {
					fileLogEnabled = configure();
				}
			
				if( fileLogEnabled) {
					logger.error(getLogSessionID() + msg);
				}
			} catch (Exception e){
				System.err.println("Error it was not possible to write to log file: " + e.getMessage());
			}
		}
	
		public static void writeFatal(String msg) {
			try {
				if ( ! configured ) {
					fileLogEnabled = configure();
				}
			
				if( fileLogEnabled) {
					logger.fatal(getLogSessionID() + msg);
				}
			} catch (Exception e){
				System.err.println("Error it was not possible to write to log file: " + e.getMessage());
			}
		}
		/**
		 * This method outputs the string <session_id></session_id> and retrieves the Session ID.
		 * It is used as a part of the logging output mechanism.
		 */
		public static String getLogSessionID(){
			String sessid = null;
			
			try {
				// A null ID is not repaired; the prefix then reads "<session_id>null</session_id>
				// ".
				sessid = SessionUnique.get();
				if (sessid != null){
					// Any ID whose length is not exactly 10 is passed back to sessionInit, and the
					// result is read again.
					if (sessid.length() != SessionUnique.SID_SIZE) {
						// Init id
						SessionUnique.sessionInit(sessid);
						sessid = SessionUnique.get();
					}
				}
				return "<session_id>" + sessid + "</session_id> ";
			} catch (Exception e) {
				logger.error("<session_id>" + sessid + "</session_id> " + e.getMessage());
				return sessid;
			}
		}
	
		/**
		 * This method reads and configures the log property file. It is run by the log methods 
		 * as long as the logging has not been configured successfully.
		 */
		private static boolean configure() throws Exception{
			// Reset first so that a failed attempt leaves the write methods retrying on their next
			// call.
			configured = false;
			
			try {
				logFilePath = VersaSettings.getString(VersaConstants.LOG_FILE_PROPERTY);	
				// A missing or empty setting, or a path that is not a regular file, returns false
				// after a stderr note instead of throwing.
				if (logFilePath != null && logFilePath.length() != 0) {
					File logFile = new File(logFilePath);
					if (logFile.isFile()){	
						PropertyConfigurator.configure(logFilePath);
						configured=true;
					}else{
						System.err.println("Error loading log property file. Ensure that the log file property exists and is correctly configured and named.");
						return configured;
					}
				}else{
					System.err.println("Error loading log property file. Ensure that the log file property exists and is correctly configured and named.");
					return configured;
				}
			} catch(Exception e) {
				// Any failure while reading the setting or configuring log4j is wrapped with a
				// hint about the property name.
				throw new Exception("Error loading Log file - logging is not possible. Ensure that the vSEC:ID server config file is in system path and config property name is correct name - 'log_file_property'. " + e.getMessage());
			}
			return true;
		}
}
