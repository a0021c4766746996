/*
 * Checked exception that carries an optional message and adds no fields or behavior of its own.
 */
package kr.co.dravibex.exception;

public final class DravibexException extends Exception {
	public DravibexException() {
		super();
	}

	public DravibexException(String message) {
		super(message);
	}
}
