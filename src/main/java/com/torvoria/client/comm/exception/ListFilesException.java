/*
 * Checked exception adding no behaviour; it can be built empty, from a cause, from a message, or
 * from a message with a cause.
 */
package com.torvoria.client.comm.exception;

public class ListFilesException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public ListFilesException() {
        super();
	}

    public ListFilesException(Throwable trw) {
		super(trw);
    }

    public ListFilesException(String message) {
		super(message);
    }

    public ListFilesException(String message, Throwable trw) {
		super (message, trw);
    }
}
