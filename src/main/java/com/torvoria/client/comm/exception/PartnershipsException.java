/*
 * Checked exception that callers must declare or catch; it holds only the message and cause that
 * its four constructors pass to Exception.
 */
package com.torvoria.client.comm.exception;

public class PartnershipsException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public PartnershipsException() {
        super();
	}

    public PartnershipsException(Throwable trw) {
		super(trw);
    }

    public PartnershipsException(String message) {
		super(message);
    }

    public PartnershipsException(String message, Throwable trw) {
		super (message, trw);
    }
}
