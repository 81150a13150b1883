/*
 * Checked exception that logs its message to EVAPILog at the given priority when built.
 */
package com.obvetec.pki.evapi.xml;

public class EVAPIException extends Exception {

	public EVAPIException(String s, int logLevel) {
		super(s);
		EVAPILog.getInstance().write(s, logLevel);
	}

}
