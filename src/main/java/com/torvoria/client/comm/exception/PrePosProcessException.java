/*
 * Checked exception defined only by its constructors, which pass no arguments, a cause, a message,
 * or a message and cause to Exception.
 */
package com.torvoria.client.comm.exception;

public class PrePosProcessException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public PrePosProcessException() {
        super();
	}

    public PrePosProcessException(Throwable trw) {
		super(trw);
    }

    public PrePosProcessException(String message) {
		super(message);
    }

    public PrePosProcessException(String message, Throwable trw) {
		super (message, trw);
    }
}
