/*
 * Implements the token manager contract over a remote key store reached through a CentralClient.
 * Private keys stay on the server, so signing, decryption, PIN and PUK changes and certificate
 * management become client requests, and the controller's parseResponse decides whether each one
 * succeeded. Construction logs the client in, schedules the next login check 30 seconds ahead and
 * initialises the client cache. Most operations start with checkLogin, which in tray-icon mode
 * re-reads the credentials from the local auth server and rebuilds the client when they change.
 * PINs, PUKs and verification codes come from KeyBoardHandler dialogs unless a PIN was fixed at
 * construction, while verification and encryption run locally with the BC provider.
 */
package com.renmetia.cryptotoken.tkmanager;

import anf.centralizados.client.client.CentralClient;
import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseByteArray;
import anf.centralizados.core.json.response.ResponseGetAlias;
import anf.centralizados.core.json.response.ResponseGetCertificateChain;
import anf.centralizados.core.json.response.ResponseGetCertificates;
import anf.centralizados.core.json.response.ResponseGetCounterInfo;
import anf.centralizados.core.json.response.ResponseGetPersonalInformacion;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCentralServerError;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCentralServerNotLoggedIn;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.json.TrayIconUserLogin;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.server.CentralServerController;
import com.renmetia.cryptotoken.server.TrayIconClient;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;
import com.renmetia.cryptotoken.tkmanager.params.UnlockPINParamsImpl;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

public class TKManagerRemote extends TKManagerCommon {

	private static final Logger log = Logger.getLogger(TKManagerRemote.class);

	/**
	 * Remote user name; it also serves as the token serial number, the private path, part of every
	 * keyboard id and the locker name.
	 */
	private String userId;

	/**
	 * Remote password; the usePasswordAsPIN constructor also turns it into the fixed PIN.
	 */
	private String pass;

	/**
	 * Only the tray-icon constructor sets this; while it is false, checkLogin does nothing.
	 */
	private boolean checkLocalLogin = false;

	/**
	 * Replaced by reload whenever the credentials are reset, so it should not be cached outside
	 * this object.
	 */
	private CentralClient client;

	/**
	 * When non-null, the dialog-based signData and decryptData pass it straight to the server,
	 * with no prompt and no PIN counter checks.
	 */
	private char pin[];

	/**
	 * Moment after which checkLogin may poll the local auth server again; null means poll on the
	 * next call.
	 */
	private Date loginCheckNextUpdate;

	/**
	 * Supplies the credentials and new clients, and judges every server response; resetToken
	 * writes credentials back into it.
	 */
	private CentralServerController controller;

	/**
	 * reload runs before the controller field is assigned, so reload must use only its arguments.
	 * A failed server login surfaces here as ANFCentralServerError.
	 */
	public TKManagerRemote(CentralServerController controller) {
		this.reload(controller.getUser(), controller.getPassword(), controller.createClient());
		this.controller = controller;
	}

	/**
	 * Order matters: the fields are overwritten first, then login is attempted. A failed login
	 * therefore leaves the new credentials and client in place but skips the schedule and cache
	 * steps.
	 */
	private void reload(String userId, String pass, CentralClient client) {
		this.userId = userId;
		this.pass = pass;
		this.client = client;
		validateUser();

		getNextLoginUpdateDate();
		client.initCache();
		log.info("user " + userId + " logged in using password");

	}

	/**
	 * The PIN is copied from pass only after this(controller) has run reload, because pass is
	 * still null before that.
	 */
	public TKManagerRemote(boolean usePasswordAsPIN, CentralServerController controller) {
		this(controller);
		// para que no pida el pin por pantalla se usa el pin
		if (usePasswordAsPIN) {
			pin = pass.toCharArray();
		}
	}

	/**
	 * The array is kept as passed, so later changes to it by the caller show through in signData
	 * and decryptData.
	 */
	public TKManagerRemote(char[] pin, CentralServerController controller) {
		this(controller);
		this.pin = pin;
	}

	/**
	 * Any failure from client.login, checked or not, becomes ANFCentralServerError with the key
	 * ERR_SERVER_LOGIN_FAILED.
	 */
	private void validateUser() {
		try {
			client.login();
		} catch (Exception e) {
			throw new ANFCentralServerError("ERR_SERVER_LOGIN_FAILED", e);
		}
	}

	// esto es para caso del trayicon
	public TKManagerRemote(CentralServerController controller, boolean checkLogin) throws Exception {
		// The flag is set after the first reload, which has already scheduled the next check 30
		// seconds ahead. Polling of the local server therefore starts only once that time has
		// passed.
		this(controller);
		this.checkLocalLogin = checkLogin;

	}

	/**
	 * The next check is scheduled before contacting the local server, so a failed poll also waits
	 * 30 seconds before the next try. An incomplete or negative answer raises
	 * ANFCentralServerNotLoggedIn, and every throwable is rethrown as ANFCentralServerError with
	 * its message. For example, the same user with a new password counts as a change, so
	 * reloadToken rebuilds and logs in a fresh client.
	 */
	public void checkLogin() {
		if (this.checkLocalLogin && (this.loginCheckNextUpdate == null || new Date().after(this.loginCheckNextUpdate))) {
			try {
				getNextLoginUpdateDate();
				TrayIconUserLogin login = TrayIconClient.loginToLocalAuthServer();
				if (login == null || !login.isResult() || !login.isLogin() || login.getUserId() == null
						|| login.getUserPassword() == null || login.getUserId().isEmpty()
						|| login.getUserPassword().isEmpty()) {
					throw new ANFCentralServerNotLoggedIn();
				}

				boolean changeDetected = (userId == null || pass == null || !login.getUserId().equals(userId)
						|| !login.getUserPassword().equals(pass));
				if (changeDetected) {
					this.userId = login.getUserId();
					this.pass = login.getUserPassword();

					reloadToken();
				}

			} catch (Throwable e) {
				throw new ANFCentralServerError(e.getMessage(), e);
			}
		}
	}

	/**
	 * Despite its name, this stores the result in loginCheckNextUpdate instead of returning it; a
	 * call at 10:00:00 allows the next poll after 10:00:30.
	 */
	private void getNextLoginUpdateDate() {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.SECOND, 30);
		this.loginCheckNextUpdate = date.getTime();
	}

	@Override
	public void reloadToken() {
		resetToken();
	}

	/**
	 * The credentials are pushed into the controller first because createClient builds the new
	 * client from them. Any failure, including a login error from reload, is wrapped in
	 * ANFKeyStoreException.
	 */
	@Override
	public void resetToken() {
		try {

			controller.setUser(this.userId);
			controller.setPassword(this.pass);
			this.reload(userId, pass, controller.createClient());
		} catch (Exception e) {
			throw new ANFKeyStoreException(e);
		}
	}

	/**
	 * Takes the signer certificate from the chain to build the dialog texts, then prompts in order
	 * for the old PIN, new PIN and new PUK. It then runs the e-mail or SMS verification and sends
	 * everything in one changePIN request. A NOPINException from a dialog shows a message and is
	 * rethrown.
	 */
	@Override
	public boolean changePIN(String alias) {
		checkLogin();

		X509Certificate[] chain = getCertificateChain(alias);
		X509Certificate cert = chain[CertUtils.getFinalCert(chain)];

		if (cert != null) {
			char[] old = null;
			String subject = CertUtils.getSubjectCN(cert);
			try {
				String id = getKeyBoardId(alias) + "old-pin";
				old = KeyBoardHandler.getPasswordForCertificates(id, chain,
						Confis.get().getString("inputOldPINCert", subject, this.userId), false, false,
						getAuthHandler(alias));
				id = getKeyBoardId(alias) + "new-pin";
				char[] newPIN = KeyBoardHandler.getPasswordForCertificates(id, chain,
						Confis.get().getString("inputPINCert", subject, this.userId), true, false, getAuthHandler());
				id = getKeyBoardId(alias) + "new-puk";
				char[] newPUK = KeyBoardHandler.getPassword(id, Confis.get().getString("insertPUK"), true, true,
						getAuthHandler());
				String code = getVerificationCode(alias);
				if (code != null) {
					boolean ok = controller.parseResponse(client.changePIN(alias, old, newPIN, newPUK, code));
					return ok;
				}
			} catch (NOPINException e) {
				KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), 0);
				throw e;
			}
		}

		return false;
	}

	/**
	 * The server sends a code to the user's mail or phone, and the user then types it in. At least
	 * one contact must exist. When KeyBoardHandler does not show messages, there is no way to type
	 * the code, so ERR_CODE_CONFIRM_REQUIRED is thrown. Each failure throws ANFCentralServerError
	 * with the server's error id when one is available, else a fixed key.
	 */
	private String getVerificationCode(String alias) {
		String code = null;
		// con el código el usuario se verifica
		ResponseGetPersonalInformacion personalInformacion = client.getPersonalInformacion();
		if (personalInformacion != null && personalInformacion.isSuccess()) {
			String mail = personalInformacion.getMail();
			String phoneNumber = personalInformacion.getPhoneNumber();
			if (mail == null && phoneNumber == null) {
				throw new ANFCentralServerError("ERR_VERIFICATION_NO_CONTACT_INFO");
			}

			Response codeResp = client.createVerificationCode(mail, phoneNumber);// create verification code
			if (codeResp != null && codeResp.isSuccess()) {
				if (KeyBoardHandler.isShowMessages()) {
					String id = getKeyBoardId(alias) + "-sms-code";
					char[] codeChars = KeyBoardHandler.getPassword(id, Confis.get().getString("TITLE_MAIL_SMS"), false,
							false, getAuthHandler());
					if (codeChars != null) {
						code = new String(codeChars);
					} else {
						throw new ANFCentralServerError("ERR_VERIFICATION_CODE");
					}
				} else {
					throw new ANFCentralServerError("ERR_CODE_CONFIRM_REQUIRED");
				}
			} else {
				throw new ANFCentralServerError(
						codeResp != null ? codeResp.getErrorId() : "ERR_VERIFICATION_CODE");
			}
		} else {
			throw new ANFCentralServerError(personalInformacion != null ? personalInformacion.getErrorId() : "ERR_VERIFICATION_NO_CONTACT_INFO");
		}
		return code;
	}

	/**
	 * Unlike the dialog version, the PIN and PUK values come from the caller, but the verification
	 * code is still asked for interactively.
	 */
	@Override
	public boolean changePIN(String alias, char[] old, char[] newPIN, char[] newPuk) {
		boolean ok = false;
		checkLogin();

		String code = getVerificationCode(alias);
		if (code != null) {
			ok = controller.parseResponse(client.changePIN(alias, old, newPIN, newPuk, code));
		}
		return ok;
	}

	private AuthHandler getAuthHandler(Object... data)  {
		return null;
	}

	@Override
	public String getSerialNumberToken() {
		return this.userId;
	}

	/**
	 * A null alias gets a fresh random one. The password and PUK are prompted, then sent as
	 * Strings along with the subject, validity and key size. The result bytes are returned only
	 * when parseResponse accepts the response, otherwise null.
	 */
	@Override
	public byte[] generateRequest(String alias, X500Name x500Name, BigInteger serial, Date notBefore, Date notAfter,
			int keySize, ASN1Set attributes, String signAlgorithm) {
		checkLogin();

		if (alias == null) {
			alias = getNewValidAlias(x500Name);
		}

		String title = getCertCreationTitle();
		String id = getKeyBoardId(alias);
		char[] password = KeyBoardHandler.getPassword(id, title, false, false, getAuthHandler(alias));

		title = Confis.get().getString("insertPUK");
		id = getKeyBoardId(alias) + "-puk";
		char[] puk = KeyBoardHandler.getPassword(id, title, false, false, getAuthHandler(alias));

		ResponseByteArray generateRequestResponse = client.generateRequest(new String(password), new String(puk), alias,
				x500Name, serial, notBefore, notAfter, keySize, attributes, null, signAlgorithm);
		if (controller.parseResponse(generateRequestResponse)) {
			return generateRequestResponse.getResult();
		}
		return null;
	}

	/**
	 * The PUK prompt here passes true for both flags and no auth handler. A rejected import throws
	 * the server's error id, or ERR_IMPORT_CERT_CENTRALIZED when the server gives none.
	 */
	@Override
	public void importCertificate(String alias, X509Certificate[] x509Certificates) {
		checkLogin();

		String title = getImportTitle(alias);
		char[] password = KeyBoardHandler.getPasswordForCertificates(alias, x509Certificates, title, false, false,
				getAuthHandler(alias));

		title = Confis.get().getString("insertPUK");
		String id = getKeyBoardId(alias) + "-puk";
		char[] puk = KeyBoardHandler.getPassword(id, title, true, true, null);
		Response resp = client.importCertificate(new String(password), new String(puk), alias, x509Certificates);
		if (!resp.isSuccess()) {
			String error = "ERR_IMPORT_CERT_CENTRALIZED";
			if (resp.getErrorId() != null) {
				error = resp.getErrorId();
			}
			throw new ANFCentralServerError(error);
		}
	}

	@Override
	public void removeCertificate(String alias) {
		checkLogin();

		client.removeCertificate(alias);
	}

	/**
	 * The cache is refreshed first so the alias list reflects the server. A rejected response
	 * yields an empty enumeration rather than null.
	 */
	@Override
	public Enumeration<String> getAlias() {
		checkLogin();
		client.updateCache();
		ResponseGetAlias aliasResponse = client.getAliasV2();
		if (controller.parseResponse(aliasResponse)) {
			return Collections.enumeration(aliasResponse.getResult());
		}
		return Collections.enumeration(new ArrayList<>());
	}

	/**
	 * Two failure cases: a null chain means the alias is unknown (ERR_NO_CERTIFICATE_ALIAS), and a
	 * getFinalCert result of -1 means the chain has no end-entity certificate
	 * (ERR_NO_USER_CERTIFICATE).
	 */
	@Override
	public X509Certificate getCertificate(String alias) {
		X509Certificate[] chain = getCertificateChain(alias);
		if (chain != null) {
			int finalCert = CertUtils.getFinalCert(chain);
			if(finalCert != -1) {
				return chain[finalCert];
			}
			throw new ANFCertificateException("ERR_NO_USER_CERTIFICATE:" + alias);
		}
		throw new ANFCertificateException("ERR_NO_CERTIFICATE_ALIAS:" + alias);
	}

	/**
	 * Reads through the client's cached variant; returns null when parseResponse rejects the
	 * answer.
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		checkLogin();

		ResponseGetCertificateChain certificateChainResponse = client.getCertificateChainV2Cache(alias);
		if (controller.parseResponse(certificateChainResponse)) {
			return certificateChainResponse.getResult();
		}
		return null;
	}

	@Override
	public Provider getProvider() {
		return Security.getProvider("BC");
	}

	@Override
	public KeyStore getKeyStore() {
		throw new UnsupportedOperationException("getKeyStore not supported");
	}

	@Override
	public KeyPair getKeyPair(String alias) {
		throw new UnsupportedOperationException("getKeyPair not supported");
	}

	@Override
	public KeyPair getKeyPair(String alias, char[] pin) {
		throw new UnsupportedOperationException("getKeyPair not supported");
	}

	/**
	 * The interactive path checks the signer certificate's validity and reads the PIN and PUK
	 * counters from the server. It computes the starting attempt, which may first force a PUK
	 * unlock, then lets KeyBoardHandler.checkPassword drive PIN entry through the act callback.
	 * The chain is sorted before it is shown in the dialog.
	 */
	@Override
	public byte[] signData(String alias, byte[] data, String signAlgorithm) {
		
		if(pin != null) {
			return signData(alias, data, signAlgorithm, pin);
		}
		checkLogin();

		String title = Confis.get().getString("accessKey");
		X509Certificate[] chain = getCertificateChain(alias);
		if(chain==null) throw new ANFCentralServerError("ERR_NULL_CERT_CHAIN");
		chain = CertUtils.sortChain(chain);
		String id = getKeyBoardId(alias);

		// Called with each PIN the user enters. Errors are returned inside a LoginResult rather
		// than thrown.
		Function<PrivateKeyLogin, LoginResult<byte[]>> act = login -> {
			char[] password = login.getPin();
			try {

				ResponseByteArray signDataResponse = null;
				// A thrown exception on the first call triggers exactly one repeat with the same
				// arguments; a second failure lands in the outer catch and becomes the LoginResult
				// error.
				try {
					signDataResponse = client.signData(alias, data, signAlgorithm, password);
				} catch (Exception e) {
					// si falla el primer intento se repite la firma una vez
					log.error("error en primer intento de firma, repetimos...", e);
					signDataResponse = client.signData(alias, data, signAlgorithm, password);
				}

				if (!controller.parseResponse(signDataResponse)) {
					throw new ANFCentralServerError(signDataResponse.getErrorId());
				}

				return new LoginResult<byte[]>(signDataResponse.getResult());
			} catch (Exception e) {
				log.error(e);
				return new LoginResult<byte[]>(e);
			}
		};

		try {

			X509Certificate signCert = chain[CertUtils.getFinalCert(chain)];
			signCert.checkValidity();
			BigInteger certSn = signCert.getSerialNumber();
			String serialCert = certSn.toString();
			// Example: counters of 3 PIN failures with a maximum of 10 give start 3 and maxTries
			// 10.
			AuthInfoImpl auth = getCounterInfo(alias);
			int start = getStartPinCounter(alias, serialCert, auth);
			int maxTries = auth.getMaxPIN();

			return KeyBoardHandler.checkPassword(id, title, act, false, false, getAuthHandler(), chain, start, maxTries,
					iter -> null);

		} catch (ANFCentralServerError e1) {
			throw e1;
		} catch (Throwable e1) {
			throw new ANFCentralServerError("ERR_PIN_ERROR", e1);
		}

	}

	/**
	 * Returns the number of PIN attempts already used. Null auth gives 0. If PIN and PUK are both
	 * exhausted, it shows the attacked-key message and throws PINLOCKEDException. If only the PIN
	 * is exhausted, the PUK unlock flow in onPINLocked decides.
	 */
	private int getStartPinCounter(String alias, String serialCert, AuthInfo auth) throws IOException {
		int start = 0;
		if (auth != null) {

			if (auth.getPinCounter() >= auth.getMaxPIN()) {

				if (auth.getPukCounter() >= auth.getMaxPUK()) {
					String errorTitle = Confis.get().getString("ERROR");
					KeyBoardHandler.msg(Confis.get().getString("privateKeyAttacked"), errorTitle, 0);
					throw new PINLOCKEDException(false);
				}
				return onPINLocked(alias, serialCert, auth);
			}
			start = auth.getPinCounter();
		}
		return start;
	}

	/**
	 * Repeats the PUK unlock while the PIN is exhausted and PUK attempts remain, reloading the
	 * counters after each try and keeping the old ones if the reload returns null. Success returns
	 * the refreshed PIN counter. Example: with PUK maximum 5 and counter 4, a failed unlock
	 * refreshes to 5, shows the blocked message and throws PINLOCKEDException.
	 */
	protected int onPINLocked(String alias, String serial, AuthInfo auth)  {
		// no tengo ningun intento de pin
		if (auth.getPinCounter() >= auth.getMaxPIN()) {

			while (auth.getPinCounter() >= auth.getMaxPIN() && auth.getPukCounter() < auth.getMaxPUK()) {// no tengo ningun intento de pin
				if (serial == null) {
					serial = getSerialCert(alias);
				}
				// es aquí donde salta la ventana de activar el puk = .235
				KeyBoardHandler.msg(Confis.get().getString("235"));

				// Both the new PIN and the PUK are null, so unlockPIN prompts for them, and also
				// for the verification code.
				boolean unlock = unlockPIN(new UnlockPINParamsImpl(alias, serial, null, null));
				AuthInfo current = getCounterInfo(alias);
				if (current != null) {
					auth = current;
				}

				if (!unlock) {
					String errorTitle = Confis.get().getString("ERROR");
					// puede seguir el loop de reintentar el puk, siempre que queden intentos de
					// puk. Si no queda ninguno ya no se entra más en el bucle sin pim
					if (auth.getPukCounter() < auth.getMaxPUK()) {
						KeyBoardHandler.msg(Confis.get().getString("pukFailed"), errorTitle, 2);
					} else {
						KeyBoardHandler.msg(Confis.get().getString("pukBloqued"), errorTitle, 0);
					}
					if (auth.getPinCounter() >= auth.getMaxPIN() && auth.getPukCounter() >= auth.getMaxPUK()) {
						throw new PINLOCKEDException(false);
					}
				} else {
					return auth.getPinCounter();
				}
			}

			if (auth.getPinCounter() >= auth.getMaxPIN()) {
				throw new PINLOCKEDException(false);
			}

		}
		return auth.getPinCounter();
	}

	/**
	 * The non-interactive form sends the given PIN once, with no retry, counter check or validity
	 * check, and returns null when the response is rejected.
	 */
	@Override
	public byte[] signData(String alias, byte[] data, String signAlgorithm, char[] pin) {
		checkLogin();
		ResponseByteArray signDataResponse = client.signData(alias, data, signAlgorithm, pin);
		if (controller.parseResponse(signDataResponse)) {
			return signDataResponse.getResult();
		}
		return null;
	}

	/**
	 * Runs locally against the public key of the alias's end-entity certificate, so only the
	 * certificate fetch touches the server.
	 */
	@Override
	public boolean verifyData(String alias, byte[] dataToVerify, byte[] signature, String signAlgorithm) {
		return UtilsPki.verifyData(dataToVerify, signature, getCertificate(alias).getPublicKey(), signAlgorithm,
				Security.getProvider("BC"));
	}

	@Override
	public byte[] encryptData(String alias, byte[] dataToEncrypt, String cipherAlgorithm) {
		return UtilsPki.cipherData(dataToEncrypt, Security.getProvider("BC"), getCertificate(alias).getPublicKey(),
				cipherAlgorithm);
	}

	/**
	 * Unlike signData, this prompts for the PIN once and sends it, with no counter check, no PUK
	 * flow and no retry.
	 */
	@Override
	public byte[] decryptData(String alias, byte[] dataToDecrypt, String cipherAlgorithm) {
		if(pin != null) {
			return decryptData(alias, dataToDecrypt, cipherAlgorithm, pin);
		}
		checkLogin();
		

		String title = Confis.get().getString("accessKey");
		X509Certificate[] chain = getCertificateChain(alias);
		if(chain==null) throw new ANFCentralServerError("ERR_NULL_CERT_CHAIN");
		chain = CertUtils.sortChain(getCertificateChain(alias));
		String id = getKeyBoardId(alias);

		char[] password = KeyBoardHandler.getPasswordForCertificates(id, chain, title, false, false,
				getAuthHandler(alias));
		ResponseByteArray decryptDataResponse = client.decryptData(alias, dataToDecrypt, cipherAlgorithm, password);
		if (controller.parseResponse(decryptDataResponse)) {
			return decryptDataResponse.getResult();
		}
		return null;
	}
	
	/**
	 * For user u1 and alias 42 this gives u1-42, since getUSB here is null; callers append
	 * suffixes such as -puk or new-pin to keep dialog ids apart.
	 */
	@Override
	protected String getKeyBoardId(String alias) {
		String id =getSerialNumberToken() + "-" + alias;
		if (getUSB() != null) {
			id += getUSB();
		}
		return id;
	}

	@Override
	public byte[] decryptData(String alias, byte[] dataToDecrypt, String cipherAlgorithm, char[] pin) {
		checkLogin();
		ResponseByteArray decryptDataResponse = client.decryptData(alias, dataToDecrypt, cipherAlgorithm, pin);
		if (controller.parseResponse(decryptDataResponse)) {
			return decryptDataResponse.getResult();
		}
		return null;
	}


	@Override
	public TokenInfo getTokenInfo() {
		TokenInfo info = null;
		return info;
	}

	@Override
	public int[] getCertificateCounts() {
		return new int[] { 100, 100 };
	}

	@Override
	public LinkedList<X509Certificate> getCertificates() {
		checkLogin();
		ResponseGetCertificates certificatesResponse = client.getCertificates();
		if (controller.parseResponse(certificatesResponse)) {
			return certificatesResponse.getResult();
		}
		return null;
	}

	@Override
	public boolean canGenerateCertificateCount(int requestedKeySize) {
		return requestedKeySize < 100;
	}

	/**
	 * An array whose runtime type is already X509Certificate[] is returned as the same object.
	 * Otherwise a new array of equal length is filled only when every element is an
	 * X509Certificate, and is left all null otherwise.
	 */
	@Override
	public X509Certificate[] convertCertificateArraytoX509CertificateArray(Certificate[] certArray) {
		if (certArray instanceof X509Certificate[]) {
			return (X509Certificate[]) certArray;
		} else {
			X509Certificate[] result = new X509Certificate[certArray.length];
			if (isAllItemInstanceOfX509Certificate(certArray)) {
				for (int i = 0; i < certArray.length; i++) {
					result[i] = (X509Certificate) certArray[i];
				}
			}
			return result;
		}
	}

	/**
	 * Stops at the first non-X509 element; an empty array gives true.
	 */
	@Override
	public boolean isAllItemInstanceOfX509Certificate(Certificate[] certArray) {
		boolean result = true;
		for (int i = 0; i < certArray.length; i++) {
			if (!(certArray[i] instanceof X509Certificate)) {
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public String getPrPath() {
		return userId;
	}

	@Override
	public PrivateKey getPrivateKey2(String alias) {
		throw new UnsupportedOperationException("getPrivateKey2 not supported");
	}

	@Override
	public KeyPair _generateKeyPair(int keySize) {
		throw new UnsupportedOperationException("_generateKeyPair not supported");
	}

	/**
	 * keysize is in bytes, so 32 yields a 256-bit AES key, generated locally with BC after
	 * registering the provider. A missing algorithm is logged and gives null.
	 */
	@Override
	public SecretKey generateSecretKey(int keysize) throws NOPINException, PINLOCKEDException {
		try {
			AgregarProveedor.agregarBouncyCastleProvider();
			Provider bcProvider = Security.getProvider("BC");
			KeyGenerator keygen = KeyGenerator.getInstance("AES", bcProvider);
			keygen.init(keysize * 8, new SecureRandom());
			SecretKey secretKey = keygen.generateKey();
			return secretKey;
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		}
		return null;
	}

	@Override
	public X509Certificate createCertAndKeyPair(String alias, X500Name subject, BigInteger serialX509, Date inicio,
			Date fin, int javaKeySize, char[] cardPin) throws PINLOCKEDException {
		throw new UnsupportedOperationException("createCertAndKeyPair not supported");
	}

	@Override
	public USB getUSB() {
		return null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		throw new UnsupportedOperationException("getPrivateKey not supported");
	}

	@Override
	public PrivateKey getPrivateKey(String alias, char[] password) {
		throw new UnsupportedOperationException("getPrivateKey not supported");
	}

	/**
	 * Each lookup goes through getAlias, so it refreshes the client cache and asks the server for
	 * the full list.
	 */
	@Override
	public boolean containsAlias(String alias) {
		Enumeration<String> aliases = getAlias();
		while (aliases.hasMoreElements()) {
			String aliasi = aliases.nextElement();
			if (aliasi.equals(alias)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public LockerImpl getLocker() {
		// For user u1 the locker name is centralizados-u1.
		return LockerImpl.get("centralizados-" + getSerialNumberToken());
	}

	@Override
	public char[] getPIN(String alias) {
		throw new UnsupportedOperationException("getPIN not supported");
	}

	/**
	 * Builds the counters from the server reply together with the user id and the constants 10 and
	 * 5. signData and the unlock flow take their PIN and PUK maxima from these objects. A rejected
	 * response returns null.
	 */
	@Override
	public AuthInfoImpl getCounterInfo(String alias) {
		checkLogin();
		ResponseGetCounterInfo counterInfoResponse = client.getCounterInfo(alias);
		if (controller.parseResponse(counterInfoResponse)) {
			return new AuthInfoImpl(counterInfoResponse.getPinCounter(), counterInfoResponse.getPukCounter(),
					getSerialNumberToken(), counterInfoResponse.getPinEnc(), 10, 5);
		}
		return null;
	}

	@Override
	public String getName() {
		return "ANF-Centralized-Token";
	}

	/**
	 * Any value the params leave null is gathered interactively: the code through the verification
	 * flow, the new PIN through a dialog that names the signer certificate, and the PUK through
	 * its own dialog. The request is sent only when all three are present, otherwise the result is
	 * false.
	 */
	@Override
	public boolean unlockPIN(UnlockPINParams unlockPINParams) {
		checkLogin();
		String code= unlockPINParams.getCode();
		String alias = unlockPINParams.getAlias();
		if(code == null) code = getVerificationCode(alias);

		char[] newPin= unlockPINParams.getNewPin();
		// este código hay que capturarlo en un diálogo.
		if (newPin == null) {

			X509Certificate[] chain = getCertificateChain(alias);
			X509Certificate cert = chain[CertUtils.getFinalCert(chain)];
			if (cert != null) {
				String subject = CertUtils.getSubjectCN(cert);
				String id = getKeyBoardId(alias) + "new-pin";
				newPin = KeyBoardHandler.getPasswordForCertificates(id, chain,
						Confis.get().getString("inputPINCert", subject, this.userId), true, false, getAuthHandler());
			}
		}

		char[] puk = unlockPINParams.getPuk();
		if (puk == null) {
			// get new puk
			String id = getKeyBoardId(alias) + "new-puk";
			puk = KeyBoardHandler.getPassword(id, Confis.get().getString("247-PUK"), true, true, getAuthHandler());
		}

		if (code != null && newPin != null && puk != null) {
			Response unlockPINResponse = client.unlockPIN(alias, puk, newPin, code);
			return controller.parseResponse(unlockPINResponse);
		}
		return false;
	}

	/**
	 * Forwards the PUK and new PIN without prompting; the result is whatever parseResponse
	 * decides.
	 */
	@Override
	public boolean initUserPIN(String alias, String certSerialNumber, char[] pukArray, char[] pinArray) {
		checkLogin();

		Response initUserPINRresponse = client.initUserPIN(alias, certSerialNumber, pukArray, pinArray);
		return controller.parseResponse(initUserPINRresponse);
	}

	/**
	 * Draws decimal strings from 0 to 99999 until one is not in use; each draw costs a full alias
	 * lookup on the server.
	 */
	@Override
	public String getNewValidAlias(X500Name x500Name) {
		String alias = String.valueOf((int) (Math.random() * 100000));
		while (containsAlias(alias)) {
			alias = String.valueOf((int) (Math.random() * 100000));
		}
		return alias;
	}

	/**
	 * Opens the file as PKCS12 through BC and walks its aliases. For each one that has a key and a
	 * non-empty built chain, it prompts for a PUK and calls uploadPFX with the whole file, the PFX
	 * password and that PUK. Aliases whose upload succeeds are returned, and key store or I/O
	 * failures become ERR_IMPORT_PFX.
	 */
	@Override
	public List<String> importPFX(File pfxFile, char[] pass) {
		List<String> aliasesOK = new ArrayList<String>();
		try {
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			try (FileInputStream in = new FileInputStream(pfxFile)) {
				store.load(in, pass);
			}
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate[] chain = store.getCertificateChain(alias);
				X509Certificate[] x509 = CertUtils.toX509(chain);
				Key key = store.getKey(alias, pass);
				x509 = CertUtils.buildChain(x509);
				if (key != null && x509 != null && x509.length > 0) {
					String title = Confis.get().getString("insertPUK");
					String id = getKeyBoardId(alias) + "-puk";
					char[] puk = KeyBoardHandler.getPassword(id, title, false, false, getAuthHandler(alias));
					if (controller.uploadPFX(pfxFile, new String(pass), new String(puk))) {
						aliasesOK.add(alias);
					}
				}
			}

			return aliasesOK;

		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			throw new ANFCentralServerError("ERR_IMPORT_PFX", e);
		}
	}

	public String getPass() {
		return pass;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public boolean accept(ProfilePolicy profile) {
		// Matches any profile whose enum constant name contains Central.
		return profile.name().contains("Central");
	}

	public boolean isHSM() {
		return true;
	}

	@Override
	public Signature getSignatureInstance(String signAlg) {
		return UtilsPki.getSignature(signAlg, getProvider());
	}

	@Override
	public boolean isSignatureStore() {
		return true;	
	}



	@Override
	public void saveKeyPairInStore(String title, String alias, X509Certificate[] chain, PrivateKey priv,int keySize) {		
	}

	@Override
	public void saveStore() {
	}

	@Override
	protected void checkWriteSupported() {
	}

	@Override
	protected KeyPair generateKeyPair(int keySize) {
		throw new UnsupportedOperationException("REMOTE_GEN_KEY_PAIR");
	}

	@Override
	protected String getImportTitle(String alias) {
		// The title is two configured strings joined with no separator.
		String title = Confis.get().getString("importAlias") + Confis.get().getString("importAliasCentral");
		return title;
	}

	
}
