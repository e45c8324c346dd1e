/*
 * JNA mapping of the slot information structure that C_GetSlotInfo fills in. The preset byte
 * arrays fix the native size of each text and version field, and the fields follow the FieldOrder
 * list.
 */
package com.renmetia.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_SLOT_INFO. En Windows las estructuras de PKCS#11 van empaquetadas a 1 byte.
 */
@FieldOrder({ "slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion" })
public class CK_SLOT_INFO extends Structure {
	public byte[] slotDescription = new byte[64];
	public byte[] manufacturerID = new byte[32];
	public NativeLong flags;
	public byte[] hardwareVersion = new byte[2];
	public byte[] firmwareVersion = new byte[2];

	public CK_SLOT_INFO() {
		super(Platform.isWindows() ? ALIGN_NONE : ALIGN_DEFAULT);
	}
}
