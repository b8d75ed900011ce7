/*
 * Checked exception whose cause constructors wrap a lower-level Throwable, so that Throwable stays
 * reachable through getCause along with its stack trace.
 */
package com.torvoria.client.comm.exception;

public class ProcSentFileException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public ProcSentFileException() {
        super();
	}

    public ProcSentFileException(Throwable trw) {
		super(trw);
    }

    public ProcSentFileException(String message) {
		super(message);
    }

    public ProcSentFileException(String message, Throwable trw) {
		super (message, trw);
    }
}
