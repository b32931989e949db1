/*
 * Checked exception for a transport failure, carrying the status code that was not expected
 * alongside the message.
 */
package com.telralix.mercury.plexus.pgp;

public class TransportException extends Exception {
	private static final long serialVersionUID = 3036902836600300635L;

	/**
	 * The code that triggered the failure, exposed as-is through getUnexpectedCode.
	 */
	private final int unexpectedCode;

    public TransportException(final String message, final int unexpectedCode) {
      super(message);
      this.unexpectedCode = unexpectedCode; 
    }

    public int getUnexpectedCode() { return unexpectedCode; }
}
