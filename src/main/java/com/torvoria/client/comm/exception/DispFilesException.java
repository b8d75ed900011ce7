/*
 * Checked exception with no fields beyond serialVersionUID; each of its four constructors hands
 * whatever message and cause it takes to Exception.
 */
package com.torvoria.client.comm.exception;

public class DispFilesException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public DispFilesException() {
        super();
	}

    public DispFilesException(Throwable trw) {
		super(trw);
    }

    public DispFilesException(String message) {
		super(message);
    }

    public DispFilesException(String message, Throwable trw) {
		super (message, trw);
    }
}
