package net.vx4.lib.smartcard.netcard.core;

/**
 * Interface for RPC objects
 * 
 */
public interface IRemote {

	ServiceRef getServiceRef();

	/**
	 * RPC Call operation
	 * 
	 * @param method
	 *            id of the method to call
	 * @param args
	 *            any arguments
	 * @return method return value
	 */
	Object call(int method, Object... args);
}
