/*
 * Pairs a namespace with a 16-bit type id and a value. The id is kept unsigned, so (short)-1 shows
 * as 0xffff, and serialize casts it back to the original short.
 */
package net.vx4.lib.smartcard.netcard.core;

/**
 * Complex type for RPC calls
 * 
 */
public class ComplexType implements BaseNetType {

	private int namespace;
	private int type;

	protected Object value;

	public ComplexType(int namespace, short type, Object value) {
		this.namespace = namespace;
		this.type = type & 0xffff;
		this.value = value;
	}

	public int[] getType() {
		return new int[] { this.namespace, this.type };
	}

	public Object getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return "0x" + Integer.toHexString(namespace) + ".0x"
				+ Integer.toHexString(type) + "=" + value;
	}

	@Override
	public Object[] serialize() {
		return new Object[] { namespace, (short) type, value };
	}
}
