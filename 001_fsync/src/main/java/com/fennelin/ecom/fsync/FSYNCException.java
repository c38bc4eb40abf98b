package com.fennelin.ecom.fsync;

/**
 * FSYNCException
 */
public class FSYNCException extends RuntimeException {

	/**
	 * a {@code FSYNCException} with no detail message.
	 */
	public FSYNCException() {

		// Unchecked, so callers such as RunModel.builder can throw it without declaring it.
		super();
		
	}
	
	/**
	 * a {@code FSYNCException} with the specified detail message.
	 * 
	 * @param message
	 *             the detail message.
	 */
	public FSYNCException(final String message) {

		super(message);
		
	}
	
	/**
	 * a {@code FSYNCException} with the specified detail message and
	 * cause.
	 * 
	 * @param message
	 *             the detail message.
	 * @param cause
	 *             {@code Throwable} that caused this {@code FSYNCException}
	 */
	public FSYNCException(final String message, final Throwable cause){
		
		super(message, cause);
		
	}
	
	/**
	 * a {@code FSYNCException} with the specified cause and a
	 * detail message.
	 * 
	 * @param cause
	 *             {@code Throwable} that caused this {@code FSYNCException}
	 */
	public FSYNCException(final Throwable cause){
		
		// The detail message is derived from the cause by RuntimeException.
		super(cause);
		
	}
	
}
