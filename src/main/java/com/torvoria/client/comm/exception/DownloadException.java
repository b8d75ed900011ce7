/*
 * Checked exception whose four constructors mirror those of Exception, passing through an optional
 * message and an optional underlying cause unchanged.
 */
package com.torvoria.client.comm.exception;

public class DownloadException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public DownloadException() {
        super();
	}

    public DownloadException(Throwable trw) {
		super(trw);
    }

    public DownloadException(String message) {
		super(message);
    }

    public DownloadException(String message, Throwable trw) {
		super (message, trw);
    }
}
