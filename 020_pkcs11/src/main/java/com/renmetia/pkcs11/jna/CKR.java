/*
 * PKCS#11 return codes as long constants. A static block builds a name table from them by
 * reflection, so L2S turns any code defined here into its CKR_ name and prints any other code in
 * hex.
 */
package com.renmetia.pkcs11.jna;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * CK_RV: códigos de retorno de PKCS#11 (v2.40).
 */
public class CKR {
	/**
	 * The only code here meaning success; every other constant names a different outcome.
	 */
	public static final long OK = 0x00000000L;
	public static final long CANCEL = 0x00000001L;
	public static final long HOST_MEMORY = 0x00000002L;
	public static final long SLOT_ID_INVALID = 0x00000003L;
	public static final long GENERAL_ERROR = 0x00000005L;
	public static final long FUNCTION_FAILED = 0x00000006L;
	public static final long ARGUMENTS_BAD = 0x00000007L;
	public static final long NO_EVENT = 0x00000008L;
	public static final long NEED_TO_CREATE_THREADS = 0x00000009L;
	public static final long CANT_LOCK = 0x0000000AL;
	/**
	 * Numbering has gaps, and values falling in a gap have no name, so L2S prints them in hex.
	 */
	public static final long ATTRIBUTE_READ_ONLY = 0x00000010L;
	public static final long ATTRIBUTE_SENSITIVE = 0x00000011L;
	public static final long ATTRIBUTE_TYPE_INVALID = 0x00000012L;
	public static final long ATTRIBUTE_VALUE_INVALID = 0x00000013L;
	public static final long ACTION_PROHIBITED = 0x0000001BL;
	public static final long DATA_INVALID = 0x00000020L;
	public static final long DATA_LEN_RANGE = 0x00000021L;
	public static final long DEVICE_ERROR = 0x00000030L;
	public static final long DEVICE_MEMORY = 0x00000031L;
	public static final long DEVICE_REMOVED = 0x00000032L;
	public static final long ENCRYPTED_DATA_INVALID = 0x00000040L;
	public static final long ENCRYPTED_DATA_LEN_RANGE = 0x00000041L;
	public static final long FUNCTION_CANCELED = 0x00000050L;
	public static final long FUNCTION_NOT_PARALLEL = 0x00000051L;
	public static final long FUNCTION_NOT_SUPPORTED = 0x00000054L;
	/**
	 * The static block names every public static long in this class, so adding a code only needs
	 * the constant itself.
	 */
	public static final long KEY_HANDLE_INVALID = 0x00000060L;
	public static final long KEY_SIZE_RANGE = 0x00000062L;
	public static final long KEY_TYPE_INCONSISTENT = 0x00000063L;
	public static final long KEY_NOT_NEEDED = 0x00000064L;
	public static final long KEY_CHANGED = 0x00000065L;
	public static final long KEY_NEEDED = 0x00000066L;
	public static final long KEY_INDIGESTIBLE = 0x00000067L;
	public static final long KEY_FUNCTION_NOT_PERMITTED = 0x00000068L;
	public static final long KEY_NOT_WRAPPABLE = 0x00000069L;
	public static final long KEY_UNEXTRACTABLE = 0x0000006AL;
	public static final long MECHANISM_INVALID = 0x00000070L;
	public static final long MECHANISM_PARAM_INVALID = 0x00000071L;
	public static final long OBJECT_HANDLE_INVALID = 0x00000082L;
	public static final long OPERATION_ACTIVE = 0x00000090L;
	public static final long OPERATION_NOT_INITIALIZED = 0x00000091L;
	public static final long PIN_INCORRECT = 0x000000A0L;
	public static final long PIN_INVALID = 0x000000A1L;
	public static final long PIN_LEN_RANGE = 0x000000A2L;
	public static final long PIN_EXPIRED = 0x000000A3L;
	public static final long PIN_LOCKED = 0x000000A4L;
	public static final long SESSION_CLOSED = 0x000000B0L;
	public static final long SESSION_COUNT = 0x000000B1L;
	public static final long SESSION_HANDLE_INVALID = 0x000000B3L;
	public static final long SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4L;
	public static final long SESSION_READ_ONLY = 0x000000B5L;
	public static final long SESSION_EXISTS = 0x000000B6L;
	public static final long SESSION_READ_ONLY_EXISTS = 0x000000B7L;
	public static final long SESSION_READ_WRITE_SO_EXISTS = 0x000000B8L;
	public static final long SIGNATURE_INVALID = 0x000000C0L;
	public static final long SIGNATURE_LEN_RANGE = 0x000000C1L;
	public static final long TEMPLATE_INCOMPLETE = 0x000000D0L;
	public static final long TEMPLATE_INCONSISTENT = 0x000000D1L;
	public static final long TOKEN_NOT_PRESENT = 0x000000E0L;
	public static final long TOKEN_NOT_RECOGNIZED = 0x000000E1L;
	public static final long TOKEN_WRITE_PROTECTED = 0x000000E2L;
	public static final long UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0L;
	public static final long UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1L;
	public static final long UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2L;
	/**
	 * The constant name becomes the text after CKR_, so renaming USER_NOT_LOGGED_IN would change
	 * the printed CKR_USER_NOT_LOGGED_IN.
	 */
	public static final long USER_ALREADY_LOGGED_IN = 0x00000100L;
	public static final long USER_NOT_LOGGED_IN = 0x00000101L;
	public static final long USER_PIN_NOT_INITIALIZED = 0x00000102L;
	public static final long USER_TYPE_INVALID = 0x00000103L;
	public static final long USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104L;
	public static final long USER_TOO_MANY_TYPES = 0x00000105L;
	public static final long WRAPPED_KEY_INVALID = 0x00000110L;
	public static final long WRAPPED_KEY_LEN_RANGE = 0x00000112L;
	public static final long WRAPPING_KEY_HANDLE_INVALID = 0x00000113L;
	public static final long WRAPPING_KEY_SIZE_RANGE = 0x00000114L;
	public static final long WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115L;
	public static final long RANDOM_SEED_NOT_SUPPORTED = 0x00000120L;
	public static final long RANDOM_NO_RNG = 0x00000121L;
	public static final long DOMAIN_PARAMS_INVALID = 0x00000130L;
	public static final long CURVE_NOT_SUPPORTED = 0x00000140L;
	public static final long BUFFER_TOO_SMALL = 0x00000150L;
	public static final long SAVED_STATE_INVALID = 0x00000160L;
	public static final long INFORMATION_SENSITIVE = 0x00000170L;
	public static final long STATE_UNSAVEABLE = 0x00000180L;
	public static final long CRYPTOKI_NOT_INITIALIZED = 0x00000190L;
	public static final long CRYPTOKI_ALREADY_INITIALIZED = 0x00000191L;
	public static final long MUTEX_BAD = 0x000001A0L;
	public static final long MUTEX_NOT_LOCKED = 0x000001A1L;
	public static final long NEW_PIN_MODE = 0x000001B0L;
	public static final long NEXT_OTP = 0x000001B1L;
	public static final long EXCEEDED_MAX_ITERATIONS = 0x000001B5L;
	public static final long FIPS_SELF_TEST_FAILED = 0x000001B6L;
	public static final long LIBRARY_LOAD_FAILED = 0x000001B7L;
	public static final long PIN_TOO_WEAK = 0x000001B8L;
	public static final long PUBLIC_KEY_INVALID = 0x000001B9L;
	public static final long FUNCTION_REJECTED = 0x00000200L;
	/**
	 * Only the exact value 0x80000000 gets this name; 0x80000001 prints as "0x80000001".
	 */
	public static final long VENDOR_DEFINED = 0x80000000L;

	/**
	 * Must stay above the static block, since static initializers run in text order and the block
	 * would otherwise find NAMES null. TreeMap keeps the entries sorted by code.
	 */
	private static final Map<Long, String> NAMES = new TreeMap<>();
	static {
		for (Field f : CKR.class.getFields()) {
			// getFields returns only public fields, and the long check excludes the private map
			// itself.
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == long.class) {
				try {
					// Static fields are read with a null instance. All values here are distinct,
					// but a duplicate would overwrite another name in whatever order getFields
					// returns.
					NAMES.put(f.getLong(null), "CKR_" + f.getName());
				} catch (IllegalAccessException ignore) {
				}
			}
		}
	}

	/** nombre del código (CKR_PIN_INCORRECT, ...) o su valor en hexadecimal si no es estándar */
	public static String L2S(long ckr) {
		String name = NAMES.get(ckr);
		// Hex digits come out lowercase: 0xB2, which has no constant, gives "0x000000b2", while
		// 0xA0 gives CKR_PIN_INCORRECT.
		return name != null ? name : String.format("0x%08x", ckr);
	}
}
