package com.renmetia.timestamp.exception;

/**
 * Excepcion generica para gestion de sellos de tiempo 
 */
public class TimeStampException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Construye la exception generica
	 */
	public TimeStampException() {
		// The cast selects the Throwable overload, which would otherwise be ambiguous with String;
		// the result has message ERR_TIMESTAMP and a null cause.
		this((Throwable)null);
	}
	
	/**
	 * Construye la exception generica
	 */
	public TimeStampException(final String msg) {
		super(msg);
	}
	
	/**
	 * Construye la exception generica con el contexto
	 * @param e Contexto de la excepcion.
	 */
	public TimeStampException(final String msg, final Throwable e) {
		super(msg, e);
	}

	/**
	 * Construye la exception generica con el contexto
	 * @param e Contexto de la excepcion.
	 */
	public TimeStampException(final Throwable e) {
		super("ERR_TIMESTAMP", e);
	}
}
