/*
 * Binds a native PKCS#11 module through JNA and exposes its C_ functions with Java longs. Each
 * method converts its arguments to unsigned C longs, makes the call, writes handles and counts
 * back through LongRef and returns the return code as an unsigned long without throwing. Attribute
 * templates and mechanisms are laid out by hand in native Memory, using offsets derived from the
 * platform's long and pointer sizes. The per-value buffers are kept in arrays and fenced so they
 * stay alive until the call returns.
 */
package com.renmetia.pkcs11.jna;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.File;
import java.lang.ref.Reference;
import java.util.Arrays;

/**
 * Funciones C_* de un módulo PKCS#11 cargado con JNA. Cada método devuelve el CK_RV como long.
 * CK_ULONG es el long de C (NativeLong): 8 bytes en Linux de 64 bits, 4 en Windows.
 */
public class PKCS11Impl {

	/**
	 * JNA binds each method by name to the exported function of the same name, and NativeLong
	 * follows the platform C long, so CK_ULONG and handle widths match the module.
	 */
	interface Cryptoki extends Library {
		NativeLong C_Initialize(CK_C_INITIALIZE_ARGS pInitArgs);
		NativeLong C_Finalize(Pointer pReserved);
		NativeLong C_GetSlotList(byte tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);
		NativeLong C_GetSlotInfo(NativeLong slotID, CK_SLOT_INFO pInfo);
		NativeLong C_GetTokenInfo(NativeLong slotID, CK_TOKEN_INFO pInfo);
		NativeLong C_GetMechanismList(NativeLong slotID, Pointer pMechanismList, NativeLongByReference pulCount);
		NativeLong C_GetMechanismInfo(NativeLong slotID, NativeLong type, CK_MECHANISM_INFO pInfo);
		NativeLong C_InitToken(NativeLong slotID, byte[] pPin, NativeLong ulPinLen, byte[] pLabel);
		NativeLong C_InitPIN(NativeLong hSession, byte[] pPin, NativeLong ulPinLen);
		NativeLong C_SetPIN(NativeLong hSession, byte[] pOldPin, NativeLong ulOldLen, byte[] pNewPin, NativeLong ulNewLen);
		NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify, NativeLongByReference phSession);
		NativeLong C_CloseSession(NativeLong hSession);
		NativeLong C_CloseAllSessions(NativeLong slotID);
		NativeLong C_GetSessionInfo(NativeLong hSession, CK_SESSION_INFO pInfo);
		NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);
		NativeLong C_Logout(NativeLong hSession);
		NativeLong C_CreateObject(NativeLong hSession, Pointer pTemplate, NativeLong ulCount, NativeLongByReference phObject);
		NativeLong C_DestroyObject(NativeLong hSession, NativeLong hObject);
		NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, Pointer pTemplate, NativeLong ulCount);
		NativeLong C_SetAttributeValue(NativeLong hSession, NativeLong hObject, Pointer pTemplate, NativeLong ulCount);
		NativeLong C_FindObjectsInit(NativeLong hSession, Pointer pTemplate, NativeLong ulCount);
		NativeLong C_FindObjects(NativeLong hSession, Pointer phObject, NativeLong ulMaxObjectCount, NativeLongByReference pulObjectCount);
		NativeLong C_FindObjectsFinal(NativeLong hSession);
		NativeLong C_GenerateKeyPair(NativeLong hSession, Pointer pMechanism, Pointer pPublicKeyTemplate, NativeLong ulPublicKeyAttributeCount,
				Pointer pPrivateKeyTemplate, NativeLong ulPrivateKeyAttributeCount, NativeLongByReference phPublicKey, NativeLongByReference phPrivateKey);
		NativeLong C_GenerateRandom(NativeLong hSession, byte[] randomData, NativeLong ulRandomLen);
		NativeLong C_SignInit(NativeLong hSession, Pointer pMechanism, NativeLong hKey);
		NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, NativeLongByReference pulSignatureLen);
	}

	// CK_ATTRIBUTE y CK_MECHANISM: { CK_ULONG; void*; CK_ULONG }, empaquetadas a 1 byte en Windows
	private static final int UL = Native.LONG_SIZE;
	private static final int PTR = Native.POINTER_SIZE;
	/**
	 * The pointer goes right after the type on Windows, otherwise at the next pointer boundary.
	 * With 64-bit Linux (UL=8, PTR=8) the offset is 8; with 64-bit Windows (UL=4) it is 4.
	 */
	private static final int OFF_PTR = Platform.isWindows() ? UL : align(UL, PTR);
	private static final int OFF_LEN = OFF_PTR + PTR;
	/**
	 * Stride of one entry. On 64-bit Linux it is 8+8+8 = 24; on 64-bit Windows it is 4+8+4 = 16,
	 * with no tail padding.
	 */
	private static final int SIZE = Platform.isWindows() ? OFF_LEN + UL : align(OFF_LEN + UL, Math.max(UL, PTR));

	private final Cryptoki c;

	/**
	 * An existing file is loaded by absolute path; anything else goes to JNA unchanged, so it can
	 * be resolved as a library name on JNA's search path.
	 */
	PKCS11Impl(String modulePath) {
		File module = new File(modulePath);
		this.c = Native.load(module.exists() ? module.getAbsolutePath() : modulePath, Cryptoki.class);
	}

	/**
	 * Rounds up to the next multiple, for example align(12, 8) = (12+7)/8*8 = 16.
	 */
	private static int align(int offset, int alignment) {
		return (offset + alignment - 1) / alignment * alignment;
	}

	/**
	 * Marks the value as unsigned, so values above the signed range of a 4-byte long are passed
	 * bit for bit.
	 */
	private static NativeLong ul(long value) {
		return new NativeLong(value, true);
	}

	private static long ul(NativeLong value) {
		// Reads back unsigned. With 4-byte longs, 0xFFFFFFFF comes back as -1 and is masked to
		// 4294967295.
		return UL == 4 ? value.longValue() & 0xFFFFFFFFL : value.longValue();
	}

	private static long len(byte[] b) {
		// A null array counts as length 0, so the module gets a null pointer with a zero length.
		return b == null ? 0 : b.length;
	}

	/** CK_ATTRIBUTE[] en memoria nativa; values guarda la memoria de cada valor mientras dure la llamada */
	private static Memory template(CK_ATTRIBUTE[] templ, Memory[] values) {
		// A null or empty template becomes a null pointer, and callers pass the count on their
		// own.
		if (templ == null || templ.length == 0) {
			return null;
		}
		Memory m = new Memory((long) SIZE * templ.length);
		// Zeroes the padding bytes between fields that entry() never writes.
		m.clear();
		for (int i = 0; i < templ.length; i++) {
			byte[] v = templ[i].pValue;
			if (v != null) {
				// At least one byte is allocated because JNA Memory rejects a zero size. An empty
				// value therefore still gets a non-null pointer, but with length 0.
				values[i] = new Memory(Math.max(1, v.length));
				values[i].write(0, v, 0, v.length);
			}
			// A null value leaves values[i] null, which writes a null pointer with length 0.
			entry(m, (long) SIZE * i, templ[i].type, values[i], len(v));
		}
		return m;
	}

	/**
	 * Writes one { type, pointer, length } entry. Attributes and mechanisms share this layout, so
	 * the same offsets serve both.
	 */
	private static void entry(Memory m, long offset, long type, Pointer value, long length) {
		m.setNativeLong(offset, ul(type));
		m.setPointer(offset + OFF_PTR, value);
		m.setNativeLong(offset + OFF_LEN, ul(length));
	}

	/**
	 * Builds one CK_MECHANISM. param[0] receives the parameter buffer so that the caller can keep
	 * it reachable across the native call.
	 */
	private static Memory mechanism(CKM mechanism, Memory[] param) {
		Memory m = new Memory(SIZE);
		m.clear();
		byte[] p = mechanism.pParameter;
		if (p != null) {
			param[0] = new Memory(Math.max(1, p.length));
			param[0].write(0, p, 0, p.length);
		}
		entry(m, 0, mechanism.mechanism, param[0], len(p));
		return m;
	}

	private static long[] read(Memory m, long count) {
		// Reads count CK_ULONG values from consecutive UL-sized slots, each one unsigned.
		long[] out = new long[(int) count];
		for (int i = 0; i < out.length; i++) {
			out[i] = ul(m.getNativeLong((long) UL * i));
		}
		return out;
	}

	/**
	 * Return codes are read unsigned so that vendor codes with the high bit set stay positive on
	 * 4-byte platforms.
	 */
	private static long rv(NativeLong rv) {
		return ul(rv);
	}

	public long Initialize() {
		// No mutex callbacks are given, and OS_LOCKING_OK lets the module use native OS locking
		// for multithreaded callers.
		return Initialize(new CK_C_INITIALIZE_ARGS(null, null, null, null, CKF.OS_LOCKING_OK));
	}

	public long Initialize(CK_C_INITIALIZE_ARGS args) {
		return rv(c.C_Initialize(args));
	}

	public long Finalize() {
		// PKCS#11 requires pReserved to be null.
		return rv(c.C_Finalize(null));
	}

	public long GetSlotList(boolean tokenPresent, long[] slots, LongRef count) {
		// tokenPresent is passed as a CK_BBOOL byte, 1 or 0.
		return list(slots, count, (m, n) -> c.C_GetSlotList((byte) (tokenPresent ? 1 : 0), m, n));
	}

	public long GetMechanismList(long slot, long[] mechanisms, LongRef count) {
		return list(mechanisms, count, (m, n) -> c.C_GetMechanismList(ul(slot), m, n));
	}

	/**
	 * Lets list() share buffer handling between the slot list and the mechanism list.
	 */
	private interface ListCall {
		NativeLong call(Pointer list, NativeLongByReference count);
	}

	/** con list null pide solo el número de elementos; si no, lo llena hasta su tamaño */
	private long list(long[] list, LongRef count, ListCall call) {
		// A null or empty array gets no buffer, so the module only reports how many elements there
		// are.
		Memory m = (list == null || list.length == 0) ? null : new Memory((long) UL * list.length);
		// The value passed in is the capacity; the module overwrites it with the number available
		// or written.
		NativeLongByReference n = new NativeLongByReference(ul(list == null ? 0 : list.length));
		long rv = rv(call.call(m, n));
		// The count is set even on failure, so CKR_BUFFER_TOO_SMALL still tells the caller the
		// size it needs.
		count.value = ul(n.getValue());
		// Copies only on success. The min guards the array bounds: with an array of 4 and a count
		// of 2, slots 0 and 1 are filled and slots 2 and 3 are left unchanged.
		if (rv == CKR.OK && m != null) {
			long[] read = read(m, Math.min(count.value, list.length));
			System.arraycopy(read, 0, list, 0, read.length);
		}
		return rv;
	}

	public long GetSlotInfo(long slot, CK_SLOT_INFO info) {
		return rv(c.C_GetSlotInfo(ul(slot), info));
	}

	public long GetTokenInfo(long slot, CK_TOKEN_INFO info) {
		return rv(c.C_GetTokenInfo(ul(slot), info));
	}

	public long GetMechanismInfo(long slot, long type, CK_MECHANISM_INFO info) {
		return rv(c.C_GetMechanismInfo(ul(slot), ul(type), info));
	}

	/** la etiqueta se rellena con espacios hasta 32 bytes */
	public long InitToken(long slot, byte[] pin, byte[] label) {
		// The label must be exactly 32 blank-padded bytes. Longer labels are cut at 32, and a null
		// label gives 32 spaces.
		byte[] padded = new byte[32];
		Arrays.fill(padded, (byte) ' ');
		if (label != null) {
			System.arraycopy(label, 0, padded, 0, Math.min(label.length, padded.length));
		}
		return rv(c.C_InitToken(ul(slot), pin, ul(len(pin)), padded));
	}

	public long InitPIN(long session, byte[] pin) {
		return rv(c.C_InitPIN(ul(session), pin, ul(len(pin))));
	}

	public long SetPIN(long session, byte[] oldPin, byte[] newPin) {
		return rv(c.C_SetPIN(ul(session), oldPin, ul(len(oldPin)), newPin, ul(len(newPin))));
	}

	public long OpenSession(long slot, long flags, Pointer application, Pointer notify, LongRef session) {
		NativeLongByReference h = new NativeLongByReference();
		long rv = rv(c.C_OpenSession(ul(slot), ul(flags), application, notify, h));
		// The handle is written back even when the call fails, in which case it is whatever the
		// module left in it.
		session.value = ul(h.getValue());
		return rv;
	}

	public long CloseSession(long session) {
		return rv(c.C_CloseSession(ul(session)));
	}

	public long CloseAllSessions(long slot) {
		return rv(c.C_CloseAllSessions(ul(slot)));
	}

	public long GetSessionInfo(long session, CK_SESSION_INFO info) {
		return rv(c.C_GetSessionInfo(ul(session), info));
	}

	public long Login(long session, long userType, byte[] pin) {
		return rv(c.C_Login(ul(session), ul(userType), pin, ul(len(pin))));
	}

	public long Logout(long session) {
		return rv(c.C_Logout(ul(session)));
	}

	public long CreateObject(long session, CK_ATTRIBUTE[] templ, LongRef object) {
		// templ must be non-null, since its length sizes the value buffers and the count.
		Memory[] values = new Memory[templ.length];
		NativeLongByReference h = new NativeLongByReference();
		long rv = rv(c.C_CreateObject(ul(session), template(templ, values), ul(templ.length), h));
		// Keeps the value buffers from being collected, and their native memory freed, while the
		// module still reads them.
		Reference.reachabilityFence(values);
		object.value = ul(h.getValue());
		return rv;
	}

	public long DestroyObject(long session, long object) {
		return rv(c.C_DestroyObject(ul(session), ul(object)));
	}

	/**
	 * Pide primero la longitud de cada atributo y después su valor. Se consulta de nuevo en cada llamada
	 * porque las plantillas se reutilizan entre objetos; un atributo que el objeto no tiene queda a null.
	 */
	public long GetAttributeValue(long session, long object, CK_ATTRIBUTE[] templ) {
		// At least one entry is allocated, so Memory is not zero-sized for an empty template.
		Memory m = new Memory((long) SIZE * Math.max(1, templ.length));
		m.clear();
		for (int i = 0; i < templ.length; i++) {
			// Values are cleared first, so attributes the object lacks end as null even if the
			// template was used before.
			templ[i].pValue = null;
			// In the first pass every pointer is null, so the module only writes each length.
			entry(m, (long) SIZE * i, templ[i].type, null, 0);
		}
		long rv = rv(c.C_GetAttributeValue(ul(session), ul(object), m, ul(templ.length)));
		// ATTRIBUTE_SENSITIVE and ATTRIBUTE_TYPE_INVALID still leave the other lengths valid, so
		// the second pass goes on. Any other error returns at once, with every pValue still null.
		if (rv != CKR.OK && rv != CKR.ATTRIBUTE_SENSITIVE && rv != CKR.ATTRIBUTE_TYPE_INVALID) {
			return rv;
		}
		Memory[] values = new Memory[templ.length];
		for (int i = 0; i < templ.length; i++) {
			long length = m.getNativeLong((long) SIZE * i + OFF_LEN).longValue();
			// An unavailable attribute reports all bits set, which this signed read sees as -1.
			// Such attributes get no buffer and stay null.
			if (length >= 0) {
				values[i] = new Memory(Math.max(1, length));
				entry(m, (long) SIZE * i, templ[i].type, values[i], length);
			}
		}
		// The return code of this second pass is the one returned.
		rv = rv(c.C_GetAttributeValue(ul(session), ul(object), m, ul(templ.length)));
		for (int i = 0; i < templ.length; i++) {
			// Reads the length the module wrote in this pass, which can be smaller than the
			// buffer.
			long length = m.getNativeLong((long) SIZE * i + OFF_LEN).longValue();
			if (values[i] != null && length >= 0) {
				templ[i].pValue = values[i].getByteArray(0, (int) length);
			}
		}
		return rv;
	}

	public long SetAttributeValue(long session, long object, CK_ATTRIBUTE[] templ) {
		Memory[] values = new Memory[templ.length];
		// templ must be non-null, and the fence keeps its value buffers alive through the call.
		long rv = rv(c.C_SetAttributeValue(ul(session), ul(object), template(templ, values), ul(templ.length)));
		Reference.reachabilityFence(values);
		return rv;
	}

	public long FindObjectsInit(long session, CK_ATTRIBUTE[] templ) {
		// A null template is allowed: it gives a null pointer and a count of 0, which in PKCS#11
		// matches every object. Call order is FindObjectsInit, then FindObjects as often as
		// needed, then FindObjectsFinal.
		Memory[] values = new Memory[templ == null ? 0 : templ.length];
		long rv = rv(c.C_FindObjectsInit(ul(session), template(templ, values), ul(values.length)));
		Reference.reachabilityFence(values);
		return rv;
	}

	/** busca como mucho found.length objetos; count recibe cuántos se encontraron */
	public long FindObjects(long session, long[] found, LongRef count) {
		// At least one slot is allocated. The maximum passed is found.length, so an empty array
		// asks for no objects.
		Memory m = new Memory((long) UL * Math.max(1, found.length));
		NativeLongByReference n = new NativeLongByReference();
		long rv = rv(c.C_FindObjects(ul(session), m, ul(found.length), n));
		count.value = ul(n.getValue());
		// On success, copies at most found.length handles, so the rest of the array keeps its old
		// contents.
		if (rv == CKR.OK) {
			long[] read = read(m, Math.min(count.value, found.length));
			System.arraycopy(read, 0, found, 0, read.length);
		}
		return rv;
	}

	public long FindObjectsFinal(long session) {
		return rv(c.C_FindObjectsFinal(ul(session)));
	}

	public long GenerateKeyPair(long session, CKM mechanism, CK_ATTRIBUTE[] publicKeyTemplate,
			CK_ATTRIBUTE[] privateKeyTemplate, LongRef publicKey, LongRef privateKey) {
		// Receives the mechanism parameter buffer so that it can be fenced after the call.
		Memory[] param = new Memory[1];
		Memory[] pubValues = new Memory[publicKeyTemplate.length];
		Memory[] privValues = new Memory[privateKeyTemplate.length];
		NativeLongByReference pub = new NativeLongByReference();
		NativeLongByReference priv = new NativeLongByReference();
		long rv = rv(c.C_GenerateKeyPair(ul(session), mechanism(mechanism, param),
				template(publicKeyTemplate, pubValues), ul(pubValues.length),
				template(privateKeyTemplate, privValues), ul(privValues.length), pub, priv));
		// All three buffer arrays must outlive the native call, or their memory could be freed
		// while the module reads it.
		Reference.reachabilityFence(param);
		Reference.reachabilityFence(pubValues);
		Reference.reachabilityFence(privValues);
		publicKey.value = ul(pub.getValue());
		privateKey.value = ul(priv.getValue());
		return rv;
	}

	public long GenerateRandom(long session, byte[] random) {
		// Fills random in place with random.length bytes, so random must be non-null.
		return rv(c.C_GenerateRandom(ul(session), random, ul(random.length)));
	}

	/**
	 * SignInit must come before Sign on the same session.
	 */
	public long SignInit(long session, CKM mechanism, long key) {
		Memory[] param = new Memory[1];
		long rv = rv(c.C_SignInit(ul(session), mechanism(mechanism, param), ul(key)));
		Reference.reachabilityFence(param);
		return rv;
	}

	/** con signature null solo devuelve en length la longitud de la firma */
	public long Sign(long session, byte[] data, byte[] signature, LongRef length) {
		// The value passed in is the buffer capacity; a null signature passes 0 and asks only for
		// the length. Under PKCS#11, a successful Sign with a buffer ends the operation, so a
		// later signature needs a new SignInit.
		NativeLongByReference n = new NativeLongByReference(ul(signature == null ? 0 : signature.length));
		long rv = rv(c.C_Sign(ul(session), data, ul(len(data)), signature, n));
		length.value = ul(n.getValue());
		return rv;
	}
}
