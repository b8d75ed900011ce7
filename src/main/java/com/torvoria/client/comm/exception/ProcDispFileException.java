/*
 * Checked exception with a fixed serialVersionUID and the four standard constructors, each
 * delegating its message and cause to Exception.
 */
package com.torvoria.client.comm.exception;

public class ProcDispFileException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public ProcDispFileException() {
        super();
	}

    public ProcDispFileException(Throwable trw) {
		super(trw);
    }

    public ProcDispFileException(String message) {
		super(message);
    }

    public ProcDispFileException(String message, Throwable trw) {
		super (message, trw);
    }
}
