/*
 * Unchecked exception that carries the ComplexType describing the failure, returned by getType.
 */
package net.vx4.lib.smartcard.netcard.core;

/**
 * Runtime exception carrying a complex type
 * 
 */
public class ExceptionType extends RuntimeException {

	private static final long serialVersionUID = 6799103256791236467L;

	private ComplexType complexType;

	public ExceptionType(String msg, ComplexType complexType) {
		super(msg);
		this.complexType = complexType;
	}

	public ComplexType getType() {
		return this.complexType;
	}
}
