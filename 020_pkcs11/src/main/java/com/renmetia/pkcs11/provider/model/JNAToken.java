package com.renmetia.pkcs11.provider.model;

import com.renmetia.pkcs11.jna.CKF;
import com.renmetia.pkcs11.jna.CKR;
import com.renmetia.pkcs11.jna.CKU;
import com.renmetia.pkcs11.jna.CK_SLOT_INFO;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.pkcs11.provider.cert.CertService;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Token de un slot PKCS#11: sus certificados (los de usuario por CKA_LABEL, los de CA por número de
 * serie), las llaves privadas que les corresponden por CKA_ID y la sesión con la que se trabaja.
 */
public class JNAToken {
	private static final Logger log = LogManager.getLogger(JNAToken.class);
	// CKS_RO_USER_FUNCTIONS, CKS_RW_USER_FUNCTIONS
	private static final long RO_USER_FUNCTIONS = 1L;
	private static final long RW_USER_FUNCTIONS = 3L;

	private final P11Manager p11;
	private final long slot;
	private Map<String, CertInfo> certs = new TreeMap<>();
	private Map<String, CertInfo> cas = new TreeMap<>();
	private Session lastSession;

	public JNAToken(P11Manager p11, long slot) {
		this.p11 = p11;
		this.slot = slot;
		p11.initialize();
	}

	public P11Manager p11() {
		return p11;
	}

	public CK_SLOT_INFO getSlotInfo() {
		return p11.getSlotInfo(slot);
	}

	/** lee los certificados del token; las llaves ya conocidas de un mismo objeto se conservan */
	public synchronized void fillCertificates() {
		Map<String, CertInfo> oldCerts = certs;
		certs = new TreeMap<>();
		cas = new TreeMap<>();
		Session session = getLastSession();
		for (long obj : p11.findCertificates(session.id())) {
			X509Certificate cert = p11.getCertificate(session.id(), obj);
			String label = p11.getObjectLabel(session.id(), obj);
			byte[] id = p11.getObjectId(session.id(), obj).getBytes(StandardCharsets.UTF_8);
			CertInfo info = new CertInfo(session, label, id, obj, cert);
			CertInfo old = oldCerts.get(label);
			if (old != null && old.getObjectId() == obj) {
				info.setPrivateKey(old.getPrivateKey());
			}
			insert(info);
		}
		log.info("token slot {}: {} certificados, {} de CA", slot, certs.size(), cas.size());
	}

	/** login de usuario en la sesión de trabajo; un PIN erróneo lanza PKCS11Exception (CKR_PIN_INCORRECT) */
	public synchronized Session logIn(char[] pin) {
		Session session = getLastSession();
		try {
			p11.C_Login(new String(pin), CKU.USER, session.id());
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() != CKR.USER_ALREADY_LOGGED_IN) {
				throw e;
			}
		}
		return session;
	}

	/** asocia a cada certificado de usuario la llave privada con su mismo CKA_ID */
	public synchronized void updateKeys(Session session) {
		for (long handle : p11.findPrivateKeys(session.id())) {
			String id = p11.getObjectId(session.id(), handle);
			for (CertInfo info : certs.values()) {
				if (id.equals(new String(info.getId(), StandardCharsets.UTF_8))
						&& info.getCert().getPublicKey() instanceof RSAPublicKey) {
					RSAPublicKey publicKey = (RSAPublicKey) info.getCert().getPublicKey();
					info.setPrivateKey(new JNAPrivateKey(session, handle, info.getId(), publicKey.getModulus(),
							publicKey.getAlgorithm()));
				}
			}
		}
	}

	public boolean isLoggedInNow(Session session) {
		if (session == null) {
			return false;
		}
		try {
			long state = p11.getSessionInfo(session.id()).getState();
			return state == RO_USER_FUNCTIONS || state == RW_USER_FUNCTIONS;
		} catch (PKCS11Exception e) {
			return false;
		}
	}

	/** lanza PKCS11Exception(CKR_USER_NOT_LOGGED_IN) si la sesión no tiene el usuario identificado */
	public void ensureLoggedIn(Session session) {
		if (!isLoggedInNow(session)) {
			throw new PKCS11Exception(CKR.USER_NOT_LOGGED_IN);
		}
	}

	/** la sesión de trabajo (lectura/escritura); se abre otra si no hay o ya no es válida */
	public synchronized Session getLastSession() {
		if (lastSession != null) {
			try {
				p11.getSessionInfo(lastSession.id());
				return lastSession;
			} catch (PKCS11Exception e) {
				log.info("sesion {} ya no es valida: {}", lastSession.id(), e.getMessage());
			}
		}
		lastSession = new Session(p11.C_OpenSession(slot, CKF.SERIAL_SESSION | CKF.RW_SESSION));
		return lastSession;
	}

	/** cierra una sesión que ya no se usa (nunca la de trabajo) */
	public synchronized void freeSession(Session session) {
		if (session != null && !session.equals(lastSession)) {
			try {
				p11.C_CloseSession(session.id());
			} catch (PKCS11Exception e) {
				log.debug("sesion {} ya cerrada: {}", session.id(), e.getMessage());
			}
		}
	}

	public synchronized Enumeration<String> aliases() {
		return Collections.enumeration(new ArrayList<>(certs.keySet()));
	}

	public synchronized boolean containsKey(String alias) {
		return certs.containsKey(alias);
	}

	public synchronized CertInfo getCertInfo(String alias) {
		return certs.get(alias);
	}

	public synchronized CertInfo getCaInfo(String serial) {
		return cas.get(serial);
	}

	public synchronized Certificate getCertificate(String alias) {
		CertInfo info = certs.containsKey(alias) ? certs.get(alias) : cas.get(alias);
		return info == null ? null : info.getCert();
	}

	public synchronized Certificate[] getCertificateChain(String alias) {
		CertInfo info = certs.get(alias);
		if (info == null) {
			return null;
		}
		List<X509Certificate> caCerts = new ArrayList<>();
		cas.values().forEach(ca -> caCerts.add(ca.getCert()));
		return CertService.buildChain(info.getCert(), caCerts);
	}

	public synchronized String getAlias(Certificate certificate) {
		for (Map<String, CertInfo> map : List.of(certs, cas)) {
			for (Map.Entry<String, CertInfo> entry : map.entrySet()) {
				if (entry.getValue().getCert().equals(certificate)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public synchronized void insert(CertInfo info) {
		if (info.isCa()) {
			cas.put(info.getCert().getSerialNumber().toString(), info);
		} else {
			certs.put(info.getLabel(), info);
		}
	}

	/**
	 * Borra del token el certificado y, con deleteKey y el usuario identificado, su llave privada.
	 * Devuelve si la llave se borró también.
	 */
	public synchronized boolean delete(CertInfo info, boolean deleteKey) {
		Session session = getLastSession();
		p11.C_DestroyObject(session.id(), info.getObjectId());
		if (info.isCa()) {
			cas.remove(info.getCert().getSerialNumber().toString());
		} else {
			certs.remove(info.getLabel());
		}
		if (deleteKey && info.getPrivateKey() != null && isLoggedInNow(session)) {
			p11.C_DestroyObject(session.id(), info.getPrivateKey().getKeyHandle());
			info.setPrivateKey(null);
			return true;
		}
		return false;
	}

	public synchronized int size() {
		return certs.size();
	}

	public synchronized void dump() {
		if (log.isDebugEnabled()) {
			certs.forEach((alias, info) -> log.debug("cert {} obj {} llave {}", alias, info.getObjectId(), info.getPrivateKey()));
			cas.forEach((serial, info) -> log.debug("CA {} obj {}", serial, info.getObjectId()));
		}
	}
}
