/*
 * Unchecked exception without message or cause; callers tell it apart only by type.
 */
package com.renmetia.centralizados.error;

public class NullRequestSessionCertificate extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NullRequestSessionCertificate() {
		super();
	}
}
