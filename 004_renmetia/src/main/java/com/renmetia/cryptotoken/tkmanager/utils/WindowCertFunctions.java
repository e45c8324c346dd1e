package com.renmetia.cryptotoken.tkmanager.utils;

import static com.sun.jna.platform.win32.WinCrypt.PKCS_7_ASN_ENCODING;
import static com.sun.jna.platform.win32.WinCrypt.X509_ASN_ENCODING;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.WTypes.LPWSTR;
import com.sun.jna.platform.win32.WinCrypt.CERT_CHAIN_CONTEXT;
import com.sun.jna.platform.win32.WinCrypt.CERT_CHAIN_ELEMENT;
import com.sun.jna.platform.win32.WinCrypt.CERT_CHAIN_PARA;
import com.sun.jna.platform.win32.WinCrypt.CERT_CONTEXT;
import com.sun.jna.platform.win32.WinCrypt.CERT_SIMPLE_CHAIN;
import com.sun.jna.platform.win32.WinCrypt.CRYPT_KEY_PROV_INFO;
import com.sun.jna.platform.win32.WinCrypt.DATA_BLOB;
import com.sun.jna.platform.win32.WinCrypt.HCERTSTORE;
import com.sun.jna.platform.win32.WinCryptUtil.MANAGED_CRYPT_SIGN_MESSAGE_PARA;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.asn1.x500.X500Name;

public class WindowCertFunctions {
    private static final Logger log = Logger.getLogger(WindowCertFunctions.class);
    private static final int CRYPT_SILENT = 0x00000040;
    public static final String message1String = "test";
    // Jna requires a Pointer (Memory) instance for the content to be signed:
    public static final Memory signChallenge = new Memory( (message1String.length()+1) * Native.WCHAR_SIZE);

    static {
        signChallenge.setWideString(0, message1String);
    }
    
    public static boolean delete(CERT_CONTEXT.ByReference signCertContext) throws IOException {
        try(Locker locker = getLocker().acquireLock();) {
            // Delete the certificate from its store:
            return Crypt32.INSTANCE.CertDeleteCertificateFromStore(signCertContext);        	
        }
    }
    
    public static HCERTSTORE openCertStore() throws IOException {
    	HCERTSTORE certStore = null;

        try(Locker locker = getLocker().acquireLock();) {
            System.out.println("abriendo windows cert store");
            // Open the "MY" certificate store in the local user's scope:
            certStore = Crypt32.INSTANCE.CertOpenSystemStore(Pointer.NULL, "MY");
            System.out.println("windows cert store abierta");        	
        }
        return certStore;
    }
    
    public static void closeCertStore(HCERTSTORE certStore) throws IOException {
        // Close the store:
        try(Locker locker = getLocker().acquireLock();) {
        	Crypt32.INSTANCE.CertCloseStore(certStore, 0);        	
        }
    }    
    
    public static void closeCertContextList(List<CERT_CONTEXT.ByReference> contextList) {
    	if(contextList != null) {
    		for(CERT_CONTEXT.ByReference certContext: contextList) {
    			try {
    		    	Crypt32.INSTANCE.CertFreeCertificateContext(certContext);
    			} catch (Throwable e) {
    				log.error(e);
				}
    		}
    	}
    }    
    
    public static List<CERT_CONTEXT.ByReference> listCertContexts(HCERTSTORE certStore) {
        CERT_CONTEXT.ByReference prev = null;
        boolean end = false;
        List<CERT_CONTEXT.ByReference> contextList = new ArrayList<>();
        while (!end) {
        	try {
                CERT_CONTEXT.ByReference signCertContext = getCertContext(certStore, prev);
                end = signCertContext == null;
                if (!end) {
                	// la busqueda libera el contexto anterior: se le pasa una copia y el de la lista sigue valido
                	prev = Crypt32.INSTANCE.CertDuplicateCertificateContext(signCertContext);
                	contextList.add(signCertContext);
                }        		
        	} catch (Throwable e) {
				log.error(e);
			}
        }
		return contextList;
    }
    
    public static CERT_CONTEXT.ByReference getCertContext(HCERTSTORE certStore, CERT_CONTEXT.ByReference prev) throws IOException {
        try(Locker locker = getLocker().acquireLock();) {
        	CERT_CONTEXT.ByReference signCertContext = null;

        	Pointer searchCriteria = new LPWSTR("a").getPointer();
        	// 524295 = CERT_FIND_SUBJECT_STR_W: next certificate whose subject contains the search string
        	signCertContext = Crypt32.INSTANCE.CertFindCertificateInStore(certStore,
        	        X509_ASN_ENCODING | PKCS_7_ASN_ENCODING, 0, 524295, searchCriteria, prev);
            return signCertContext;
        }    	
    }
    
    public static boolean sign(String alias, CERT_CONTEXT.ByReference signCertContextTestSign) throws IOException {
    	final MANAGED_CRYPT_SIGN_MESSAGE_PARA sigParams = new MANAGED_CRYPT_SIGN_MESSAGE_PARA();
        sigParams.dwMsgEncodingType = X509_ASN_ENCODING | PKCS_7_ASN_ENCODING;
        sigParams.pSigningCert = signCertContextTestSign;
        // SHA1 with RSA
        sigParams.HashAlgorithm.pszObjId = "1.2.840.113549.1.1.5";
        sigParams.HashAlgorithm.Parameters.cbData = 0;
        sigParams.setRgpMsgCert( new CERT_CONTEXT[]{signCertContextTestSign});
        sigParams.dwFlags = CRYPT_SILENT;
        
        Pointer[] rgpbToBeSigned = new Pointer[]{signChallenge};
        int[] rgcbToBeSigned = new int[]{(int) signChallenge.size()};

        // First call to get signed blob buffer length:
        IntByReference pcbSignedBlob1 = new IntByReference(0);

        try(Locker locker = getLocker().acquireLock();) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Sign the content in a worker thread so a blocked call can be abandoned after a timeout:
            Future<Boolean> future = executor.submit(() -> {
                log.info("start CryptSignMessage alias " + alias);
                final boolean result = Crypt32.INSTANCE.CryptSignMessage(sigParams, false,
                        rgpbToBeSigned.length, rgpbToBeSigned, rgcbToBeSigned,
                        Pointer.NULL, pcbSignedBlob1);
                log.info("end CryptSignMessage alias " + alias + " result " + result);
                return result;
            });
            try {
                return future.get(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
                log.info("CryptSignMessage cancelled after 5 seconds for alias " + alias);
                return false;
            } catch (InterruptedException | ExecutionException e) {
                log.error("CryptSignMessage execution error for alias " + alias, e);
                return false;
            } finally {
                executor.shutdown();
            }
        }
    }
    
    public static byte[] sign(CERT_CONTEXT.ByReference signCertContextTestSign, String hashAlgorithm, byte[] data) throws IOException, SignatureException {
    	MANAGED_CRYPT_SIGN_MESSAGE_PARA sigParams = new MANAGED_CRYPT_SIGN_MESSAGE_PARA();
        sigParams.dwMsgEncodingType = X509_ASN_ENCODING | PKCS_7_ASN_ENCODING;
        sigParams.pSigningCert = signCertContextTestSign;
        sigParams.HashAlgorithm.pszObjId = hashAlgorithm;
        sigParams.HashAlgorithm.Parameters.cbData = 0;
        sigParams.cMsgCert = 1;
        sigParams.rgpMsgCert = signCertContextTestSign.getPointer();
        sigParams.cAuthAttr = 0;
        sigParams.dwInnerContentType = 0;
        sigParams.cMsgCrl = 0;
        sigParams.cUnauthAttr = 0;
        sigParams.dwFlags = 0;
        sigParams.pvHashAuxInfo = null;
        sigParams.rgAuthAttr = null;

        sigParams.setRgpMsgCert( new CERT_CONTEXT[]{signCertContextTestSign});
        sigParams.dwFlags = CRYPT_SILENT;
        
        Memory signChallenge = new Memory( data.length);
        signChallenge.write(0, data, 0, data.length);
        
        Memory signedDataPointer = new Memory( 1024 * 10);
        
        Pointer[] rgpbToBeSigned = new Pointer[]{signChallenge};
        int[] rgcbToBeSigned = new int[]{(int) signChallenge.size()};

        // First call to get signed blob buffer length:
        IntByReference pcbSignedBlob1 = new IntByReference(0);

        try(Locker locker = getLocker().acquireLock();) {
            // Sign the content:
            boolean result = Crypt32.INSTANCE.CryptSignMessage(sigParams, false,
                    rgpbToBeSigned.length, rgpbToBeSigned, rgcbToBeSigned,
                    Pointer.NULL, pcbSignedBlob1);
            
            if(!result) {
            	throw new SignatureException("ERR_WINDOWS_SIGN");
            }
            // The buffer must hold the length reported by the first call:
            if(pcbSignedBlob1.getValue() > signedDataPointer.size()) {
            	signedDataPointer = new Memory(pcbSignedBlob1.getValue());
            }
            result = Crypt32.INSTANCE.CryptSignMessage(sigParams, false,
                    rgpbToBeSigned.length, rgpbToBeSigned, rgcbToBeSigned,
                    signedDataPointer, pcbSignedBlob1);
            
            if(!result) {
            	throw new SignatureException("ERR_WINDOWS_SIGN");
            }
            
            byte[] signedData = new byte[pcbSignedBlob1.getValue()];
            signedDataPointer.read(0, signedData, 0, signedData.length);            
            return signedData;
        }
    }
    
    public static byte[] encrypt(CERT_CONTEXT.ByReference signCertContextTestSign, byte[] data) throws IOException, SignatureException {
    	DATA_BLOB outDataPointer = new DATA_BLOB();

        try(Locker locker = getLocker().acquireLock();) {
        	DATA_BLOB pDataIn= new DATA_BLOB(data);
            // Protect the data:
            boolean result = Crypt32.INSTANCE.CryptProtectData(pDataIn,null,null,Pointer.NULL,null,0, outDataPointer);
            
            if(!result) {
            	throw new SignatureException("ERR_WINDOWS_ENCRYPT");
            }
            
            byte[] encrypted = new byte[outDataPointer.cbData];
            outDataPointer.pbData.read(0, encrypted, 0, encrypted.length);            
            return encrypted;
        }
    }    
    
    public static byte[] decrypt(CERT_CONTEXT.ByReference signCertContextTestSign, byte[] data) throws IOException, SignatureException {
    	DATA_BLOB outDataPointer = new DATA_BLOB();

        try(Locker locker = getLocker().acquireLock();) {
        	DATA_BLOB pDataIn= new DATA_BLOB(data);
            // Unprotect the data:
            boolean result = Crypt32.INSTANCE.CryptUnprotectData(pDataIn,null,null,Pointer.NULL,null,0, outDataPointer);
            
            if(!result) {
            	throw new SignatureException("ERR_WINDOWS_ENCRYPT");
            }
            
            byte[] encrypted = new byte[outDataPointer.cbData];
            outDataPointer.pbData.read(0, encrypted, 0, encrypted.length);            
            return encrypted;
        }
    }        
    
    public static X509Certificate[] getCertChain(CERT_CONTEXT.ByReference signCertContext) throws IOException {
        try(Locker locker = getLocker().acquireLock();) {
            CERT_CHAIN_ELEMENT[] element = getCertChainElements(signCertContext);
            if(element.length <= 0) return null;                            
            X509Certificate[] chain = new X509Certificate[element.length];
            for(int i = 0; i < chain.length; i++) {
            	CERT_CHAIN_ELEMENT certElem = element[i];
                chain[i] = getCert(certElem);           	
            }
            return  chain;
        }     		
	}
    
    private static X509Certificate getCert(CERT_CHAIN_ELEMENT certElem) {
            byte[] encoded = new byte[certElem.pCertContext.cbCertEncoded];
            certElem.pCertContext.pbCertEncoded.read(0, encoded, 0, encoded.length);
            X509Certificate cert = CertUtils.getCert(new ByteArrayInputStream(encoded));
            return cert;
	}    
    
    public static CERT_CHAIN_ELEMENT[] getCertChainElements(CERT_CONTEXT.ByReference signCertContext) throws IOException {
        try(Locker locker = getLocker().acquireLock();) {
            CERT_CHAIN_PARA pChainPara = new CERT_CHAIN_PARA();
            pChainPara.cbSize = pChainPara.size();
            pChainPara.RequestedUsage.dwType=0;
            pChainPara.RequestedUsage.Usage.cUsageIdentifier=0;
            pChainPara.RequestedUsage.Usage.rgpszUsageIdentifier=null;		
            
            PointerByReference pbr = new PointerByReference();
            Crypt32.INSTANCE.CertGetCertificateChain(null,
            		 signCertContext,
            		null,
            		null,
            		pChainPara,
            		0,
            		null,
            		pbr );
            
            CERT_CHAIN_CONTEXT pChainContext = Structure.newInstance(CERT_CHAIN_CONTEXT.class,pbr.getValue());
            pChainContext.read();
            
            if(pChainContext.cChain <= 0) return null;
            
            Pointer[] chainPointers = new Pointer[pChainContext.cChain];
            
            pChainContext.rgpChain.read(0, chainPointers, 0, chainPointers.length);
            
            CERT_SIMPLE_CHAIN csc = Structure.newInstance(CERT_SIMPLE_CHAIN.class, chainPointers[0]);
            csc.read();
            CERT_CHAIN_ELEMENT[] chain = csc.getRgpElement();
           
            return chain;
        }
	}
    
    public static  X500Name getSubject (CERT_CONTEXT.ByReference signCertContext) throws IOException {
        try(Locker locker = getLocker().acquireLock();) {    
        	CERT_CHAIN_ELEMENT[] element = getCertChainElements(signCertContext);
        	if(element.length <= 0) return null;
        	CERT_CHAIN_ELEMENT certElem = element[0];
        	DATA_BLOB subject = certElem.pCertContext.pCertInfo.Subject;
        	// 2 = CERT_OID_NAME_STR
        	String subjectName = Crypt32Util.CertNameToStr(X509_ASN_ENCODING , 2 , subject );
        	X500Name name = new X500Name(subjectName);
    		return name;
        }
	}
    
    public static String getSerialNumber (CERT_CONTEXT.ByReference signCertContext) throws IOException {
        try(Locker locker = getLocker().acquireLock();) {    
        	CERT_CHAIN_ELEMENT[] element = getCertChainElements(signCertContext);
        	if(element.length <= 0) return null;
        	CERT_CHAIN_ELEMENT certElem = element[0];
        	return getCert(certElem).getSerialNumber().toString();
        }
	}

    public static void listCertProperties(CERT_CONTEXT.ByReference signCertContext) throws IOException {
    	int dwPropId = 0;
    	while((dwPropId = Crypt32.INSTANCE.CertEnumCertificateContextProperties(signCertContext, dwPropId)) > 0) {
    		// 11 = CERT_FRIENDLY_NAME_PROP_ID
    		if(dwPropId == 11) {
    			getProperty(signCertContext, dwPropId);
    		}
    	}
    	
    	
    }
    
    public static String getProperty(CERT_CONTEXT.ByReference signCertContext, int propId) throws IOException {
    	String property = null;
    	DATA_BLOB FriendlyName = new DATA_BLOB();
    	WinDef.DWORDByReference intByRef = new WinDef.DWORDByReference();
    	WinDef.DWORD dwPropId = new WinDef.DWORD(propId);
        try(Locker locker = getLocker().acquireLock();) {    
            if(Crypt32.INSTANCE.CertGetCertificateContextProperty (signCertContext, dwPropId, null, intByRef)) {
            	Memory propertyMemory = new Memory(  (intByRef.getValue().intValue() + 1) * Native.WCHAR_SIZE);
            	if(Crypt32.INSTANCE.CertGetCertificateContextProperty (signCertContext, dwPropId, propertyMemory, intByRef)) {
            		property = propertyMemory.getWideString(0);
            	} 
            }
        	
    		return property;
        }    	
    }
    
    public static CRYPT_KEY_PROV_INFO getProvider(CERT_CONTEXT.ByReference signCertContext) throws IOException {
    	WinDef.DWORDByReference intByRef = new WinDef.DWORDByReference();
    	// 2 = CERT_KEY_PROV_INFO_PROP_ID
    	int propId = 2;
    	WinDef.DWORD dwPropId = new WinDef.DWORD(propId);
        try(Locker locker = getLocker().acquireLock();) {    
            if(!Crypt32.INSTANCE.CertGetCertificateContextProperty (signCertContext, dwPropId, null, intByRef)) {
            	return null;
            }
           	Memory propertyMemory = new Memory(  (intByRef.getValue().intValue() + 1) * Native.WCHAR_SIZE);
           	if(!Crypt32.INSTANCE.CertGetCertificateContextProperty (signCertContext, dwPropId, propertyMemory, intByRef)) {
           		return null;
           	} 
           	CRYPT_KEY_PROV_INFO prop = Structure.newInstance(CRYPT_KEY_PROV_INFO.class, propertyMemory); 
           	prop.read();
    		return prop;
        }
    }
    
    public static LockerImpl getLocker() {
    	StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	if(stack.length > 2) {
    		System.out.println("trying acquire lock from " + stack[2].getClassName() + ":" + stack[2].getMethodName());
    	}
    	
    	return LockerImpl.get("windows.store");
    }
}
