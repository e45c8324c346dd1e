package com.renmetia.cryptotoken.tkmanager.advanced;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.PKCS11RuntimeException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.cryptotoken.tkmanager.TKManager;
import com.renmetia.pkcs11.jna.CKM;
import com.renmetia.pkcs11.jna.CKRException;
import com.renmetia.pkcs11.jna.CK_ATTRIBUTE;
import com.renmetia.pkcs11.jna.CK_SLOT_INFO;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;
import com.renmetia.pkcs11.jna.Functions;
import com.renmetia.pkcs11.jna.LongRef;
import com.renmetia.pkcs11.jna.P11JNA;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.pkcs11.jna.PKCS11Impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.Arrays;

public class P11JNATester {
	private final static Logger log = Logger.getLogger(P11JNATester.class);
	
	String dllName;
	PKCS11Type type;
	boolean initialized = false;
	
	public P11JNATester(String dllName, PKCS11Type type){
		this.dllName = dllName;
		this.type = type;
	}
	
	public void closeAllSesions(long slotID) {
		log.info("closeAllSessions slot:" + slotID);
		
		getC().CloseAllSessions(slotID);
	}
	
	public void initialize() {
		long err=0;
		
		log.info("start initialize(" + initialized + ")");
		
		if ((PKCS11Type.VAULT_HSM==type || PKCS11Type.SafeNet==type || PKCS11Type.Bit4id==type || PKCS11Type.ST==type || PKCS11Type.ANFP11==type) && !initialized) {
			initialized = (0L == (err=getC().Initialize()));
		}
		
		log.info("end initialize(" + initialized + ")");
	}
	
	@Override
	public void finalize() {
		 long err=0;
		 
		 log.info("start finalize(" + initialized + ")");
		 
		 if ((PKCS11Type.VAULT_HSM==type || PKCS11Type.SafeNet==type || PKCS11Type.Bit4id==type || PKCS11Type.ST==type || PKCS11Type.ANFP11==type) && initialized) {
			 if (0L == (err=getC().Finalize())) {
				 initialized = false;
			 }
		 }
		
		 log.info("end finalize(" + initialized + ")");
	}
	
	public void initToken(long slot,
            String manufPIN,
            String soPINman,
            String soPINdef,
            String defLabel) throws java.io.IOException, PKCS11Exception {
		
		initialize();
		/*
		 * Iniciar token 	
		 */
		
		
		long flags = 0;
		flags |= 4L; // CKF_SERIAL_SESSION
		flags |= 2L; // CKF_RW_SESSION
		
		getC().CloseAllSessions(slot);
		
		long r = C_InitToken(slot,manufPIN,defLabel);
		if (r == 0l)
		{
			log.info("C_InitToken OK");
						
			// C_OpenSession
			LongRef sh = new LongRef();
			r = getC().OpenSession(slot,flags,null,null,sh);
			if (r == 0l)
			{
				log.info("OpenSession OK");
							
				// C_Login as CKU_SO
				r = C_Login(soPINman,0L,sh);
				if (r == 0l)
				{
					log.info("C_Login CKU_SO OK");
								
					// C_SetPIN from soPINman to soPINdef
					r = C_SetPIN(soPINman,soPINdef,sh);
					if (r == 0l)
					{
						log.info("C_SetPIN OK");
									
						// C_Logout
						r = C_Logout(sh);
						if (r == 0l)
						{
							log.info("C_Logout OK");
										
							// C_Login as CKU_SO
							r = C_Login(soPINdef,0L,sh);
							if (r == 0l)
							{
								log.info("C_Login CKU_SO OK");
											
								// C_Logout
								r = C_Logout(sh);
							}
						}
					}
				}
			}
		}
		if (r != 0l)
		{
			throw new CKRException(r);
		}
	}

	private long validate(long result) throws PKCS11Exception {
		if ( 0L !=  result) {
			throw new PKCS11Exception(result);
		}
		return result;
	}
	
	public Map<String,X509Certificate> readCertificateObjects(long slot, CK_ATTRIBUTE[] ckatr, ObjectRead objectReader) throws java.io.IOException, PKCS11Exception
	{
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(1L)); // CKA_CLASS = CKO_CERTIFICATE
		attributes[1] = new CK_ATTRIBUTE(1L, true); // CKA_TOKEN
	
		Map<String,X509Certificate> certs = new TreeMap<String,X509Certificate>();
		readObjects(slot, attributes, ckatr, objectReader);
		return certs;
	}
	
	private void readPrivateObjects(long slot, String pin, CK_ATTRIBUTE[] template, CK_ATTRIBUTE[] read, ObjectRead objectReader) {
		log.info("readPrivateObjects slot:" + slot);
		
		LongRef sessionRef = new LongRef();
		
		createSession(slot,sessionRef);
		
		long session = sessionRef.value; 
		
		// login as CKU_USER
		try {
			validate(getC().Login(session, 1L, pin.getBytes()));
		} catch (PKCS11Exception e) {
			getC().CloseSession(session);
			throw e;
		}
		
		try {
			readObjectsSession(session, template, read, objectReader);
		}finally {
			validate(getC().Logout(session));
			validate(getC().CloseSession(session));
		}
	}
	
	private void readObjects(long slot, CK_ATTRIBUTE[] template, CK_ATTRIBUTE[] read, ObjectRead objectReader)
	{
		log.info("readObjects slot:" + slot);
		
		LongRef sessionRef = new LongRef();
		
		createSession(slot,sessionRef);
		
		long session = sessionRef.value; 
		
		try {
			readObjectsSession(session, template, read, objectReader);
			
		} 
		catch (Exception e) {
			log.error(e);
		}
		finally {
			getC().CloseSession(session);
		}
	}
	
	private void readObjectsSession(long session, CK_ATTRIBUTE[] template, CK_ATTRIBUTE[] read, ObjectRead objectReader) {
		validate(getC().FindObjectsInit(session, template));
		long[] objects = new long[100];
		LongRef count = new LongRef();
		while (0L == validate(getC().FindObjects(session, objects, count)) && count.value > 0){
			try {
				boolean end = false;
				for(int i = 0; !end && i < objects.length && i < count.value; i++){
					validate(getC().GetAttributeValue(session, objects[i], read));								
					if(!objectReader.readObject(session, objects[i], read)){
						end = true;
					}
				}
				if(end){
					break;
				}
			} catch (PKCS11Exception e) {
				// CKR_ATTRIBUTE_TYPE_INVALID is only logged
				if (e.getErrorCode() != 18L) {
					throw e;
				}
				log.warn(e);
			}
		}
		validate(getC().FindObjectsFinal(session));
	}	

	
	public Map<String,X509Certificate[]> getCertificateChains(long slot) throws java.io.IOException, PKCS11Exception{
		log.info("getCertificates slot:" + slot);
		
		Map<String,X509Certificate> certMap = new TreeMap<String,X509Certificate>();
		List<X509Certificate> nonFinalCerts = new ArrayList<X509Certificate>();
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(3L), new CK_ATTRIBUTE(258L)}; // CKA_LABEL, CKA_ID
		readCertificateObjects(slot, ckatrx, (session, object, ckatr) -> {
			if(ckatr[0].pValue != null){

				String alias = ckatr[0].getValueStr();
				
				ckatr = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(17L)}; // CKA_VALUE
				log.info("leyendo CKA_VALUE de alias " + alias);
				long time = System.nanoTime();
				validate(getC().GetAttributeValue(session, object, ckatr));
				log.info("tiempo leyendo CKA_VALUE de alias " + alias + ": " + ((System.nanoTime() - time) / 1000000d));
				
				X509Certificate x509certificate = generateCertificate(ckatr[0].pValue);

				if(x509certificate != null && x509certificate.getBasicConstraints() == -1){
					certMap.put(alias, x509certificate );
				} else{
					nonFinalCerts.add(x509certificate);
				}
			}
			return true;
		});

		Map<String, X509Certificate[]> chains = new TreeMap<String, X509Certificate[]>();
		certMap.forEach((alias, cert) -> {
			X509Certificate[] chain = buildChain(nonFinalCerts, cert); 
			chains.put(alias, chain);
		});
		
		return chains;
	}
	
	
	private X509Certificate[] buildChain(List<X509Certificate> notFinalCertificates, X509Certificate cert) {
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		
		while(cert != null){
			certs.add(cert);
			boolean f = false;
			for(X509Certificate cur : notFinalCertificates){
				if(cur != cert && CertUtils.isIssuer(cert, cur)){
					cert = cur;
					f = true;
				}
				if(f){
					break;
				}
			}
			if(!f){
				cert = null;
			}
		}
		
		X509Certificate[] chain = new X509Certificate[certs.size()];
		certs.toArray(chain);
		return chain;
	}
	
	public Map<String,X509Certificate> getCertificates(long slot) throws java.io.IOException, PKCS11Exception{
		log.info("getCertificates slot:" + slot);
		
		Map<String,X509Certificate> certs = new TreeMap<String,X509Certificate>();
		
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(3L), new CK_ATTRIBUTE(258L)}; // CKA_LABEL, CKA_ID
		readCertificateObjects(slot, ckatrx, (session, object, ckatr) -> {
			if(ckatr[0].pValue != null && ckatr[1].pValue != null){

				String alias = ckatr[0].getValueStr();
				
				ckatr = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(17L)}; // CKA_VALUE
				validate(getC().GetAttributeValue(session, object, ckatr));
				
				X509Certificate x509certificate = generateCertificate(ckatr[0].pValue);

				if(x509certificate != null && x509certificate.getBasicConstraints() == -1){
					certs.put(alias, x509certificate );
				}
			}
			return true;
		});

		return certs;
	}
	
	public List<X509Certificate> getNotFinalCertificates(long slot) throws java.io.IOException, PKCS11Exception{
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(3L)}; // CKA_LABEL
		readCertificateObjects(slot, ckatrx, (session, object, ckatr) -> {
			if(ckatr[0].pValue != null){

				ckatr = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(17L)}; // CKA_VALUE
				validate(getC().GetAttributeValue(session, object, ckatr));
				
				X509Certificate x509certificate = generateCertificate(ckatr[0].pValue);

				if(x509certificate != null && x509certificate.getBasicConstraints() != -1){
					certs.add(x509certificate);
				}
			}
			return true;
		});

		return certs;
	}
	
	private X509Certificate generateCertificate(byte[] certValue){
		try{
			InputStream is = new ByteArrayInputStream(certValue);
			CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
			return (X509Certificate) cf.generateCertificate(is);
		}catch(Exception ce){
			log.warn("no se pudo generar el certificado del pkcs11 por el ATTR VALUE",ce);
			return null;
		}
	}
	
	public boolean unlockPIN(long slot, char[] puk) {
		LongRef sh = new LongRef();
		
		createSession(slot,sh);
		
		try {
			// login as CKU_SO with the PUK
			long res = C_Login(new String(puk),0L,sh);

			if(res != 0l){
				return false;
			}
			
			res = C_Logout(sh);

			return res == 0l;
		} finally {
			C_CloseSession(sh);
		}
	}
	
	public void initUserPIN(long slot,String soPINdef,String defPIN){
		log.info("initUserPIN slot:" + slot);
		
		LongRef sh = new LongRef();
		
		initialize();
		
		long flags =0;
		flags |= 4L; // CKF_SERIAL_SESSION
		flags |= 2L; // CKF_RW_SESSION
		
		//C_OpenSession
		long p11 = getC().OpenSession(slot, flags,null,null,sh);
		if (p11 == 0l)
		{
			try
			{
				// login as CKU_SO
				long r = C_Login(soPINdef,0L,sh);
				if (r == 0l)
				{
					r = C_InitPIN(defPIN,sh);
					if (r == 0l)
					{
						r = C_Logout(sh);
						if (r == 0l)
						{
							// login as CKU_USER with the new PIN
							r = C_Login(defPIN,1L,sh);
							if (r == 0l)
							{
								r = C_Logout(sh);
							}
							else
							{
								System.out.println();
							}
						}
						else
						{
							System.out.println();
						}
					}
					else
					{
						System.out.println();
					}
				}
				else
				{
					System.out.println();
				}
				if (r != 0l)
				{
					throw new CKRException(r);
				}
			}
			finally
			{
				getC().CloseSession(sh.value);
			}
		}
	}
	
	public boolean isInitialized(long slot, String soPINdef, PKCS11Type pkcs11Type) throws java.io.IOException, PKCS11Exception{
		Map<String,X509Certificate> certs = null;
		boolean hayCertificados = false;
		
		log.info("isInitialized:" + slot + " " + pkcs11Type);

		if (pkcs11Type != PKCS11Type.ANFP11){
			certs = getCertificates(slot);
			hayCertificados = certs != null && !certs.isEmpty();

			if(!hayCertificados){
				log.info("no certs in slot:" + slot);
			}else{
				log.info("certs in slot:" + slot + " length:" + certs.size());
			}
		}
		
		if(!hayCertificados)
		{
			LongRef sh = new LongRef();
			
			log.info("no certs, so call createSession in slot:" + slot);
			createSession(slot,sh);
			
			
			try{
			  log.info("C_Login(" + sh.value +",CKU_SO)");
			  //C_Login
			  getC().Login(sh.value, 0L, soPINdef.getBytes());
			  //C_Logout
			  log.info("C_Logout(" + sh.value + ")");
			  getC().Logout(sh.value);
			  log.info("token not initialized. return false");
			  return false;
			}catch(Exception e){
				log.error("failed to log as CKU_SO. it means token is initialized");
				return true;
			}
			finally{
				C_CloseSession(sh);
			}
		}
		
		log.info("isInitialized returns hayCertificados:" + hayCertificados);
		return hayCertificados;	
	}
	
	
	public void createSession(long slot,LongRef sh)
	{	  
	  log.info("start createSession() slot:" + slot);
		
	  long flags =0;
	  flags |= 4L; // CKF_SERIAL_SESSION
	  flags |= 2L; // CKF_RW_SESSION
	  
	  try
	  {
		if(sh==null)
		{
		  sh = new LongRef();
		}
	    long res = C_OpenSession(slot,flags,sh);
	    log.info("createSession() slot:" + slot + " return " + res);
	    if (res != 0L)
	    {
	       throw new PKCS11Exception(res);
	    }
	    
	  }
	  catch (PKCS11Exception e)
	  {
		log.error(e);
		throw new PKCS11RuntimeException(e);
	  }
	  catch (Exception e)
	  {
		//ignore
		log.error(e);
	  }
	}
	
	
	public void resetToken(long slot,String soPIN,String defPIN,String defLabel) throws java.io.IOException, PKCS11Exception
	{
		initialize();
		
		long flags = 0;
		flags |= 4L; // CKF_SERIAL_SESSION
		flags |= 2L; // CKF_RW_SESSION
		
		long r = C_InitToken(slot,soPIN,defLabel);
		if (r == 0)
		{
			LongRef sh  = new LongRef();
			// C_OpenSession
			r = getC().OpenSession(slot,flags,null,null,sh);
			if (r == 0l)
			{
				// C_Login as CKU_SO
				r = C_Login(soPIN,0L,sh);
				if (r == 0l)
				{
					r = C_InitPIN(defPIN,sh);
					if (r == 0l)
					{
						// C_Logout
						r = C_Logout(sh);
						if (r == 0l)
						{
							getC().CloseSession(sh.value);
						}					
					}					
				}
			}
		}
		
		if (r != 0l)
		{
			throw new CKRException(r);
		}
	}
	
	public void changePIN(long slot,String oldPIN,String newPIN) throws java.io.IOException, PKCS11Exception
	{
		initialize();
		
		long flags = 0;
			  
		flags |= 4L; // CKF_SERIAL_SESSION
		
		flags |= 2L; // CKF_RW_SESSION
		
		LongRef sh  = new LongRef();
		
		//Comprobar si el token está inicializado
		//C_GetTokenInfo
		
		try
		{
			CK_TOKEN_INFO tokenInfo = new CK_TOKEN_INFO();
			validate(getC().GetTokenInfo(slot, tokenInfo));
			
			long r = 0;
			
			if ((tokenInfo.getFlags() & 4L) != 0)
			{
				//C_OpenSession
				r = getC().OpenSession(slot, flags, null, null, sh);
			    if (r == 0)
			    {
			    	 // CKF_PROTECTED_AUTHENTICATION_PATH
			    	 if((tokenInfo.getFlags() & 0x100L) != 0)
					 {
					 	 //C_Login as CKU_USER
						 r = C_Login(null,1L,sh);
					 	 if (r == 0l)
					 	 {
					 		//C_SetPIN(colocando ambos a null);
					 		r = C_SetPIN(null,null,sh);
					 	 }
					 }
					 else
					 {
						 //C_Login as CKU_USER
						 r = C_Login(oldPIN,1L,sh);
						 if (r == 0l)
						 {
							 //C_SetPIN
							 r = C_SetPIN(oldPIN,newPIN,sh);
							 C_Logout(sh);
						 }
					 }
			    	 
			    }
			    if (r != 0l)
				{
					throw new CKRException(r);
				}
				
			}
			else //token no inicializado
			 {
				
				log.info(Confis.get().getString("24"));
				
			 }
		}
		finally
		{
		  getC().CloseSession(sh.value);	
		}
	}
	
	public void importCertificate(long slot,String alias,X509Certificate cert)
	throws java.security.cert.CertificateEncodingException,
	java.io.IOException,
	PKCS11Exception
	{
	LongRef ref = new LongRef();
	LongRef sh = new LongRef();
	createSession(slot,sh);
	try{

		List<CK_ATTRIBUTE> attrs = new ArrayList<CK_ATTRIBUTE>();
		
		attrs.add( new CK_ATTRIBUTE(1L,true) ); // CKA_TOKEN
		
		attrs.add( new CK_ATTRIBUTE(0L,Long.valueOf(1L)) ); // CKA_CLASS = CKO_CERTIFICATE
		
		attrs.add( new CK_ATTRIBUTE(128L,Long.valueOf(0L)) ); // CKA_CERTIFICATE_TYPE = CKC_X_509
		
		attrs.add( new CK_ATTRIBUTE(257L,cert.getSubjectX500Principal().getEncoded()) ); // CKA_SUBJECT
		
		attrs.add( new CK_ATTRIBUTE(129L,cert.getIssuerX500Principal().getEncoded()) ); // CKA_ISSUER
		
		attrs.add( new CK_ATTRIBUTE(130L,cert.getSerialNumber().toByteArray()) ); // CKA_SERIAL_NUMBER
		
		attrs.add( new CK_ATTRIBUTE(17L,cert.getEncoded()) ); // CKA_VALUE
		if(alias != null)
		{
			attrs.add( new CK_ATTRIBUTE(3L,alias) ); // CKA_LABEL
			attrs.add( new CK_ATTRIBUTE(258L,alias) ); // CKA_ID
		}
		else
		{
			attrs.add( new CK_ATTRIBUTE(258L,getID(cert.getSubjectX500Principal().getName("CANONICAL"),cert)) ); // CKA_ID
		}
		CK_ATTRIBUTE[] templ = new CK_ATTRIBUTE[attrs.size()];
		attrs.toArray(templ);
		
		long r = C_CreateObject(ref,templ,sh);

		if (r != 0l)
		{
			throw new CKRException(r);
		}
		
		}
		finally
		{
			C_CloseSession(sh);
		}
	}	
	
	public KeyPair generateKeyPair(long slot, long session, int keySize, String alias) {
	    
		String label = "VaultIC Label";
		
		CKM mechanism = new CKM(0L);  //0x0 = CKM_RSA_PKCS_KEY_PAIR_GEN 

	    LongRef publicKey = new LongRef();
	    LongRef privateKey = new LongRef();
	    // RSA public key template: label, token, verify, modulus bits, public exponent
	    CK_ATTRIBUTE[] publicKeyTemplate = {new CK_ATTRIBUTE(3L,alias),
	    		new CK_ATTRIBUTE(1L,true),
	    		new CK_ATTRIBUTE(266L,true),
	    		new CK_ATTRIBUTE(289L,  keySize),
	    		new CK_ATTRIBUTE(290L, RSAKeyGenParameterSpec.F4)
	    };

	    // RSA private key template: label, token, private, id, sensitive, sign, never extractable, always sensitive
	    CK_ATTRIBUTE[] privateKeyTemplate = {new CK_ATTRIBUTE(3L,alias),
	    		new CK_ATTRIBUTE(1L,true),
	    		new CK_ATTRIBUTE(2L,true),
	    		new CK_ATTRIBUTE(258L,alias),
	    		new CK_ATTRIBUTE(259L,true),
	    		new CK_ATTRIBUTE(264L,true),
	    		new CK_ATTRIBUTE(356L,true),
	    		new CK_ATTRIBUTE(357L,true)
	    };

	    // Generate the key pair
	    validate(getC().GenerateKeyPair(session, mechanism, publicKeyTemplate, privateKeyTemplate, publicKey, privateKey));
	    System.out.println("public key: " + publicKey.value + " private key: " + privateKey.value);

	    return null;
	  }
	
	public List<String> getPrivateKeyIDs(long slot) throws java.io.IOException, PKCS11Exception {
		log.info("getPrivateKeyIDs slot:" + slot);

		ArrayList<String> pkIds = new ArrayList<String>();
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(3L)); // CKA_CLASS = CKO_PRIVATE_KEY
		attributes[1] = new CK_ATTRIBUTE(1L, true); // CKA_TOKEN
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(258L)}; // CKA_ID
		readObjects(slot, attributes, ckatrx, (session, object, ckatr) -> {
			if (ckatr[0].pValue != null) {
				String cka_id = new String(Base64.getEncoder().encode(ckatr[0].pValue));
				pkIds.add(cka_id);
			}
			return true;
		});
		return pkIds;
	}
	
	public List<String> getPrivateKeysLength(long slot) throws java.io.IOException, PKCS11Exception {
		ArrayList<String> pkIds = new ArrayList<String>();
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(3L)); // CKA_CLASS = CKO_PRIVATE_KEY
		attributes[1] = new CK_ATTRIBUTE(1L, true); // CKA_TOKEN
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(258L), new CK_ATTRIBUTE(288L)}; // CKA_ID, CKA_MODULUS
		readObjects(slot, attributes, ckatrx, (session, object, ckatr) -> {
			if (ckatr[0].pValue != null && ckatr[1].pValue != null) {
				String cka_id = new String(Base64.getEncoder().encode(ckatr[0].pValue));
				pkIds.add(cka_id);

				BigInteger bi = new BigInteger(ckatr[1].pValue);
				int bitLength = bi.bitLength();
				log.info(bitLength + " " + cka_id + " " + Functions.toHexString(ckatr[1].pValue));
			}
			return true;
		});
		return pkIds;
	}

	public void findPrivateKeyWithLabel(long slot, String label, String pin, ObjectRead reader) throws java.io.IOException, PKCS11Exception {
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(3L)); // CKA_CLASS = CKO_PRIVATE_KEY
		attributes[1] = new CK_ATTRIBUTE(1L, true); // CKA_TOKEN
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(258L), new CK_ATTRIBUTE(3L)}; // CKA_ID, CKA_LABEL
		readPrivateObjects(slot, pin, attributes, ckatrx, (session, object, ckatr) -> {
			boolean next = true;
			for(CK_ATTRIBUTE atr : ckatrx){
				if(atr.pValue != null && atr.getValueStr().equals(label)){
					next = reader.readObject(session, object, ckatrx);
					break;
				}
			}
			
			return next;
		});
	}
	
	private String findCertId(long slot, String label) {
		AtomicReference<String> id = new AtomicReference<>();
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(1L)); // CKA_CLASS = CKO_CERTIFICATE
		attributes[1] = new CK_ATTRIBUTE(1L, true); // CKA_TOKEN
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(258L), new CK_ATTRIBUTE(3L)}; // CKA_ID, CKA_LABEL
		readObjects(slot, attributes, ckatrx, (session, object, ckatr) -> {
			boolean next = true;
			if(ckatrx[1].pValue != null && ckatrx[1].getValueStr().equals(label)){
				id.set(ckatrx[0].getValueStr());
				next = false;
			}
			
			return next;
		});
		
		return id.get();
	}
	
	private String getID(String canonicalSubject, X509Certificate cert) {
		X500Principal issuer = cert.getIssuerX500Principal();
		BigInteger serial = cert.getSerialNumber();
		
		return canonicalSubject + "/" + issuer.getName("CANONICAL") + "/" + serial.toString();
	}


	public PKCS11Impl getC(){
		return P11JNA.getPKCS11Impl(dllName);
	}
	
	public long C_Logout(LongRef sh) {
		long logout = getC().Logout(sh.value);
		return logout;
	}
			
	private long C_SetPIN(String soPINman, String soPINdef, LongRef sh) {
		return getC().SetPIN(sh.value, soPINman == null?null:soPINman.getBytes(), soPINdef == null?null:soPINdef.getBytes());

	}

	public long C_Login(String soPINman, long user, LongRef sh) {
		log.info("start C_Login");

		long login = getC().Login(sh.value, user, soPINman  == null?null:soPINman.getBytes());
		log.info("end C_Login: " + login);
		return login;
	}

	private long C_OpenSession(long slot, long flags, LongRef sh) {
		log.info("C_OpenSession slot:" + slot + ", flags: " + flags);
		long result = getC().OpenSession(slot, flags, null, null, sh);
		log.info("C_OpenSession returns session id: " + sh.value + " in slot " + slot + ", flags: " + flags);
		return result;
	}

	private long C_InitToken(long slot, String manufPIN, String defLabel) {
		long result = getC().InitToken(slot, manufPIN.getBytes(), defLabel.getBytes());
		return result;
	}
	private long C_CreateObject(LongRef ref,
			CK_ATTRIBUTE[] templ,
			LongRef sh) {
		long obj = getC().CreateObject(sh.value, templ, ref);
		return obj;
	}	
	
	public long C_CloseSession(LongRef sh) {
		if(sh!=null){
		  log.info("C_CloseSession:" + sh.value);
		  long close = getC().CloseSession(sh.value);
		  return close;
		}else{
			return 0;
		}
	}
	
	private long C_InitPIN(String defPIN, LongRef sh) {
		return getC().InitPIN(sh.value,defPIN.getBytes());
		
	}
	
	public boolean verifyData(byte[] data,byte[] signedData,
			String alias,
			String sign_ALG,
			java.security.Provider provider){
		return false;
	}
	
	public void deleteKey(long slot, long id) throws java.io.IOException, PKCS11Exception {
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(3L)); // CKA_CLASS = CKO_PRIVATE_KEY
			
		CK_ATTRIBUTE[] ckatrx = {new CK_ATTRIBUTE(258L)}; // CKA_ID
		readObjects(slot, attributes, ckatrx, (session, object, ckatr) -> {
			if (ckatr[0].pValue != null && object == id) {
				String cka_id = new String(Base64.getEncoder().encode(ckatr[0].pValue));
				log.info("destroy private key " + cka_id);
				getC().DestroyObject(session, object);
				return true;
			}

			return false;
		});
	}

	public byte[] generateSecretKey(long slot, int byteLength) {
		LongRef sh = new LongRef();
		try{
			createSession(slot,sh);
			byte[] random = new byte[byteLength];
			validate(getC().GenerateRandom(sh.value, random));
			return random;
		}catch(Exception e){
			log.error(e);
			return null;
		}finally{
			C_CloseSession(sh);
		}
	}

	public byte[] sign(long slot, byte[] data, String signAlgorithm, String alias, String pin) throws PKCS11Exception {
		AtomicReference<byte[]> signedData = new AtomicReference<>();
		final PKCS11Impl nativeController = getC();
		try{
			final byte[] dataToSign = prepareDataToSign(data, signAlgorithm);
			findPrivateKeyWithLabel(slot, alias, pin, (session, object, attrs) -> {
				long keyId = object;
				CKM mechanism = new CKM(1L); // CKM_RSA_PKCS
				validate(nativeController.SignInit(session, mechanism, keyId));
				byte[] buffer = new byte[4096];
				LongRef signLen = new LongRef();
				signLen.value = buffer.length;
				validate(nativeController.Sign(session, dataToSign, buffer, signLen));
				signedData.set(Arrays.copyOf(buffer, (int)signLen.value));
				return false;
			});
			if(signedData.get() == null){
				// CKR_KEY_HANDLE_INVALID
				throw new PKCS11Exception(96L);
			}
		}catch(Exception e){
			// CKR_FUNCTION_FAILED
			throw new PKCS11Exception(6L, e); 
		}
		return signedData.get();
	}
	
	private byte[] prepareDataToSign(byte[] data, String signAlgorithm) throws Exception, NoSuchAlgorithmException {
		String alg = null;
		byte[] header = null;
		switch (signAlgorithm) {
			case "NONEwithRSA":
				header = null;
				break;
			case "SHA1withRSA":
				header = TKManager.SHA1Header;
				alg = "SHA-1";
				break;
			case "SHA224withRSA":
				header = TKManager.SHA224Header;
				alg = "SHA-224";
				break;
			case "SHA256withRSA":
				header = TKManager.SHA256Header;
				alg = "SHA-256";
				break;
			case "SHA384withRSA":
				header = TKManager.SHA384Header;
				alg = "SHA-384";
				break;
			case "SHA512withRSA":
				header = TKManager.SHA512Header;
				alg = "SHA-512";
				break;
			default:
				throw new Exception("ERR_ALG_NOT_SUPPORTED:" + signAlgorithm);
		}

		byte[] dataToSign = null;
		if (header != null) {
			if (alg != null) {
				byte[] digest = MessageDigest.getInstance(alg).digest(data);
				dataToSign = new byte[header.length + digest.length];
				System.arraycopy(header, 0, dataToSign, 0, header.length);
				System.arraycopy(digest, 0, dataToSign, header.length, digest.length);
			} else {
				throw new Exception("ERR_ALG_NOT_SUPPORTED:" + signAlgorithm);
			}
		} else {
			dataToSign = data;
		}
		return dataToSign;
	}
	
	public CK_SLOT_INFO GetSlotInfo(long slot) {
		CK_SLOT_INFO slotInfo = new CK_SLOT_INFO();
		validate(getC().GetSlotInfo(slot, slotInfo));
		return slotInfo;
	}
	
	public void CloseSession(LongRef sh) {
		validate(C_CloseSession(sh));
	}

	public long[] GetSlotList(boolean tokenPresent) {
		LongRef count = new LongRef();
		validate(getC().GetSlotList(tokenPresent, null, count));

		long[] slots = new long[(int)count.value];
		if(count.value > 0){
			validate(getC().GetSlotList(tokenPresent, slots, count));
		}
		
		return slots;
	}
	
	public CK_SLOT_INFO getSlotInfo(long slot) {
		CK_SLOT_INFO info = new CK_SLOT_INFO();
		validate(getC().GetSlotInfo(slot, info));
		return info;
	}
	
	public CK_TOKEN_INFO getTokenInfo(long slot) {
		CK_TOKEN_INFO info = new CK_TOKEN_INFO();
		validate(getC().GetTokenInfo(slot, info));
		return info;
	}
	
	interface ObjectRead {
		boolean readObject(Long session, Long object, CK_ATTRIBUTE[] attributes) throws PKCS11Exception;
	}
}
