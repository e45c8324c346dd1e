/*
 * JNA mapping of the PKCS#11 initialize arguments: four mutex callback pointers, a flags word and
 * a reserved pointer, laid out in the FieldOrder sequence.
 */
package com.renmetia.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_C_INITIALIZE_ARGS: funciones de mutex (null = las del sistema con CKF_OS_LOCKING_OK) y flags.
 */
@FieldOrder({ "CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved" })
public class CK_C_INITIALIZE_ARGS extends Structure {
	public Pointer CreateMutex;
	public Pointer DestroyMutex;
	public Pointer LockMutex;
	public Pointer UnlockMutex;
	// A NativeLong, so its size follows the platform's C long.
	public NativeLong flags;
	public Pointer pReserved;

	public CK_C_INITIALIZE_ARGS(Pointer createMutex, Pointer destroyMutex, Pointer lockMutex, Pointer unlockMutex,
			long flags) {
		// On Windows the structure is packed with no padding; elsewhere it uses default alignment.
		// A mismatch would shift flags and pReserved.
		super(Platform.isWindows() ? ALIGN_NONE : ALIGN_DEFAULT);
		this.CreateMutex = createMutex;
		this.DestroyMutex = destroyMutex;
		this.LockMutex = lockMutex;
		this.UnlockMutex = unlockMutex;
		// The true argument marks the value as unsigned, and pReserved is left null.
		this.flags = new NativeLong(flags, true);
	}
}
