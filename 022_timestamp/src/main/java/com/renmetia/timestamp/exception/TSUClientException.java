package com.renmetia.timestamp.exception;

import org.bouncycastle.tsp.TSPException;

/**
 * Excepcion lanzada cuando no hay cliente TSU disponible
 */
public class TSUClientException extends TSPException {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a fixed message key, with no cause attached.
	 */
	public TSUClientException() {
		super("NO_TSU_CLIENT");
	}
}
