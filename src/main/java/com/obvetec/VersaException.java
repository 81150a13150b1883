package com.obvetec;

/**
 * This class is a subclass of the general Exception class. It allows for messages to be output to the log file  
 * as well as thrown with the exception. 
 */
public class VersaException extends Exception {
		/**
		 * Basic usage -  VersaException(String msg, int priority) is the simplest usage of this class.
		 * @param msg
		 * @param priority
		 */
		public VersaException(String msg, int priority) {
		    // Only the message goes to the superclass; the priority is used just for logging
		    // below.
		    super(msg);  // call superclass constructor
		    try {
				// Priorities follow VersaLogger.PRIO_*. 0 and any value outside 1 to 6 log
				// nothing, but the exception is still built.
				switch (priority){
					case VersaLogger.PRIO_FATAL:
						VersaLogger.writeFatal(msg);
						break;
					case VersaLogger.PRIO_ERROR:
						VersaLogger.writeError(msg);
						break;
					case VersaLogger.PRIO_WARN:
						VersaLogger.writeWarn(msg);
						break;
					case VersaLogger.PRIO_INFO:
						VersaLogger.writeInfo(msg);
						break;
					case VersaLogger.PRIO_DEBUG:
						VersaLogger.writeDebug(msg);
						break;
					case VersaLogger.PRIO_TRACE:
						VersaLogger.writeTrace(msg);
						break;
					case VersaLogger.PRIO_OFF:
					default:
						break;
				}
			} catch (Exception e) {
				System.err.println("Error in VersaException: " + e.getMessage());
			}
		}	
		
		/**
		 * Use this method if you wish to log a message from within another class
		 * @param msg - the message that you wish to output to the log file and carry with the exception.
		 * @param priority - the log priority used for the message.
		 * @param caller is an object parameter representing the location of the class outputting this type of exception.
		 * It is not used for the log output.
		 */
		public VersaException(String msg, int priority, Object caller) {
			super(msg);  // call superclass constructor
			try {
			    switch (priority){
					case VersaLogger.PRIO_FATAL:
						VersaLogger.writeFatal(msg);
						break;
					case VersaLogger.PRIO_ERROR:
						VersaLogger.writeError(msg);
						break;
					case VersaLogger.PRIO_WARN:
						VersaLogger.writeWarn(msg);
						break;
					case VersaLogger.PRIO_INFO:
						VersaLogger.writeInfo(msg);
						break;
					case VersaLogger.PRIO_DEBUG:
						VersaLogger.writeDebug(msg);
						break;
					case VersaLogger.PRIO_TRACE:
						VersaLogger.writeTrace(msg);
						break;
					case VersaLogger.PRIO_OFF:
					default:
						break;
				}
			} catch (Exception e) {
				System.err.println("Error in VersaException: " + e.getMessage());
			}
		}	
}
