/*
 * Checked exception offering empty, cause-only, message-only and message-with-cause constructors,
 * all delegating directly to Exception without extra fields.
 */
package com.torvoria.client.comm.exception;

public class SendLogFilesException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public SendLogFilesException() {
        super();
	}

    public SendLogFilesException(Throwable trw) {
		super(trw);
    }

    public SendLogFilesException(String message) {
		super(message);
    }

    public SendLogFilesException(String message, Throwable trw) {
		super (message, trw);
    }
}
