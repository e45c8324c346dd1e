/*
 * Exposes a PKCS#11 module, reached through JNA, for one slot as a JCA provider named PKCS11. The
 * constructor registers a key store service. It then asks the slot for its mechanism list and
 * registers a key pair generator or signature service for each listed mechanism that has an entry
 * in serviceMap. When NONEwithRSA ends up registered, it adds any missing SHA-1 and SHA-2 RSA
 * signature services. Lookups through getService and get fall back to the SunJSSE or BC providers
 * when this provider has no match.
 */
package com.renmetia.pkcs11.provider;

import com.renmetia.pkcs11.jna.CKM;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.provider.impl.SignatureAlgorithmParam;
import com.renmetia.pkcs11.provider.model.JNAToken;
import com.renmetia.pkcs11.provider.services.JNAKeyGeneratorService;
import com.renmetia.pkcs11.provider.services.JNAKeyStoreService;
import com.renmetia.pkcs11.provider.services.JNASignatureService;

import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JNAProvider extends AuthProvider {
	private static final Logger log = LogManager.getLogger(JNAProvider.class);
	private static final long serialVersionUID = 1L;
	public static final String NAME = "PKCS11";
	private JNAToken token;
	/**
	 * Maps a mechanism code to a supplier of its service. The suppliers defer construction, so a
	 * service is built only when the slot reports its mechanism. The map is read only during
	 * construction.
	 */
	Map<Long, Supplier<Service>> serviceMap = new TreeMap<Long, Supplier<Service>>();

	public JNAProvider(String dll, long slot) {
		this(new P11Manager(dll), slot);
	}

	public JNAProvider(P11Manager p11, long slot) {
		super(NAME, "1", "JNA PKCS11 Security Provider");
		this.token = new JNAToken(p11, slot);
		this.putService(new JNAKeyStoreService(this, token));
		// CKM_RSA_PKCS_KEY_PAIR_GEN, key type CKK_RSA
		serviceMap.put(0L, () -> new JNAKeyGeneratorService(this, token, "RSA", 0L, 0L));
		// CKM_DSA_KEY_PAIR_GEN, key type CKK_DSA
		serviceMap.put(16L, () -> new JNAKeyGeneratorService(this, token, "DSA", 16L, 1L));
		// CKM_RSA_PKCS
		serviceMap.put(1L, () -> signatureService(token, SignatureAlgorithmParam.RSA));
		// Every reported mechanism is logged, but one without a serviceMap entry registers
		// nothing.
		long[] mechanisms = this.token.p11().GetMechanismList(slot);
		for (long mechanism : mechanisms) {
			addService(mechanism);
		}
		// super.getService is used here instead of the overridden getService, which would find the
		// BC version of these algorithms and so skip registering the token-backed ones.
		if (super.getService("Signature", "NONEwithRSA") != null) { // hasRSA!!
			if (super.getService("Signature", "SHA1withRSA") == null)
				addService(6L, () -> signatureService(token, SignatureAlgorithmParam.SHA1_RSA)); // CKM_SHA1_RSA_PKCS
			if (super.getService("Signature", "SHA256withRSA") == null)
				addService(64L, () -> signatureService(token, SignatureAlgorithmParam.SHA256_RSA)); // CKM_SHA256_RSA_PKCS
			if (super.getService("Signature", "SHA384withRSA") == null)
				addService(65L, () -> signatureService(token, SignatureAlgorithmParam.SHA384_RSA)); // CKM_SHA384_RSA_PKCS
			if (super.getService("Signature", "SHA512withRSA") == null)
				addService(66L, () -> signatureService(token, SignatureAlgorithmParam.SHA512_RSA)); // CKM_SHA512_RSA_PKCS
		}
		log.info("PKCS11 provider loaded from {} slot: {}", p11.getDllModule(), slot);
	}

	public JNAToken getToken() {
		return this.token;
	}

	/**
	 * Returns null when the signature service cannot be built, which addService treats as nothing
	 * to register.
	 */
	private JNASignatureService signatureService(JNAToken token, SignatureAlgorithmParam param) {
		try {
			return new JNASignatureService(this, token, param);
		} catch (NoSuchAlgorithmException e) {
			log.warn("error construyendo servicio de firma para mecanismo: " + CKM.L2S(param.getMechanism()), e);
		}
		return null;
	}

	private void addService(long mechanism) {
		Supplier<Service> supplier = serviceMap.get(mechanism);
		addService(mechanism, supplier);
	}

	private void addService(long mechanism, Supplier<Service> supplier) {
		log.info("mechanism: {}", CKM.L2S(mechanism));
		if (supplier != null) {
			Service service = supplier.get();
			if (service != null) {
				log.info("add service for mechanism {}", CKM.L2S(mechanism));
				this.putService(service);
			}
		}
	}

	/**
	 * Instance field, set before the constructor body runs. Security.getProvider returns null when
	 * no provider of that name is installed, so the fallbacks below need a provider named BC.
	 */
	private Provider provider = Security.getProvider("BC");

	@Override
	public Service getService(String type, String algorithm) {
		log.info("getService({},{})", type, algorithm);
		// SSL contexts and algorithm parameters always come from SunJSSE, never from the token or
		// BC.
		if (type != null && (type.equals("SSLContext") || type.equals("AlgorithmParameters"))) {
			Provider provider = Security.getProvider("SunJSSE");
			return provider.getService(type, algorithm);
		}
		Service service = super.getService(type, algorithm);
		// Retries without the suffix, so a request for SHA256withRSAEncryption is answered by a
		// registered SHA256withRSA service.
		if (service == null && algorithm.endsWith("Encryption")) {
			service = super.getService(type, algorithm.replace("Encryption", ""));
		}
		if (service != null)
			log.info("PKCS11 Service: {}", service);
		if (service == null) {
			service = this.provider.getService(type, algorithm);
			if (service != null)
				log.info("default provider service: {}", service);
		}
		log.info("getService({},{}) returns {}", type, algorithm, service);
		return service;
	}

	@Override
	public Object get(Object key) {
		// Property lookups follow the same order as getService: own entries first, then BC.
		Object obj = super.get(key);
		if (obj == null) {
			obj = this.provider.get(key);
		}
		return obj;
	}

	@Override
	public void login(Subject subject, CallbackHandler handler) throws LoginException {
	}

	@Override
	public void logout() throws LoginException {
	}

	@Override
	public void setCallbackHandler(CallbackHandler handler) {
	}

}
