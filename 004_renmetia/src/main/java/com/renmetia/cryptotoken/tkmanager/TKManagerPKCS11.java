package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.io.exception.LockException;
import com.renmetia.cryptotoken.api.sign.exception.ANFVerifySignatureException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFLoginException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.api.tkmanager.exception.KeyPairException;
import com.renmetia.cryptotoken.api.tkmanager.exception.KeySizeException;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINNotInitialized;
import com.renmetia.cryptotoken.api.tkmanager.exception.PKCS11ProviderException;
import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.controller.impl.AuthHandlerImpl;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;
import com.renmetia.cryptotoken.tkmanager.params.UnlockPINParamsImpl;
import com.renmetia.cryptotoken.tkmanager.token.ANFToken;
import com.renmetia.cryptotoken.tkmanager.token.ANFTokenFactory;
import com.renmetia.cryptotoken.tkmanager.token.PKCS11TokenInfo;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.CardDetector;
import com.renmetia.cryptotoken.tkmanager.utils.Utils;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.renmetia.pkcs11.jna.CK_SLOT_INFO;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.pkcs11.provider.JNAProvider;
import com.renmetia.pkcs11.provider.model.JNAPrivateKey;
import com.renmetia.pkcs11.provider.model.JNAToken;
import com.renmetia.trust.certs.CertResourceHandler;

import java.awt.HeadlessException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.util.Arrays;

/**
 * Extensión del administrador de tokens que maneja tarjetas mediante PKCS11 y los KeyStore PKCS11.
 */
public abstract class TKManagerPKCS11 extends TKManagerAbstract {
    
	private static final Logger log = Logger.getLogger(TKManagerPKCS11.class);
    
    protected ANFToken token;

    /**
     * Librería base que maneja la comunicacion PKCS11.
     */
    protected String dll;
    /**
     * El slot de trabajo
     */
    protected long slot = -1;

    /**
     * Indica si se ha verificado no hay llaves bloqueadas (counter:0)
     */
    protected boolean initChecked = false;
    
    /**
     * Proveedor JNA que encapsula la comunicación PKCS11 con el token.
     */
    protected JNAProvider provider;


    protected TKManagerPKCS11(P11Manager p11, long slot, boolean loadStore) throws KeyStoreException, IOException {
        this.dll = p11.getDllModule();
        this.slot = slot;
        token = ANFTokenFactory.getToken(getType(), p11.getTokenInfo(slot), slot);
        if (loadStore) {
            try (Locker locker = getLocker().acquireLock();
                    Locker smartCardLock = CardDetector.acquireLock()) {
                provider = new JNAProvider(p11, slot);
                store = KeyStore.getInstance("PKCS11", provider);
                store.load(null, null);
            } catch (final NoSuchAlgorithmException | CertificateException | IOException e) {
                throw new KeyStoreException(e);
            }
        }
    }
    
    protected TKManagerPKCS11(P11Manager p11, long slot) throws KeyStoreException, IOException {
        this(p11, slot, true);
    }

    protected JNAToken getToken() {
        return getP11Provider().getToken();
    }

    public AuthInfoImpl getCounterInfo() {
        return null;
    }
    
    @Override
    public AuthInfoImpl getCounterInfo(final String alias) {
        AuthInfoImpl auth = getCounterInfo();
        if (auth == null) {
            auth = new AuthInfoImpl(0, 0, null, null, MAX_PIN, MAX_PUK);
        }
        return auth;
    }
    
    public int onPINLocked(AuthInfoImpl auth, char[] pin) {
        //hago lo que sea necesario para que se desbloquee el PIN
        while ((auth.getPinCounter() >= MAX_PIN) && (auth.getPukCounter() < MAX_PUK)) {
            final boolean unlock = unlockPIN(new UnlockPINParamsImpl(null, null, pin, null));
            auth = getCounterInfo();
            if (!unlock) {
                if (pin == null) {
                    final String errorTitle = Confis.get().getString("ERROR");
                    if (auth.getPukCounter() < MAX_PUK) {
                        String pukErrMsg = Confis.get().getString("pukFailed");
                        if (auth.getPukCounter() == (MAX_PUK - 1)) {
                            final String lastAttempt = Confis.get().getString("LAST_TRY");
                            pukErrMsg += ". " + lastAttempt;
                        }
                        KeyBoardHandler.msg(pukErrMsg, errorTitle, JOptionPane.WARNING_MESSAGE);
                    } else {
                    	KeyBoardHandler.msg(Confis.get().getString("pukBloqued"), errorTitle, JOptionPane.ERROR_MESSAGE);
                    }
                }
                if ((auth.getPinCounter() >= MAX_PIN) && (auth.getPukCounter() >= MAX_PUK)) {
                    throw new PINLOCKEDException(false);
                }
            } else {
                //HAY QUE PONERLE UN PIN POR DEFECTO.
                if (pin == null) {
                    initUserToken();
                }
                return 0;
            }
        }
        throw new PINLOCKEDException(false);
    }


    @Override
    public boolean unlockPIN(final UnlockPINParams params) {
        char[] puk = params.getPuk();
        final String id = getPukId(params.getSerial(), params.getAlias()) + "-unlock-pin";
        if (puk == null) {
            final String unlockPin = Confis.get().getString("inputPINCert", getName() + " - " + this.getSerialNumberToken());
            KeyBoardHandler.remove(id);
            puk = KeyBoardHandler.getPassword(id, unlockPin, false, true, null);
        }
        char[] newPin = params.getNewPin();
        if (newPin == null) {
            final String newPinTitle = Confis.get().getString("newPin");
            newPin = KeyBoardHandler.getPassword(id + "-new-pin", newPinTitle, false, true, null);
        }
        if (puk != null) {
            final boolean unlockPIN = getP11().unlockPIN(slot, new String(puk), new String(newPin));
            if (unlockPIN) {
                initChecked = false;
            }
            return unlockPIN;
        } else {
            return false;
        }
    }

    /**
     * Comprueba el estado del usuario del token y libera el bloqueo del token.
     *
     * @throws NOPINException el token no tiene aun PIN de usuario
     * @throws PINLOCKEDException el PIN <b>está</b> bloqueado
     */
    public void logoutPKCS11() throws NOPINException, PINLOCKEDException {
        initUserToken();
        try {
            Locker locker = getLocker().acquireLock();
            if (locker != null) {
                locker.close();
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public String getPrPath() {
        return getProviderPath();
    }

    private String getProviderPath() {
        return "" + Utils.getAbsFilePath(getPKCS11Module());
    }

    public String getPKCS11Module() {
        return dll;
    }

    @Override
    public void reloadToken() {
    }

    @Override
    public String getSerialNumberToken() {
        return token.getTokenSerialNumber();
    }

    @Override
    protected KeyPair generateKeyPair(final int keySize) throws KeyStoreException {
        initUserToken();

        try {
            final KeyPair kp = generateKeyPairImpl(keySize);
            return kp;
        } catch (final Throwable e) {
            throw new KeyStoreException(e);
        }
    }

    protected KeyPair generateKeyPairImpl(final int keySize) throws Throwable {
        // generate key
        KeyPair kp = null;
        int c = 10; //Se hacen 10 intentos para generar la llave
        while (true) {
            if (c-- == 0) {
                throw new KeyPairException("No se pudo generar el par de llaves");
            }
            login(new LoginAction(store), null);
            try (Locker locker = getLocker().acquireLock();
                    Locker smartCardLock = CardDetector.acquireLock()) {
                final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", getProvider());
                final AlgorithmParameterSpec specs = new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4);
                kpg.initialize(specs);
                log.info("Generando par de llaves con tamano " + keySize + " en el dispositivo tipo " + getType() + " con numero de serie " + getSerialNumberToken());
                kp = kpg.genKeyPair();
                log.info("Generado el par de llaves!");
                final PrivateKey pk = kp.getPrivate();
                final String pkstr = pk.toString();
                log.info(pkstr);
                if ((pk instanceof JNAPrivateKey) && (((JNAPrivateKey)pk).getKeySize() != keySize)) {
                    try {
                        final X509Certificate cert = CertResourceHandler.readFromJar("ANF_Global_Root_CA_SHA256.cer");
                        if (cert != null) {
                            final String alias = "temp" + (Math.random() * 10000);
                            store.setKeyEntry(alias, pk, null, new X509Certificate[]{cert});
                            store.deleteEntry(alias);
                        }
                    } catch (final Exception e2) {
                        log.error(e2);
                    }
                    continue;
                }
                log.info("Par de llaves de tamano " + keySize + " generadas con RSA");
                return kp;
            } catch (final NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                log.error(e);
            }
        }
    }

    @Override
    public byte[] generateRequest(String alias, final X500Name x500Name, final BigInteger serial, final Date notBefore, final Date notAfter, final int keySize, final ASN1Set attributes, final String signAlg) {
        initUserToken();
        if (alias == null) {
            alias = getNewValidAlias(x500Name);
        }
        byte[] ret = null;
        int attempts = 5;
        while (attempts-- > 0) {
        	KeyPair kp = null;
        	try {
	            if (store.containsAlias(alias)) {
	                kp = getKeyPair(alias);
	            } else {
	                boolean generated = true;
	                int c = 0;
	                while (generated) {
	                    try {
	                        kp = generateKeyPair(keySize);
	                        generated = false;
	                    } catch (final Exception ex) {
	                        c++;
	                        log.error(ex);
	                    }
	                    if (c == 10) {
	                        throw new Exception(Confis.get().getString("25"));
	                    }
	                }
	            }
	            if (kp == null) {
	            	continue;
	            }
	            try {
	            	X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(x500Name, // issuer
                                serial, // serial
                                notBefore, notAfter, // not before, not after
                                x500Name, // subject dn
                                kp.getPublic()); // public key
	                ret = generateCertificate(alias, kp, certGen, attributes, keySize, signAlg);
	                break;
	            } catch (KeySizeException e) {
					log.error(e);
				}
	    	} catch (Exception e) {
				throw new ANFKeyStoreException(e);
			}
        }
        return ret;
    }

    @Override
    protected byte[] generateCertificate(final String alias, final KeyPair kp, final X509v3CertificateBuilder certGen, final ASN1Set attributes, final int keySize, final String signAlg) {
        initUserToken();
        X509Certificate autoSignedCertifcate = null;
        try (Locker locker = getLocker().acquireLock();
                Locker smartCardLock = CardDetector.acquireLock()) {
        	autoSignedCertifcate = generateAutosignedCertificate(certGen, kp.getPrivate());
            saveKeyPairInStore(alias, new X509Certificate[]{autoSignedCertifcate}, kp.getPrivate(), keySize);
            final PrivateKey privateKey = kp.getPrivate();
            return createPKCS10(attributes, signAlg, autoSignedCertifcate.getSubjectX500Principal(), autoSignedCertifcate.getPublicKey(), store.getProvider(), privateKey);
        } catch (IOException e) {
        	throw new LockException(e);
        }
    }
    


    public void saveKeyPairInStore(final String alias, final X509Certificate[] certChain, final PrivateKey privKey, final int keySize) {
        initUserToken();
        try (Locker locker = getLocker().acquireLock()) {
            int max = 1;
            while (max-- > 0) {
                try {
                	X509Certificate[] chain = CertUtils.sortChain(certChain);
                    store.setKeyEntry(alias, privKey, null, chain);
                    if (privKey instanceof JNAPrivateKey) {
                        JNAPrivateKey jnaKey = (JNAPrivateKey) privKey;
                        Key key = store.getKey(alias, null);
                        log.info("passed:" + privKey);
                        log.info("imported:" + key);
                        if (jnaKey.getKeySize() != keySize) {
                            store.deleteEntry(alias); //si no tiene el mismo tamaño de llave, eliminamos la entry
                            throw new KeySizeException(Confis.get().getString("keySize") + key.toString());
                        }
                    }
                    break;
                } catch (final KeySizeException e) {
                    log.error(e);
                    throw e;
                } catch (final Throwable e) {
                    log.error(e);
                    throw new ANFKeyStoreException(new KeyStoreException(e));
                }
            }
        } catch (IOException e) {
        	throw new LockException(e);
        }
    }

    @Override
    public KeyStore getKeyStore() {
        return store;
    }

    /**
     * Retorna los aliases disponibles en el store
     *
     * @return los aliases disponibles en el store
     */
    @Override
    public synchronized Enumeration<String> getAlias() {
        Enumeration<String> ret = null;
        try {
            ret = store.aliases();
        } catch (final KeyStoreException e) {
            log.error("error listando aliases", e);
            return Collections.emptyEnumeration();
        }
        return ret;
    }

    @Override
    public synchronized X509Certificate getCertificate(final String alias) {
        try {
            final X509Certificate cert = (X509Certificate) store.getCertificate(alias);
            return cert;
        } catch (final KeyStoreException e) {
            log.error("error cargando el certificado del alias " + alias, e);
            return null;
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        Certificate[] certs = null;
        try {
            certs = store.getCertificateChain(alias);
        } catch (final KeyStoreException e) {
            log.error("error cargando los certificados del alias " + alias, e);
        }
        if (certs == null) {
            return null;
        }
        X509Certificate[] chain = CertUtils.toX509(certs);
        chain = CertUtils.fillChain(chain);
        return chain;
    }

    @Override
    public Provider getProvider() {
        return getP11Provider();
    }

    protected JNAProvider getP11Provider() {
        return provider;
    }

    private X509Certificate[] buildChain(final List<X509Certificate> notFinalCertificates, X509Certificate cert) {
        final ArrayList<X509Certificate> certs = new ArrayList<>();
        while (cert != null) {
            certs.add(cert);
            boolean f = false;
            for (final X509Certificate cur : notFinalCertificates) {
                if ((cur != cert) && CertUtils.isIssuer(cert, cur)) {
                    cert = cur;
                    f = true;
                }
                if (f) {
                    break;
                }
            }
            if (!f) {
                cert = null;
            }
        }
        final X509Certificate[] chain = new X509Certificate[certs.size()];
        certs.toArray(chain);
        return chain;
    }


    @Override
    public synchronized boolean containsAlias(final String alias) {
        try {
            return store.containsAlias(alias);
        } catch (final KeyStoreException e) {
            log.error("error containsAlias " + alias, e);
            return false;
        }
    }


    @Override
    public PrivateKey getPrivateKey(final String alias, final char[] pin) {
        log.info("getPrivateKey with pin(alias:" + alias + ") slot:" + slot + " " + getName());
        initUserToken();
        try (Locker locker = getLocker().acquireLock()) {
            log.info("store:" + store);
            login(new LoginAction(store), pin);
            final Key key = store.getKey(alias, null);
            log.info("key:" + key);
            return key != null ? (PrivateKey) key : null;
        } catch (final Throwable e) {
            throw new ANFPrivateKeyException(e);
        }
    }
    
    @Override
    public PrivateKey getPrivateKey(final String alias) {
        log.info("getPrivateKey(alias:" + alias + ") slot:" + slot + " " + getName());
        initUserToken();
        try {
            log.info("store:" + store);
            login(new LoginAction(store), null);
            final Key key = store.getKey(alias, null);
            log.info("key:" + key);
            return key != null ? (PrivateKey) key : null;
        } catch (final Throwable e) {
            throw new ANFPrivateKeyException(e);
        }
    }
    
    @Override
    public PublicKey getPublicKey(final String alias) {
        final PublicKey pubkey = getCertificate(alias).getPublicKey();
        return pubkey;
    }
    
    @Override
    public byte[] encryptData(final String alias, final byte[] data, final String algorithm) {
        return UtilsPki.cipherData(data, Security.getProvider("BC"), getPublicKey(alias), algorithm);
    }
    
    @Override
    public byte[] decryptData(final String alias, final byte[] encryptedData, final String algorithm) {
        return decryptData(alias, encryptedData, algorithm, null);
    }
    
    @Override
    public byte[] decryptData(final String alias, byte[] encryptedData, final String algorithm, final char[] pin) {
        Key key;
        try (Locker locker = getLocker().acquireLock()) {
            key = store.getKey(alias, pin);
            if (key instanceof PrivateKey) {
                final PrivateKey privKey = (PrivateKey) key;
                return UtilsPki.decipherData(encryptedData, store.getProvider(), privKey, algorithm);
            }
        } catch (final IOException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            log.error(e);
        }
        return null;
    }
    
    protected abstract String getLockString();

    public static Locker getLocker(PKCS11Type type) {
        return LockerImpl.get(type.name());
    }

    @Override
    public Locker getLocker() {
        return LockerImpl.get(getLockString());
    }
    
    protected abstract PKCS11Type getType();
    
    @Override
    public String getName() {
    	switch (getType()) {
    		case VAULT_HSM:
    			return "Vault";
			case ANFP11:
				return "ANF";
			case Bit4id:
				return "Bit4id";
			case SafeNet:
				return "SafeNet";
			case ST:
				return "ST";
			case DNI:
				return "DNIe";
			case IDEMIA:
				return "IDEMIA";
			default:
				return Confis.get().getString("unknown");
    	}
    }

    public void initToken() {
    	getP11().initToken(slot, token.getPINManufacturer(), token.getPINSOManufacturer(), token.getPINSODefault(), token.getLabelToken());
    }
    
    public void initUserToken() {
        try {
            initUserToken(null);
        } catch(final PINLOCKEDException e1) {
            if(e1.isPuk()) {
                final String errorTitle = Confis.get().getString("ERROR");
                KeyBoardHandler.msg(Confis.get().getString("pukBloqued"), errorTitle, JOptionPane.ERROR_MESSAGE);
                throw e1;
            }
        } catch(PINNotInitialized e1) {
            try {
                getP11().unlockPIN(slot, token.getPINSODefault(), new String(getInitPIN()));
                log.info("initUserToken finish with initChecked = true");
                initChecked = true;
            } catch(Exception ex) {
                log.error(ex);
            }
        }
    }
    
    @Override
    public boolean initUserPIN(final String alias, String certSerialNumber, final char[] pukArray, final char[] pinArray) {
        try (Locker locker = getLocker().acquireLock()) {
            initChecked = false;
            getP11().unlockPIN(slot, pukArray != null ? new String(pukArray) : token.getPINSODefault(), new String(pinArray));
            initChecked = false;
        } catch (IOException e) {
        	throw new LockException(e);
        }
        return true;
    }

    public P11Manager getP11() {
        return getP11Provider().getToken().p11();
    }
    
    /**
     * Inicializa el usuario del token.
     *
     * @param pin el PIN con que se iniciará el token
     * @throws NOPINException el token no tiene aun PIN de usuario
     * @throws PINLOCKEDException el PIN <b>está</b> bloqueado
     * @throws PINNotInitialized
     */
    public void initUserToken(final char[] pin) throws NOPINException, PINLOCKEDException, PINNotInitialized {
        if (!initChecked) {
            log.info("initUserToken " + slot + " " + getName());
            try (Locker locker = getLocker().acquireLock()) {
                final AuthInfoImpl auth = getCounterInfo();
                if (auth != null && auth.getPinCounter() >= MAX_PIN) {
                    if (auth.getPukCounter() >= MAX_PUK) {
                        throw new PINLOCKEDException(false);
                    } else {
                        throw new PINLOCKEDException(true);
                    }
                }
                log.info("initUserToken finish with initChecked = true");
                initChecked = true;
            } catch (IOException e) {
            	log.error(e);
			} catch (PKCS11Exception e) {
            	log.error(e);
			}
        }
    }
    
    protected char[] getInitPIN() throws NOPINException {
        final String devType = getName();
        String title = null;
        if (getUSB() == null) {
            title = Confis.get().getString("initPINserial", devType, getSerialNumberToken());
        } else {
            title = Confis.get().getString("initPINusb", devType, getUSB().getLetter());
        }
        final String id = devType + "-" + getSerialNumberToken();
        return KeyBoardHandler.getPassword(id, title, true, false, getAuthHandler());
    }


    @Override
    public void resetToken() throws NOPINException, PINLOCKEDException {
        initUserToken();
        try (Locker locker = getLocker().acquireLock()) {
            logoutPKCS11();
            final String title = Confis.get().getString("52") + slot;
            char[] password;
            try {
                final String id = getSerialNumberToken() + "-reset-token";
                password = KeyBoardHandler.getPassword(id, title, true, false, getAuthHandler());
            } catch (final NOPINException e) {
                KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            getP11().initToken(slot, token.getPINSODefault(), new String(password), new String(password), token.getLabelToken());
            initChecked = false;

        } catch (IOException e) {
        	log.error(e);
		} catch (PKCS11Exception e) {
        	log.error(e);
		}
    }
    
    @Override
    public boolean changePIN(final String alias) throws NOPINException, PINLOCKEDException {
        initUserToken();
        try (Locker locker = getLocker().acquireLock()) {
            String id = slot + "-" + getKeyBoardId(alias) + "-old-pin";
            final char[] old = KeyBoardHandler.getPassword(id, Confis.get().getString("53") + slot + Confis.get().getString("54") + getSerialNumberToken() + Confis.get().getString("55"), false, false, getAuthHandler(alias));
            id = slot + "-" + getKeyBoardId(alias) + "-new-pin";
            final char[] newPIN = KeyBoardHandler.getPassword(id, Confis.get().getString("53") + slot + Confis.get().getString("54") + getSerialNumberToken() + Confis.get().getString("56"), true, false, getAuthHandler(alias));
            try {
                getP11().changePIN(slot, new String(old), new String(newPIN));
                Arrays.fill(newPIN, ' ');
                initChecked = false;
                return true;
            } catch (final PKCS11Exception e) {
                KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (HeadlessException | IOException e) {
        	log.error(e);
		}
        return false;
    }

    @Override
    public TokenInfo getTokenInfo() {
        return new PKCS11TokenInfo(getP11TokenInfo());
    }

    public CK_TOKEN_INFO getP11TokenInfo() {
        if (slot != -1) {
            try (Locker locker = getLocker(getType()).acquireLock()) {
                return getP11Provider().getToken().p11().getTokenInfo(slot);
            } catch (final Exception e) {
                log.error(e);
                return null;
            }
        }
        return null;
    }

    public CK_SLOT_INFO getSlotInfo(PKCS11Type type) {
        if (slot != -1) {
            try (Locker locker = getLocker(type).acquireLock()) {
                return getP11().getSlotInfo(slot);
            } catch (IOException e) {
            	log.error(e);
			}
        }
        return null;
    }
    
    static String readFile(String path, Charset encoding) throws IOException {
  	    byte[] encoded = Files.readAllBytes(Paths.get(path));
  	    return new String(encoded, encoding);
    }
    
    protected void login(LoginAction act, final char[] pin) throws Throwable {
        final String serial = getSerialNumberToken();
        log.info("getKeyStorePKCS11 slot:" + slot + " serial:" + serial);
        initUserToken();
        if (act == null) {
            act = new LoginAction(store);
        }
        if (pin != null) {
            act.apply(new PrivateKeyLogin(pin));
        } else {
            AuthInfoImpl auth = getCounterInfo();
            if (auth != null && auth.getPinCounter() >= MAX_PIN) {
                if (auth.getPukCounter() >= MAX_PUK) {
                    final String errorTitle = Confis.get().getString("ERROR");
                    KeyBoardHandler.msg(Confis.get().getString("pukBloqued"), errorTitle, JOptionPane.ERROR_MESSAGE);
                    throw new PINLOCKEDException(false);
                }
                onPINLocked(auth, null);
            }
            final String title = getKeyBoardTitleForLoadKeyStore(serial);
            final String id = serial;
            if (onIncorrectPIN != null) {
                onIncorrectPIN.setShowMessages(true);
            }
            KeyBoardHandler.checkPassword(id, title, act, false, false, getAuthHandler(), null, getStartCounter(), MAX_PIN, onIncorrectPIN);
        }
    }

    private String getKeyBoardTitleForLoadKeyStore(final String serial) {
        String title = Confis.get().getString("accessStorePKCS11") + " " + deviceType() + " " + getName() + " ";
        if (getUSB() == null) {
            title += Confis.get().getString("withSerial") + serial;
        } else {
            title += Confis.get().getString("ofDevice") + getUSB().getLetter();
        }
        return title;
    }

    protected String deviceType() {
        return "HSM";
    }
    
    private void checkInitStateOnError() {
        if (this instanceof TKManagerANFP11) {
            final AuthInfoImpl auth = getCounterInfo();
            if((auth.getPinCounter()==0) && (auth.getPukCounter()==0)) {
                initChecked = false;
                throw new PINNotInitialized();
            }
        }
    }
    
    @Override
    public USB getUSB() {
        return usb;
    }

    @Override
    public void saveStore() {
    }

    @Override
    public boolean verifyData(final String alias, final byte[] data, final byte[] signedData, final String signAlgorithm) {
        try (Locker locker = getLocker().acquireLock()) {
            return UtilsPki.verifyData(data, signedData, getPublicKey(alias), signAlgorithm, Security.getProvider("BC"));
        } catch (final Throwable e) {
            throw new ANFVerifySignatureException(e);
        }
    }
    
    @Override
    public void importCertificate(final String alias, final X509Certificate[] certs) {
        initUserToken();
        Key key;
        try {
            X509Certificate[] chain = buildImportChain(certs);
            log.info("import key cert:" + alias);
            login(new LoginAction(store), null);
            try (Locker locker = getLocker().acquireLock();
                    Locker smartCardLock = CardDetector.acquireLock()) {
                key = store.getKey(alias, null);
                if (key == null) {
                    throw new KeyStoreException("no se puede obtener la llave privada a partir del PIN introducido");
                }
                store.setKeyEntry(alias, (PrivateKey) key, null, chain);
            }
        } catch (PKCS11Exception e) {
        	log.error(e);
        } catch (final Throwable e) {
        	log.error(e);
        }
    }
    
    private X509Certificate[] buildImportChain(final X509Certificate[] certs) {
        final ArrayList<X509Certificate> certList = new ArrayList<>();
        X509Certificate cert = certs[CertUtils.getFinalCert(certs)];
        certList.add(cert);
        X509Certificate issuerCA = null;
        do {
            issuerCA = CertUtils.getIssuerCertificate(cert);
            if(issuerCA==null) {
                issuerCA = CertUtils.getIssuerCertificate(certs, cert);
            }
            if(importCA() && (issuerCA!=null)) {
            	certList.add(issuerCA);
            }
            cert = issuerCA;
        } while((cert!=null) && !CertUtils.isSelfSigned(cert));
        return certList.toArray(new X509Certificate[0]);
    }
    
    /**
     * Indica si se debe importar la AC en la importación del certificado; por defecto es no.
     * @return true si se debe importar la AC
     */
    protected boolean importCA() {
    	return false;
    }

    @Override
    public void removeCertificate(final String alias) throws Throwable {
        initUserToken();
        log.info(Confis.get().getString("61") + alias);
        login(new LoginAction(store), null);
        try (Locker locker = getLocker().acquireLock();
                Locker smartCardLock = CardDetector.acquireLock()) {
            final Key key = store.getKey(alias, null);
            if (key != null) {
                store.deleteEntry(alias);
            }
        } catch (final Throwable e) {
            log.error(e);
        }

    }

    @Override
    protected void removeCertificateForced(final String alias) {
        super.removeCertificateForced(alias);
    }

    @Override
    public char[] getPIN(final String alias) {
        char[] password = null;
        try {
            final X509Certificate cert = getCertificate(alias);
            if (cert == null) {
                return null;
            }
            final String id = getKeyBoardId(alias);
            password = KeyBoardHandler.getPassword(id, Confis.get().getString("26") + new DatosPersonales(cert.getSubjectX500Principal()).getCN(), false, false, getAuthHandler(alias));
            final Key key = store.getKey(alias, password);
            if (key == null) {
                return null;
            }
            return password;
        } catch (final Throwable e) {
            throw new PKCS11ProviderException(e);
        }
    }

    public long getSlot() {
        return slot;
    }
    
    @Override
    public SecretKey generateSecretKey(final int byteLength) throws NOPINException, PINLOCKEDException {
        initUserToken();
        try {
            final byte[] key = getP11().generateSecretKey(slot, byteLength);
            final SecretKey skeySpec = new SecretKeySpec(key, "AES");
            return skeySpec;
        } catch(final Exception e) {
            log.error(e);
        }
        return null;
    }

	@Override
	public X509Certificate createCertAndKeyPair(String alias, X500Name x500Name, BigInteger serialCert, Date notBefore,
			Date notAfter, int keySize, char[] pass) {
		return null;
	}
	
	protected interface LoginActionGeneric<R> extends Function<PrivateKeyLogin, LoginResult<R>> {

	}
    
    protected final class LoginAction implements LoginActionGeneric<KeyStore> {

        private KeyStore loginStore;

        public LoginAction(final KeyStore loginStore) {
            this.loginStore = loginStore;
        }

        @Override
        public LoginResult<KeyStore> apply(final PrivateKeyLogin login) {
            final char[] pass = login.getPin();
            try (Locker locker = getLocker().acquireLock();
                    Locker smartCardLock = CardDetector.acquireLock()) {
                log.info("antes de hacer login PKCS11");
                loginStore.load(null, pass);
            } catch (final NoSuchAlgorithmException | CertificateException | IOException e) {
                throw new ANFLoginException(e);
            }
            log.info("login PKCS11 OK");
            return new LoginResult<KeyStore>(loginStore);
        }
    }
    
    @Override
    public AuthHandler getAuthHandler(Object... data) {
        String alias = null;
        if ((data != null) && (data.length > 0)) {
            alias = data[0].toString();
        }
        return new AuthHandlerImpl(this, alias);
    }
    
    @Override
    protected String getImportTitle(String alias) {
        final String title = Confis.get().getString("importAlias") + Confis.get().getString("importAliasP11") + getName();
        return title;
    }
    
    @Override
    protected boolean supportPUK() {
        return false;
    }

    @Override
    public boolean isHSM() {
        return true;
    }
}
