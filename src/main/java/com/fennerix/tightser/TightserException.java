/*
 * Unchecked exception with a message and optional cause, so callers need no throws clause.
 */
package com.fennerix.tightser;

public class TightserException extends RuntimeException {
	private static final long serialVersionUID = 1516043590199290666L;

	public TightserException(String msg) {
		super(msg);
	}

	public TightserException(String msg, Throwable e) {
		super(msg, e);
	}
}
