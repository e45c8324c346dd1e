/*
 * Wraps a session handle as a value. Equality and hash use only the handle, so two instances with
 * the same handle compare equal.
 */
package com.renmetia.pkcs11.provider.model;

/**
 * Sesión PKCS#11 abierta en el token.
 */
public class Session {
	private final long id;

	public Session(long id) {
		this.id = id;
	}

	public long id() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Session && ((Session) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "Session(" + id + ")";
	}
}
