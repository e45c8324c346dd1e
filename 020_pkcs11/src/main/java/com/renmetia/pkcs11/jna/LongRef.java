package com.renmetia.pkcs11.jna;

/**
 * Referencia a un CK_ULONG de salida (handles, contadores, longitudes).
 */
public class LongRef {
	public long value;

	public LongRef() {
	}

	public LongRef(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
