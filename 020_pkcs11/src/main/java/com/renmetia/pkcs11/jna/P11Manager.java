/*
 * Wraps one native PKCS#11 module, reached through PKCS11Impl, in Java methods that check each
 * return code and throw PKCS11Exception for anything other than CKR.OK. A manager is bound to one
 * module path and tracks whether Initialize succeeded, so initialize and finalizeP11 reach the
 * module only when the state calls for it. Object searches run the FindObjectsInit, FindObjects,
 * FindObjectsFinal sequence on a session the caller supplies. PIN change, PIN unlock, token setup
 * and random generation instead open their own read-write session through session(), which closes
 * it again afterward.
 */
package com.renmetia.pkcs11.jna;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.io.LockerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P11Manager{

	private static final Logger log = LogManager.getLogger( P11Manager.class );
	
	private String dllModule;
	/**
	 * Set only when Initialize returns 0 and cleared only when Finalize returns 0, so a failed
	 * call leaves the previous state in place.
	 */
	private boolean initialized = false;
	private PKCS11Impl pkcs11;
	
	/**
	 * The module implementation is obtained once here and reused by every call on this manager.
	 */
	public P11Manager(String dllModule) {
		this.dllModule = dllModule;
		this.pkcs11 = P11JNA.getPKCS11Impl(dllModule);
	}
	
	public String getDllModule() {
		return dllModule;
	}

	public PKCS11Impl getPkcs11() {
		return pkcs11;
	}

	
	/**
	 * Forwards to the module only while initialized; a nonzero Finalize result is not thrown, it
	 * just leaves initialized true.
	 */
	public void finalizeP11() {
		log.info("start finalize("+initialized+")");
		if (initialized) {
			if ( 0L == pkcs11.Finalize() ) {
				initialized = false;
			}
		}
		log.info("end finalize("+initialized+")");
	}
	
	public void initialize() {
		// flags 2 = OS locking ok
		initialize( new CK_C_INITIALIZE_ARGS(null, null, null, null , 2L) );
	}
	
	/**
	 * A second call while already initialized is a no-op, which lets helpers such as changePIN and
	 * initToken call initialize() unconditionally.
	 */
	public void initialize(CK_C_INITIALIZE_ARGS args) {
		long err = 0L;
		log.info("start initialize("+initialized+")");
		if ( !initialized ) {
			initialized = (0L == (err = pkcs11.Initialize(args)));
		}
		log.info("end initialize("+initialized+")");
	}
	
	public long C_OpenSession(long slot, long flags) {
		LongRef sessionHandle = new LongRef();
		log.info("C_OpenSession slot:"+slot+", flags: "+flags);
		// The session handle comes back through the LongRef out-parameter; it is logged before
		// validate, so a failed open still logs whatever value the ref holds.
		long result = pkcs11.OpenSession(slot, flags, null, null, sessionHandle);
		log.info("C_OpenSession returns session id: "+sessionHandle.value+" in slot "+slot+", flags: "+flags);
		validate(result);
		return sessionHandle.value;
	}
	
	public void C_CloseSession(long sessionHandle) {
		log.info("C_CloseSession: {}",sessionHandle);
		long result = pkcs11.CloseSession(sessionHandle);
		log.info("C_CloseSession returns : {}",result);
		validate(result);
	}
	
	public void C_Login(String soPINman, long user, long sh) {
		log.info("start C_Login");
		// A null PIN is passed through as null bytes, which changePIN relies on for tokens with a
		// protected authentication path.
		long login = pkcs11.Login(sh, user , soPINman == null ? null : soPINman.getBytes());
		log.info("end C_Login: "+login);
		validate(login);
	}
	
	public void C_FindObjectsInit(long sh, CK_ATTRIBUTE[] templ) {
		validate(pkcs11.FindObjectsInit(sh, templ));
	}
	
	public long[] C_FindObjects(long sh, int max) {
		LongRef count = new LongRef();
		// The module fills at most max handles and reports the real number in count; only that
		// prefix is copied out, so with max 100 and 3 matches the result has length 3.
		long[] all = new long[max];
		validate( pkcs11.FindObjects(sh, all, count ) );
		long[] read = new long[(int) count.value];
		System.arraycopy(all, 0, read, 0, (int) count.value);
		return read;
	}
	
	public void C_FindObjectsFinal(long sh) {
		validate(pkcs11.FindObjectsFinal(sh));
	}

	public long C_CreateObject(long sh, CK_ATTRIBUTE[] templ) {
		LongRef objectHandle = new LongRef();
		validate( pkcs11.CreateObject(sh, templ, objectHandle ) );
		return objectHandle.value;
	}
	
	public void C_GenerateKeyPair(long session, CKM mechanism, CK_ATTRIBUTE[] publicKeyTemplate,
			CK_ATTRIBUTE[] privateKeyTemplate, LongRef publicKey, LongRef privateKey) {
		validate(pkcs11.GenerateKeyPair(session, mechanism, publicKeyTemplate, privateKeyTemplate, publicKey, privateKey));
	}
	
	public void C_GetAttributeValue(long sh, long objectHandle, CK_ATTRIBUTE[] templ) {
		validate(pkcs11.GetAttributeValue(sh, objectHandle, templ));
	}
	
	public void C_SetAttributeValue(long sh, long objectHandle, CK_ATTRIBUTE[] templ) {
		validate(pkcs11.SetAttributeValue(sh, objectHandle, templ));
	}
	
	public void C_DestroyObject(long sh, long objectHandle) {
		validate(pkcs11.DestroyObject(sh, objectHandle));
	}
	
	public long[] GetSlotList(boolean tokenPresent) {
		LongRef count = new LongRef();
		try {
			// Two-call pattern: first pass a null array to learn the slot count, then allocate and
			// fetch. Each call is retried once after a two-second pause on error 5; a second
			// failure, or any other code, propagates.
			validate(pkcs11.GetSlotList(tokenPresent, null, count));
		} catch (PKCS11Exception e) {
			// 5 = general error: retry once after a pause
			if ( e.errorCode != 5L) {
				throw e;
			}
			sleep(2);
			validate(pkcs11.GetSlotList(tokenPresent, null, count));
		}
        long[] slots = new long[(int) count.value];
        // With no slots the second call is skipped and an empty array is returned.
        if (count.value > 0) {
        	try {
        		validate(pkcs11.GetSlotList(tokenPresent, slots, count));
        	} catch (PKCS11Exception e) {
    			if ( e.errorCode != 5L) {
    				throw e;
    			}
    			sleep(2);
    			validate(pkcs11.GetSlotList(tokenPresent, slots, count));
    		}

        }
        return slots;
	}
	
	/**
	 * An interrupt only cuts the pause short; the interrupt is swallowed and the retry still runs.
	 */
	private void sleep(int seconds) {
		try {
			TimeUnit.SECONDS.sleep(seconds);
		} catch (InterruptedException ignore) {}
	}

	/**
	 * Returns the code unchanged on success so a call can be checked inline.
	 */
	public long validate(long result) throws PKCS11Exception {
		if ( CKR.OK != result ) {
			throw new PKCS11Exception(result);
		}
		return result;
	}

	/**
	 * Applies the action to this manager's module, letting callers write lambdas such as c ->
	 * c.CloseAllSessions(slot).
	 */
	public long validate(Function<PKCS11Impl, Long> action) throws PKCS11Exception {
		final long result = validate(action.apply(pkcs11));
		if ( CKR.OK != result ) {
			throw new PKCS11Exception(result);
		}
		return result;
	}	
	/**
	 * The only synchronized method, and the only one that holds the module's file lock across the
	 * whole search sequence. An IOException from the lock is printed, not thrown.
	 */
	public synchronized long[] findCertificates(long sessionHandle) throws PKCS11Exception {
		long[] availableCert = null;
		try (final Locker lock = locker()) {
			CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[1];
			pTemplate[0] = new CK_ATTRIBUTE( CKA.CLASS, CKO.CERTIFICATE );
			
			C_FindObjectsInit( sessionHandle, pTemplate);
			availableCert = C_FindObjects( sessionHandle, 100);
			C_FindObjectsFinal( sessionHandle);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return availableCert;
	}
	
	/**
	 * The lock is keyed by the module file's base name, so a module path such as /opt/lib/mod.so
	 * locks on "mod.so".
	 */
	private LockerImpl locker() {
		return LockerImpl.lock(new File(dllModule).getName());
	}
	
	/**
	 * Matches token private-key objects only, capped at 100 handles.
	 */
	public long[] findPrivateKeys(long sessionHandle) throws PKCS11Exception {

		long[] objects = null;
		CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[2];
		pTemplate[0] = new CK_ATTRIBUTE( CKA.CLASS, CKO.PRIVATE_KEY );
		// attribute 1 = token object
		pTemplate[1] = new CK_ATTRIBUTE( 1L, true );

		C_FindObjectsInit( sessionHandle, pTemplate);
		objects = C_FindObjects( sessionHandle, 100);
		C_FindObjectsFinal( sessionHandle);

		return objects;
	}
	
	public long[] findPublicKeys(long sessionHandle) throws PKCS11Exception {

		long[] objects = null;
		CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[2];
		pTemplate[0] = new CK_ATTRIBUTE( CKA.CLASS, CKO.PUBLIC_KEY );
		// attribute 1 = token object
		pTemplate[1] = new CK_ATTRIBUTE( 1L, true );

		C_FindObjectsInit( sessionHandle, pTemplate);
		objects = C_FindObjects( sessionHandle, 100);
		C_FindObjectsFinal( sessionHandle);

		return objects;
	}
	
	/**
	 * Reads the single LABEL attribute into a one-element template and returns it as text via
	 * getValueStr.
	 */
	public String getObjectLabel(long sessionHandle,long objectId) {
		
		CK_ATTRIBUTE label = new CK_ATTRIBUTE( CKA.LABEL);
		final CK_ATTRIBUTE[] aliasTemplate = { label };

		C_GetAttributeValue( sessionHandle, objectId, aliasTemplate);
		return label.getValueStr();
	}
	
	public String getObjectId(long sessionHandle,long objectId) {
		
		CK_ATTRIBUTE id = new CK_ATTRIBUTE( CKA.ID);
		final CK_ATTRIBUTE[] aliasTemplate = { id };

		C_GetAttributeValue( sessionHandle, objectId, aliasTemplate);
		return id.getValueStr();
	}	
	
	/**
	 * Reads the raw VALUE attribute and parses it as an X.509 certificate. An empty or absent
	 * value raises error 19, and a parse failure is wrapped as DATA_INVALID with the cause kept.
	 */
	public X509Certificate getCertificate( long sessionHandle, long certId) {
		final CK_ATTRIBUTE value = new CK_ATTRIBUTE( CKA.VALUE );
		CK_ATTRIBUTE[] template = { value };

		C_GetAttributeValue( sessionHandle, certId, template);
		if ( value.getValue() == null || value.getValue().length == 0) {
			// 19 = attribute value invalid
			throw  new PKCS11Exception(19L);
		} else {
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X509");
				return (X509Certificate) factory.generateCertificate( new ByteArrayInputStream( value.getValue()));
			} catch (CertificateException e) {
				throw new PKCS11Exception( CKR.DATA_INVALID, e);
			}
		}
	}
	
	public Long findPublicKey( long sessionHandle, byte[] id ) {
		return findObject(sessionHandle, new CK_ATTRIBUTE( CKA.ID, id ), CKO.PUBLIC_KEY);				
	}

	public Long findPrivateKey( long sessionHandle, byte[] id ) {
		return findObject(sessionHandle, new CK_ATTRIBUTE( CKA.ID, id ), CKO.PRIVATE_KEY);
		
	}
	
	public Long findCertificate( long sessionHandle, String alias ) {		
		return findObject(sessionHandle, new CK_ATTRIBUTE( CKA.LABEL, alias ), CKO.CERTIFICATE);
	}
	
	/**
	 * Searches for objects of the given class that also match attr, fetching at most 10 handles
	 * and returning the first one, or null when nothing matches.
	 */
	private Long findObject( long sessionHandle, CK_ATTRIBUTE attr, long type ) {
		Long objectId = null;
		long[] objects = null;
		
		CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[2];
		pTemplate[0] = new CK_ATTRIBUTE( CKA.CLASS, type );
		pTemplate[1] = attr;
		
		C_FindObjectsInit( sessionHandle, pTemplate);
		objects = C_FindObjects( sessionHandle, 10);
		C_FindObjectsFinal( sessionHandle);
		if ( objects != null && objects.length > 0) {
			objectId = objects[0];
		}
		return objectId;
	}
	
	/**
	 * Fills the caller's attribute array in place; nothing is returned.
	 */
	public void readKey(long sessionHandle, long privateKeyId, CK_ATTRIBUTE[] attributes ) {
		C_GetAttributeValue( sessionHandle, privateKeyId, attributes);
	}
	
	/**
	 * Uses the same count-then-fetch pattern as GetSlotList. Info is then queried for every
	 * mechanism and discarded, so any mechanism whose info call fails makes the whole list call
	 * throw.
	 */
	public long[] GetMechanismList( long slot) {
		LongRef count = new LongRef();
		validate(pkcs11.GetMechanismList(slot, null, count));
        long[] list = new long[(int) count.value];
        validate(pkcs11.GetMechanismList(slot, list, count));
        
        for (long m : list) {
            CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
            validate(pkcs11.GetMechanismInfo(slot, m, info));
        }

        return list;
	}
	
	public void changePIN( long slot, String oldPIN, String newPIN)  throws PKCS11Exception {
		// If the token info lacks flag 4, nothing is changed and the method returns normally.
		initialize();
		final CK_TOKEN_INFO tokenInfo = getTokenInfo(slot);
		
		// flag 4 = login required
		if ( (tokenInfo.getFlags() & 4L) != 0 ) {
			session(slot, session -> {
				// On a protected authentication path, the PINs are passed as null, as PKCS#11
				// specifies, so the device collects them itself.
				if ( ( tokenInfo.getFlags() & CKF.PROTECTED_AUTHENTICATION_PATH) != 0 ) {
					C_Login(null /*pin*/, CKU.USER, session);

					validate(pkcs11.SetPIN(session, null /* oldPIN*/, null /* newPIN */));
				} else {
					C_Login(oldPIN, CKU.USER, session);

					validate(pkcs11.SetPIN(session, oldPIN.getBytes(), newPIN.getBytes()));
				}
				return true;
			});
		}
		
	}
	
	/**
	 * A DEVICE_ERROR gets one retry after a one-second pause; any other error, or a second
	 * failure, propagates.
	 */
	public CK_TOKEN_INFO getTokenInfo(long slot) {
		final CK_TOKEN_INFO tokenInfo = new CK_TOKEN_INFO();
		try {
			validate(pkcs11.GetTokenInfo(slot, tokenInfo));
		} catch (PKCS11Exception e) {
			if ( e.errorCode == CKR.DEVICE_ERROR) {
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e1) {}
				validate(pkcs11.GetTokenInfo(slot, tokenInfo));
			} else {
				throw e;
			}
		}
		return tokenInfo;
		
	}
	
	/**
	 * Logs in as SO with the PUK and sets a new user PIN, then logs in as the user with it to
	 * confirm it works. Unlike changePIN it does not call initialize, so the module must already
	 * be initialized.
	 */
	public boolean unlockPIN(long slot, String puk, String pin) {
		return session( slot, session -> {
			C_Login(puk, CKU.SO, session);
			
			validate( pkcs11.InitPIN(session, pin.getBytes()) );
			
			C_Logout(session);
			C_Login(pin, CKU.USER, session);
			C_Logout(session);
			
			return true;
		});
	}
	
	private void C_Logout(Long session) {
		validate( pkcs11.Logout(session)); 
	}

	/**
	 * Closes all sessions on the slot, initializes the token with the manufacturer PIN and label,
	 * and then replaces the SO PIN soPINman with soPINdef. A final login with soPINdef confirms
	 * the new SO PIN before logging out.
	 */
	public void initToken(final long slot, String manufPIN, String soPINman, String soPINdef, String defLabel) throws PKCS11Exception {
		initialize();
		validate(c -> c.CloseAllSessions(slot));
		validate(c -> c.InitToken(slot, manufPIN.getBytes(), defLabel.getBytes()) );
		log.info("C_InitToken OK");
		session(	slot, session -> {
				log.info("OpenSession OK");
					
				C_Login(soPINman, CKU.SO, session);
				log.info("C_Login CKU_SO OK");
					
				validate(c -> c.SetPIN(session, soPINman.getBytes(), soPINdef.getBytes() ) );
				log.info("C_SetPIN OK");
					
				C_Logout(session);
				log.info("C_Logout OK");
					
				C_Login(soPINdef, CKU.SO, session);
				log.info("C_Login CKU_SO OK");
					
				C_Logout(session);
				log.info("C_Logout OK");
				return true;
				});
	}
	
	/**
	 * Fills byteLength bytes from the token's random generator; any failure is logged and null
	 * returned instead of thrown.
	 */
	public byte[] generateSecretKey(long slot, int byteLength) {
		try {
			return session(slot, session -> {
				final byte[] random = new byte[byteLength];
				validate(pkcs11.GenerateRandom(session, random));
				return random;
			});
		} catch (Exception e) {
			log.error(e);
			return null;
		} 
	}
	
	/**
	 * Opens a serial read-write session, which PKCS#11 requires to carry the serial flag, and
	 * always closes it in finally, even when the action throws. If the close itself throws, that
	 * exception replaces the action's.
	 */
	public <R> R session( long slot, LongFunction<R> action) {
		long flags = 0L;
		flags |= CKF.SERIAL_SESSION;
		flags |= CKF.RW_SESSION;
		long session = C_OpenSession(slot, flags);
		try {
			return action.apply(session);
		} finally {
			C_CloseSession(session);
		}
	}

	/**
	 * Fills a fresh info structure passed by reference and returns it once the call succeeds.
	 */
	public CK_SLOT_INFO getSlotInfo(long slot) {
		final CK_SLOT_INFO info = new CK_SLOT_INFO();
		validate(c -> c.GetSlotInfo(slot, info));
		return info;
	}
	
	public CK_SESSION_INFO getSessionInfo(long sessionID) {
		final CK_SESSION_INFO info = new CK_SESSION_INFO();
		validate(c -> c.GetSessionInfo(sessionID, info));
		return info;
	}

}
