/*
 * Checked exception that adds no state; its constructors forward an optional message and an
 * optional cause to Exception in the four standard combinations.
 */
package com.torvoria.client.comm.exception;

public class ClientCommException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public ClientCommException() {
        super();
	}

    public ClientCommException(Throwable trw) {
		super(trw);
    }

    public ClientCommException(String message) {
		super(message);
    }

    public ClientCommException(String message, Throwable trw) {
		super (message, trw);
    }
}
