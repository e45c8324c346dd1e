package com.renmetia.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_MECHANISM_INFO. En Windows las estructuras de PKCS#11 van empaquetadas a 1 byte.
 */
@FieldOrder({ "ulMinKeySize", "ulMaxKeySize", "flags" })
public class CK_MECHANISM_INFO extends Structure {
	public NativeLong ulMinKeySize;
	public NativeLong ulMaxKeySize;
	public NativeLong flags;

	public CK_MECHANISM_INFO() {
		super(Platform.isWindows() ? ALIGN_NONE : ALIGN_DEFAULT);
	}
}
