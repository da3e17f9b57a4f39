/*
 * Unchecked exception that carries a message and wraps a cause.
 */
package com.evsaza.commons.util.lang;

public class ChainedRuntimeException extends RuntimeException {

	public ChainedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
