package com.torvoria.client.comm.exception;

/**
 * Raised when the MD5 digest of a file cannot be computed. It wraps the cause.
 */
public class MD5Exception extends Exception {

	
	private static final long serialVersionUID = 1L;

    /**
     * The cause is kept as given, with no message of its own.
     */
    public MD5Exception(Throwable trw) {
		super(trw);
    }
}
