/*
 * Checked exception for request failures that logs its message when constructed.
 */
package com.obvetec.pki.evapi.jni;

public class APIException extends Exception {
    public APIException(String msg) {
        super(msg);
        API.log("[vSEC:ID Server API] Exception: " + msg);
    }
}
