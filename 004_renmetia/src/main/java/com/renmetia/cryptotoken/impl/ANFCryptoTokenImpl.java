package com.renmetia.cryptotoken.impl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManager;
import com.renmetia.cryptotoken.tkmanager.TKManagerAbstractStore;
import com.renmetia.cryptotoken.tkmanager.TKManagerFactory;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFX;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFXRemote;
import com.renmetia.cryptotoken.tkmanager.TKManagerRemote;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.ui.keyboard.handler.auth.PINConfig;
import com.renmetia.cryptotoken.usb.USB;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase que implementa la definición de un ANFCryptoToken.
 * 
 *
 */
public final class ANFCryptoTokenImpl implements ANFCryptoToken {

	private static final Logger log=Logger.getLogger(ANFCryptoTokenImpl.class);;


	public void reloadToken(String certNumber){
		TKManager tkm=findTokenBySerialNumber(certNumber);
		tkm.reloadToken();
	}

	/**
	 * Contructor de la clase.
	 */
	public ANFCryptoTokenImpl(){
		// An empty array gives a count of 0, and lookups by serial return null without touching a
		// manager.
		type=null;
		tk=new TKManager[0];
		name="";
	}
	private TKManager tk[];
	public ANFCryptoTokenImpl(File pfx,char[] pass){
		tk= new TKManager[1];
		tk[0]=new TKManagerPFX(pfx,pass);
		type=null;
		name="PFX";
	}
	public ANFCryptoTokenImpl(TKManagerPFXRemote pfx){
		tk= new TKManager[1];
		tk[0]=pfx;
		type=null;
		name="PFX";
	}

	public <T extends TKManagerAbstractStore> ANFCryptoTokenImpl(T manager) {
		tk=new TKManager[1];
		tk[0]=manager;
		type=null;
		name=manager.getName();
	}
	private String name="";
	public ANFCryptoTokenImpl(ManagerType type,TKManagerFactory managerFactory){
		this.type=type;
		this.managerFactory=managerFactory;
		tk=managerFactory.getTKManagers(type);
		// With a null type the name stays "".
		if(type!=null) this.name=type.name();
	}
	//Servidor
	public ANFCryptoTokenImpl(TKManagerRemote tkManagerRemote) {
		// This constructor does not set name, so typeName() returns "".
		type=ManagerType.SERVER;
		tk=new TKManager[1];
		tk[0]=tkManagerRemote;
	}
	public ANFCryptoTokenImpl(TKManagerPFX tkManagerPfx){
		type=ManagerType.SERVER;
		tk=new TKManager[1];
		tk[0]=tkManagerPfx;
		name="PFX";
	}
	public ANFCryptoTokenImpl(InputStream pfxStream, char[] pass) {
		tk= new TKManager[1];
		tk[0]=new TKManagerPFX(pfxStream,pass);
		type=null;
		name="PFX";
	}
	/**
	 * Método que devuelve el número de dispositivos criptográficos.
	 * @return nº de dispositivos criptográficos.
	 */
	public synchronized int getTokenCount(){
		int c=0;
		// A null array or null entries count as zero, so this stays usable after reuseToken.
		if(tk!=null) for(int i=0;i<tk.length;i++) if(tk[i]!=null) c++;
		return c;
	}
	/**
	 * Método que devuelve el token cuyo número de serie coincide con el
	 * proporcionado como parámetro.
	 * @param certNumber Número de serie del token.
	 * @return Token TKManager, o null si no se encuentra.
	 * 
	 */
	public synchronized TKManager findTokenBySerialNumber(String certNumber){
		// Returns the first manager whose serial matches, or null. The lock is held only during
		// the lookup, not during the later call on the returned manager. tk and every entry must
		// be non-null here.
		for(int i=0;i<tk.length;i++){
			if(tk[i].getSerialNumberToken().equals(certNumber)){
				return tk[i];
			}
		}
		return null;
	}
	/**
	 * Método que devuelve el TkManager para poder realizar operaciones sobre el dispositivo criptográfico.
	 * @param token Posición del dispositivo criptográfico.
	 * @return TkManager.
	 */
	public synchronized TKManager getTKManager(int token){
		// The upper bound is the number of non-null entries, not tk.length. Positions at or beyond
		// that count return null.
		return token<getTokenCount() &&token>=0?tk[token]:null;
	}
	/**
	 * Realiza un reset al tokenactual
	 * @param sn Número de serie del token con el que quieres trabajar
	 */
	public void resetToken(String sn){
		TKManager tkm=findTokenBySerialNumber(sn);
		tkm.resetToken();
	}
	public boolean changePIN(String sn,String alias){
		// PINs are erased immediately while the change runs. The finally block always sets
		// ERASE_AFTER_SECS afterwards, even if changePIN throws, whatever the setting was before.
		KeyBoardHandler.setPINConfig(PINConfig.ERASE_INMEDIATLY);
		TKManager tkm=findTokenBySerialNumber(sn);
		try{
			return tkm.changePIN(alias);
		}finally {
			KeyBoardHandler.setPINConfig(PINConfig.ERASE_AFTER_SECS);
		}
	}
	/**
	 * Genera una petición de certificado con el dispositivo actual.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param principal Firmante de la petición del certificado.
	 * @param serialNumber1 Número de serie del certificado que se solicita.
	 * @param notBefore Certificado válido desde.
	 * @param notAfter Certificado valido hasta.
	 * @param keySize PAra claves RSA la longitud de la clave en bits.
	 * @param attributes Attributos típicos de un certificado.
	 * @param SIG_ALG Algoritmo de firma (SHA256withRSA)
	 * @return Un pkcs#10, o null si se produce un error.
	 */
	public byte[] generateRequest(String serialNumber,
			X500Name principal, BigInteger serialNumber1, Date notBefore, Date notAfter, int keySize, ASN1Set attributes,String SIG_ALG) {
		try{
			TKManager tkm=findTokenBySerialNumber(serialNumber);
			// null is passed as the manager's first argument. The token is chosen here by serial
			// number.
			return tkm.generateRequest(null,principal, serialNumber1, notBefore, notAfter, keySize, attributes, SIG_ALG);
		}catch(Exception e){
			// Any exception, including a missing token, is logged and null is returned.
			log.error(e);
		}
		return null;
	}
	/**
	 * Método que importa un certificado en el token.
	 * @param serialNumber Número de serie del dispositivo criptográfico.
	 * @param alias Alias que se le da al certificado.
	 * @param chain Cadena de certificación del usuario final.
	 */
	public void importCertificate(String serialNumber,String alias, X509Certificate[] chain){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		tkm.importCertificate(alias,chain);
	}
	/**
	 * Método que devuelve una enumeración de todos los alias del token.
	 * @param serialNumber Número de serie del dispositivo criptográfico.
	 * @return Una enumeracion de alias. 
	 */
	public Enumeration<String> getAlias(String serialNumber){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getAlias();
	}

	public Enumeration<String> getSignAlias(String serialNumber){
		// Signing lookups use the same aliases as the general ones. The same holds for the other
		// getSign* methods.
		return getAlias(serialNumber);
	}

	/**
	 * Método que devuelve el certificado asociado a un alias concreto.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias de la clave y certificado.
	 * @return Certificado asociado al alias.
	 */
	public X509Certificate getCertificate(String serialNumber, String alias) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getCertificate(alias);
	}

	public X509Certificate getSignCertificate(String serialNumber, String alias) {
		return getCertificate(serialNumber,alias);
	}
	/**
	 * Método que devuelve la cadena de certificados asociada a un alias concreto.
	 * @param serialNumber Número de serie del dispositivo criptográfico.
	 * @param alias Alias de la clave y certificado.
	 * @return Cadena de certificación de un usuario final.
	 */
	public X509Certificate[] getCertificateChain(String serialNumber,String alias){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getCertificateChain(alias);
	}
	public X509Certificate[] getSignCertificateChain(String serialNumber, String alias) {
		return getCertificateChain(serialNumber, alias);
	}
	/**
	 * Método que devuelve el proveedor.
	 * @param serialNumber Número de serie del dispositivo.
	 * @return Provider.
	 */
	public Provider getProvider(String serialNumber){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getProvider();
	}

	public Provider getSignProvider(String serialNumber){
		return getProvider(serialNumber);
	}
	/**
	 * Método que devuelve el almacén.
	 * @param serialNumber Número de serie del dispositivo.
	 * @return Store.
	 */
	public KeyStore getKeyStore(String serialNumber){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getKeyStore();
	}

	public PrivateKey getPrivateKey(String serialNumber,String alias) {
		// Throws if no key pair is returned for the alias.
		return getKeyPair(serialNumber,alias).getPrivate() ;
	}
	/**
	 * Método que devuelve el par de claves de un alias concreto.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias de la clave.
	 * @return Par de claves.
	 */
	public KeyPair getKeyPair(String serialNumber,String alias) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getKeyPair(alias);
	}
	/**
	 * Método que devuelve el par de claves de un alias concreto.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias de la clave.
	 * @param pin Password de la clave.
	 * @return Par de claves.
	 */
	public KeyPair getKeyPair(String serialNumber,String alias, char[] pin) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getKeyPair(alias,pin);
	}
	/**
	 * Método que permite realizar una firma con el dispositivo privado.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias de la clave y del certificado.
	 * @param data Elementos a firmar.
	 * @param sigAlgorithm Algoritmo de firma (SHA256withRSA)
	 * @return Datos firmados.
	 */
	public byte[] signData(String serialNumber,String alias, byte[] data, String sigAlgorithm) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.signData(alias,data, sigAlgorithm);
	}
	/**
	 * Método que permite realizar una firma con el dispositivo privado.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias de la clave y del certificado.
	 * @param data Elementos a firmar.
	 * @param sigAlgorithm Algoritmo de firma (SHA256withRSA)
	 * @param pin Password de la clave.
	 * @return Datos firmados.
	 */
	public byte[] signData(String serialNumber,String alias, byte[] data, String sigAlgorithm, char[] pin) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.signData(alias,data, sigAlgorithm,pin);
	}
	/**
	 * Método que permite verificar la firma de unos datos.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias de la clave y del certificado.
	 * @param signature Los datos firmados.
	 * @param data Los datos originales.
	 * @param sigAlgorithm Algoritmo de firma (SHA256withRSA)
	 * @return True si los datos son correctos. False en otro caso.
	 */
	public boolean verifyData(String serialNumber,String alias, byte[] data, byte[] signature, String sigAlgorithm) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.verifyData(alias,data,signature, sigAlgorithm);
	}
	/**
	 * Método que encripta unos datos con un dispositivo real y un algoritmo asimétrico esto es RSA.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Nombre del certificado y por tanto de la clave.
	 * @param data Datos que se desean encriptar.
	 * @param algorithm Algoritmo de cifrado que se quiere utilizar.
	 * @return los datos encriptados.
	 */
	public byte[] encryptData(String serialNumber,String alias, byte[] data, String algorithm) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.encryptData(alias,data,algorithm);
	}
	/**
	 * Método que devuelve los datos desencriptados.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Nombre del certificado y por tanto del alias.
	 * @param encryptData Datos encriptados.
	 * @param algorithm Algoritmo con el que se quieren desencriptar los datos.
	 * @return los datos desencriptados.
	 */
	public byte[] decryptData(String serialNumber,String alias, byte[] encryptData, String algorithm) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.decryptData(alias,encryptData,algorithm);
	}
	/**
	 * Método que devuelve los datos desencriptados.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Nombre del certificado y por tanto del alias.
	 * @param encryptData Datos encriptados.
	 * @param algorithm Algoritmo con el que se quieren desencriptar los datos.
	 * @param password Password de la clave.
	 * @return los datos desencriptados.
	 */
	public byte[] decryptData(String serialNumber,String alias, byte[] encryptData, String algorithm, char[] password) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.decryptData(alias,encryptData,algorithm,password);
	}
	/**
	 * Método que devuelve el número de serie del dispositivo criptográfico.
	 * @param certNumber Posición del dispositivo criptográfico.
	 * @return Número de serie, o null si la posición no es válida.
	 */
	public synchronized String getSerialNumberToken(int certNumber) {
		// Unlike getTKManager, this bound is the array length.
		if(certNumber>=0&& certNumber<tk.length)
			return tk[certNumber].getSerialNumberToken();
		else
			return null;
	}
	/**
	 * Método que elimina un certificado del dispositivo criptográfico.
	 * @param serialNumber Número de serie del dispositivo.
	 * @param alias Alias del certificado y clave que se desea eliminar.
	 */
	public void removeCertificate(String serialNumber,String alias) throws Throwable {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		tkm.removeCertificate(alias);
	}
	public char[] getPIN(String serialNumber, String alias) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getPIN(alias);
	}
	/**
	 * M|todo que fuerza a volver a detectar los tokens.
	 */	
	public synchronized void reuseToken() {
		// Lookups then need update() to install a new array. Until then getTokenCount reports 0.
		tk=null;
	}
	/**
	 * M|todo que devuelve el path al PKCS#11 si existe. NULL en otro caso.
	 * @param serialNumber Número de serie del dispositivo.
	 * @return path PKC#11
	 */
	public String getPKCS11Pr(String serialNumber) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getPrPath();
	}

	/**
	 * Método que genera una clave RSA para el dispositivo
	 * @param serialNumber Número de serie del dispositivo.
	 * @param keySize Longitud de la clave en bits.
	 * @return Par de claves generado.
	 */
	public KeyPair _generateKeyPair(String serialNumber, int keySize) throws KeyStoreException {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm._generateKeyPair(keySize);
	}
	/**
	 * Método que devuelve una lista de certificados personales.
	 * @return Lista de certificados personales.
	 */
	public LinkedList<X509Certificate> getX509Certificates(String serialNumber){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return getCertificates(tkm);
	}
	public int[] getCertificateCounts(String serialNumber){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getCertificateCounts();
	}

	public int getCertificateCount(String serialNumber,int keylength){
		LinkedList<X509Certificate> certs=getX509Certificates(serialNumber);
		int c=0;
		// Only RSA certificates are counted. keylength 0 counts all of them. 2048 counts only
		// those whose modulus is exactly 2048 bits.
		for(X509Certificate cert:certs) if(cert.getPublicKey() instanceof RSAPublicKey && (keylength==0||((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength()==keylength)) c++;
		return c;
	}
	public boolean canGenerateCertificateCount(String serialNumber,int count2048){
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.canGenerateCertificateCount(count2048);

	}
	public X509Certificate createCertAndKeyPair(String serialNumber,String alias, int keySize,String signatureAlgorithm,String subjectDN,Date startDate,Date expiryDate,HashMap<String,String> extentedKeyUsage,String countryCode,char[] pass){
		try{
			TKManager tkm=findTokenBySerialNumber(serialNumber);
			// Returns null when no token has this serial number.
			if(tkm==null){
				return null;
			}
			if(alias == null){
				// With no alias given, one is drawn from 0 to 999999 and used as its decimal text,
				// for example "48213".
				Random randomGenerator=new Random();
				int randomInt = randomGenerator.nextInt(1000000);
				alias=String.valueOf(randomInt);
			}

			BouncyCastleProvider BC=new BouncyCastleProvider();
			// Security.addProvider leaves an already installed provider of the same name in place
			// and returns -1, so repeated calls register it only once.
			java.security.Security.addProvider(BC);
			X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);

			// The issuer name passed to the token has only this CN. The subjectDN, dates and
			// algorithm parameters are not passed on.
			x500NameBuilder.addRDN(BCStyle.CN,"Aramis");
			// One day back from now: 24*60*60*1000 = 86,400,000 ms, which still fits in an int.
			Date minDate = new Date(System.currentTimeMillis()-24*60*60*1000);
			// 1,827,387,392 ms is about 21 days and 3.6 hours after now. The literal stays below
			// Integer.MAX_VALUE and is added to a long.
			Date maxDate = new Date(System.currentTimeMillis()+1827387392);

			// The certificate serial is the current time in milliseconds, so calls made in
			// different milliseconds get different serials.
			BigInteger serialNumber2 = BigInteger.valueOf(System.currentTimeMillis());

			X500Name issuedKey = x500NameBuilder.build();
			return tkm.createCertAndKeyPair(alias,issuedKey,serialNumber2,minDate, maxDate, keySize,pass);
		}catch(Throwable e){
			log.error(e);
		}
		return null;
	}
	public String createCertificate(String serialNumber,int keyLength,String outputFile,String signatureAlgorithm,String subjectDN,Date startDate,Date expiryDate,HashMap<String,String> extentedKeyUsage,String p10,String signAlias){
		return null;
	}
	/**
	 * Método que devuelve una lista de certificados del dispositivo.
	 * @param tm Token.
	 * @return Lista de certificados.
	 */
	public LinkedList<X509Certificate> getCertificates(TKManager tm){
		return tm.getCertificates();
	}
	/**
	 * Método que devuelve información sobre el token en cuestión.
	 * @param serialNumber Número de serie del dispositivo criptográfico.
	 * @return Información del token
	 */
	public TokenInfo getTokenInfo(String serialNumber) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.getTokenInfo();
	}

	private TKManagerFactory managerFactory;
	ManagerType type;

	@Override
	public ManagerType getType() {
		return type;
	}


	public String typeName() {
		return name;
	}
	/**
	 * Starts true, so a new instance reports that it needs an update until update() succeeds.
	 */
	private boolean requireUpdate=true;

	@Override
	public boolean update() {
		TKManager[] update=null;
		try{
			synchronized (this) {
				update = managerFactory.updateTKManagers(tk,type);
				// Computed before tk is replaced, so it compares the old and new lengths. It is
				// true only when both arrays exist and their sizes differ, so the first load from
				// a null tk reports false.
				boolean u =(update!=null && tk!=null && tk.length!=update.length);
				// requireUpdate is cleared only when the factory returns an array. On a null
				// result or an exception the flag keeps its value.
				if(update!=null) {
					tk = update;
					requireUpdate=false;
				}
				return u;
			}
		}catch (Exception e){
			log.error(e);
		}
		return false;
	}
	@Override
	public boolean alwaysUpdate(){
		// Only WINDOWS stores ask to be updated on every use.
		return type== ManagerType.WINDOWS;
	}

	@Override
	public synchronized USB getUSB(String certNumber) {
		TKManager tkm=findTokenBySerialNumber(certNumber);
		return tkm.getUSB();
	}

	/**
	 * Devuelve el certificado de usuario final de la cadena asociada al alias.
	 */
	@Override
	public X509Certificate getCertificadoFirmante(String serialNumber, String alias) {
		try{
			X509Certificate[] chain = getCertificateChain(serialNumber, alias);
			if(chain==null) return null;
			// A P11_VAULT chain holding only the end certificate is accepted as it is. Every other
			// chain must have exactly three certificates.
			if(getType()== ManagerType.P11_VAULT && chain.length==1) return chain[0];
			if(chain.length!=3) return null;
			int f=CertUtils.getFinalCert(chain);
			// -1 means getFinalCert found no end-entity certificate in the chain.
			if(f==-1) return null;
			return chain[f];
		}catch (Throwable t){
			// Every failure, including a null token lookup, becomes an ANFCertificateException
			// without the original cause.
			throw new ANFCertificateException();
		}
	}

	@Override
	public SecretKey generateSecretKey(String serialNumber, int byteSize) {
		TKManager tkm=findTokenBySerialNumber(serialNumber);
		return tkm.generateSecretKey(byteSize);

	}

	@Override
	public String toString() {
		// For example "ANF-SERVER count=1", or "ANF-null count=1" when no type was set.
		return "ANF-"+type+" count="+getTokenCount();
	}

	@Override
	public boolean isHSM() {
		// Only these four PKCS#11 types count as HSMs. A null type is never one.
		return type!=null && (type== ManagerType.P11_SAFENET
				|| type== ManagerType.P11_ST
				|| type== ManagerType.P11_BIT4ID
				|| type== ManagerType.P11_VAULT);
	}

	/**
	 * Comprueba el acceso a la clave firmando y verificando la clave pública del certificado.
	 */
	@Override
	public boolean login(String serial, String alias) {
		// Access is proven by a round trip: sign the encoded public key with the private key, then
		// verify it with the public key. Both use SHA256withRSA and the token's provider, so only
		// RSA keys pass.
		TKManager tm=findTokenBySerialNumber(serial);
		// An unknown token or an alias without a certificate returns false instead of throwing.
		if(tm==null) return false;
		X509Certificate cert=tm.getCertificate(alias);
		if(cert==null) return false;
		KeyPair kp=tm.getKeyPair(alias);
		byte[] buffer=cert.getPublicKey().getEncoded();
		Provider prov=tm.getProvider();
		byte[] signData=UtilsPki.signData(buffer,kp.getPrivate(),"SHA256withRSA",prov);
		return UtilsPki.verifyData(buffer,signData,kp.getPublic(),"SHA256withRSA",prov);
	}

	@Override
	public AuthInfo getCounterInfo(String serial, String alias) {
		TKManager tm=findTokenBySerialNumber(serial);
		if(tm==null) return null;
		return tm.getCounterInfo(alias);
	}

	@Override
	public String getStoreName(String serial) {
		TKManager tm=findTokenBySerialNumber(serial);
		if(tm==null) return null;
		return tm.getName();
	}

	@Override
	public List<String> importPFX(String serial, File pfx, char[] password) {
		TKManager tm=findTokenBySerialNumber(serial);
		if(tm==null) return null;
		return tm.importPFX(pfx,password);
	}

	public Signature getSignatureInstance(String sn, String sig) {
		TKManager tkm=findTokenBySerialNumber(sn);
		if(tkm!=null) return tkm.getSignatureInstance(sig);
		return null;
	}

	public boolean isSignatureDevice(String sn) {
		TKManager tkm=findTokenBySerialNumber(sn);
		if(tkm!=null) return tkm.isSignatureStore();
		return false;
	}
	public Locker getLocker(String sn){
		TKManager tkm=findTokenBySerialNumber(sn);
		if(tkm!=null) return tkm.getLocker();
		// With no matching token, the locker is still obtained by serial number from LockerImpl.
		return LockerImpl.get(sn);
	}

	@Override
	public void setUpdateRequired(boolean requireUpdate) {
		this.requireUpdate = requireUpdate;
	}

	@Override
	public boolean isRequireUpdate() {
		return requireUpdate;
	}
}
