package com.renmetia.pkcs11.jna;

import com.sun.jna.Native;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Atributo PKCS#11 (CK_ATTRIBUTE). El valor se guarda ya codificado como lo espera el módulo:
 * Boolean como CK_BBOOL, Long/Integer como CK_ULONG nativo, String en UTF-8, BigInteger sin signo
 * big-endian, byte[] tal cual. pValue queda a null si el módulo no tiene el atributo.
 */
public class CK_ATTRIBUTE {
	public long type;
	public byte[] pValue;

	public CK_ATTRIBUTE(long type) {
		this.type = type;
	}

	public CK_ATTRIBUTE(long type, Object value) {
		this.type = type;
		this.pValue = encode(value);
	}

	private static byte[] encode(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof byte[]) {
			return (byte[]) value;
		} else if (value instanceof Boolean) {
			return new byte[] { (byte) (((Boolean) value) ? 1 : 0) };
		} else if (value instanceof Long || value instanceof Integer) {
			return ulong(((Number) value).longValue());
		} else if (value instanceof String) {
			return ((String) value).getBytes(StandardCharsets.UTF_8);
		} else if (value instanceof BigInteger) {
			byte[] b = ((BigInteger) value).toByteArray();
			return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
		}
		throw new IllegalArgumentException("tipo de valor no soportado: " + value.getClass().getName());
	}

	static byte[] ulong(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Native.LONG_SIZE).order(ByteOrder.nativeOrder());
		if (Native.LONG_SIZE == 8) {
			buffer.putLong(value);
		} else {
			buffer.putInt((int) value);
		}
		return buffer.array();
	}

	public byte[] getValue() {
		return pValue;
	}

	public String getValueStr() {
		return pValue == null ? null : new String(pValue, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return "CKA(0x" + Long.toHexString(type) + ")=" + (pValue == null ? "null" : Functions.toHexString(pValue));
	}
}
