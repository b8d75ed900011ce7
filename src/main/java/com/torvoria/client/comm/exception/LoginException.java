/*
 * Checked exception whose four constructors forward an optional message and an optional cause to
 * Exception without adding any state.
 */
package com.torvoria.client.comm.exception;

public class LoginException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public LoginException() {
        super();
	}

    public LoginException(Throwable trw) {
		super(trw);
    }

    public LoginException(String message) {
		super(message);
    }

    public LoginException(String message, Throwable trw) {
		super (message, trw);
    }
}
