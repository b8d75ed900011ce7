/*
 * Checked exception adding nothing to Exception; its constructors take an optional message and an
 * optional cause.
 */
package com.torvoria.client.comm.exception;

public class UploadException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public UploadException() {
        super();
	}

    public UploadException(Throwable trw) {
		super(trw);
    }

    public UploadException(String message) {
		super(message);
    }

    public UploadException(String message, Throwable trw) {
		super (message, trw);
    }
}
