package net.vx4.lib.smartcard.netcard.core;

/**
 * Base net type for net runtime
 * 
 */
public interface BaseNetType {
	/**
	 * ComplexType returns namespace, type as a short, and value, in that order.
	 */
	Object[] serialize();
}
