/*
 * Checked exception the packet parsers throw when incoming bytes cannot be decoded.
 */
package com.motorola.ptt.ptx.ixc;

public class iExException extends Exception {

	public iExException() {
		super();
	}

	public iExException(String msg) {
		super(msg);
	}

	public iExException(Throwable cause) {
		super(cause);
	}

	public iExException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
