/*
 * JNA mapping of the token information structure that C_GetTokenInfo fills in. Fixed-size byte
 * arrays hold the blank-padded text fields, the versions and the UTC time, and NativeLong holds
 * each counter and memory size at the platform's C long width. The getters expose the flags as a
 * Java long and the identifying fields as the raw arrays.
 */
package com.renmetia.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_TOKEN_INFO. En Windows las estructuras de PKCS#11 van empaquetadas a 1 byte.
 */
@FieldOrder({ "label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount", "ulSessionCount",
		"ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen", "ulTotalPublicMemory",
		"ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory", "hardwareVersion", "firmwareVersion",
		"utcTime" })
public class CK_TOKEN_INFO extends Structure {
	public byte[] label = new byte[32];
	public byte[] manufacturerID = new byte[32];
	public byte[] model = new byte[16];
	public byte[] serialNumber = new byte[16];
	public NativeLong flags;
	public NativeLong ulMaxSessionCount;
	public NativeLong ulSessionCount;
	public NativeLong ulMaxRwSessionCount;
	public NativeLong ulRwSessionCount;
	public NativeLong ulMaxPinLen;
	public NativeLong ulMinPinLen;
	public NativeLong ulTotalPublicMemory;
	public NativeLong ulFreePublicMemory;
	public NativeLong ulTotalPrivateMemory;
	public NativeLong ulFreePrivateMemory;
	public byte[] hardwareVersion = new byte[2];
	public byte[] firmwareVersion = new byte[2];
	public byte[] utcTime = new byte[16];

	public CK_TOKEN_INFO() {
		super(Platform.isWindows() ? ALIGN_NONE : ALIGN_DEFAULT);
	}

	// Returns 0 when the structure has not been read yet and the field is still null.
	public long getFlags() {
		return flags == null ? 0L : flags.longValue();
	}

	// Returns the structure's own array, so callers see the padded bytes and any change they make
	// to it changes the structure.
	public byte[] getLabel() {
		return label;
	}

	public byte[] getManufacturerID() {
		return manufacturerID;
	}

	public byte[] getModel() {
		return model;
	}

	public byte[] getSerialNumber() {
		return serialNumber;
	}
}
