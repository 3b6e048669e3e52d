/*
 * Checked exception offering the four usual constructors (none, message, message with cause, cause
 * alone), with no fields or behaviour of its own.
 */
package com.eltevel.utils.web;

public class BeanProcessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BeanProcessException() {
		super();
	}

	public BeanProcessException(final String message) {
		super(message);
	}

	public BeanProcessException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public BeanProcessException(final Throwable cause) {
		super(cause);
	}
}
