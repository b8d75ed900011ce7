/*
 * Checked exception carrying only what Exception holds; its constructors accept no arguments, a
 * cause, a message, or a message together with a cause.
 */
package com.torvoria.client.comm.exception;

public class DesEncrypterException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public DesEncrypterException() {
        super();
	}

    public DesEncrypterException(Throwable trw) {
		super(trw);
    }

    public DesEncrypterException(String message) {
		super(message);
    }

    public DesEncrypterException(String message, Throwable trw) {
		super (message, trw);
    }

}
