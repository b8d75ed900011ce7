/*
 * Plain checked exception whose four constructors take nothing, a cause, a message, or a message
 * and cause, and forward them unchanged to Exception.
 */
package com.torvoria.client.comm.exception;

public class ChangePasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChangePasswordException() {
        super();
	}

    public ChangePasswordException(Throwable trw) {
		super(trw);
    }

    public ChangePasswordException(String message) {
		super(message);
    }

    public ChangePasswordException(String message, Throwable trw) {
		super (message, trw);
    }

	
}
