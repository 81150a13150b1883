/*
 * Carries the address of one remote service: its name, port, and namespace and type hive codes,
 * all set once in a constructor since no setters exist.
 */
package net.vx4.lib.smartcard.netcard.core;

public class ServiceRef {
	private String servicename;
	private int port;
	private int namespace;
	private int type;
	
	public ServiceRef(String servicename, int port, int namespace, int type) {
		this.servicename = servicename;
		this.port = port;
		this.namespace = namespace;
		this.type = type;
	}
	
	public ServiceRef(String servicename, int port) {
		// Both hive codes are set to -1 to mark them unknown.
		this(servicename, port, -1, -1); 
	}

	/**
	 * @return the servicename
	 */
	public String getServiceName() {
		return servicename;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * @return the namespace hive code
	 */
	public int getNamespace() {
		return namespace;
	}

	/**
	 * @return the type hive code
	 */
	public int getType() {
		return type;
	}
	
	@Override
	public String toString() {
		// Codes print in hex, so unknown -1 codes print as ffffffff, e.g.
		// "ffffffff.ffffffff@/name:1".
		return Integer.toHexString(namespace)+"."+Integer.toHexString(type)+"@/"+servicename+":"+port;
	}
	
}
