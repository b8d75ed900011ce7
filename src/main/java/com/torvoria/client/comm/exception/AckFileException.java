/*
 * Checked exception with the four usual constructors: none, a cause, a message, or both, each
 * passed straight to Exception.
 */
package com.torvoria.client.comm.exception;

public class AckFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public AckFileException() {
        super();
	}

    public AckFileException(Throwable trw) {
		super(trw);
    }

    public AckFileException(String message) {
		super(message);
    }

    public AckFileException(String message, Throwable trw) {
		super (message, trw);
    }
}
