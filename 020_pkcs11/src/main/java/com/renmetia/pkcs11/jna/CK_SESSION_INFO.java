package com.renmetia.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_SESSION_INFO. En Windows las estructuras de PKCS#11 van empaquetadas a 1 byte.
 */
@FieldOrder({ "slotID", "state", "flags", "ulDeviceError" })
public class CK_SESSION_INFO extends Structure {
	public NativeLong slotID;
	public NativeLong state;
	public NativeLong flags;
	public NativeLong ulDeviceError;

	public CK_SESSION_INFO() {
		super(Platform.isWindows() ? ALIGN_NONE : ALIGN_DEFAULT);
	}

	/** CKS_RO_PUBLIC_SESSION (0) ... CKS_RW_SO_FUNCTIONS (4) */
	public long getState() {
		return state == null ? 0L : state.longValue();
	}
}
