package com.renmetia.cryptotoken.tkmanager.utils;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Crypt32 extends StdCallLibrary{
    
    Crypt32 INSTANCE = (Crypt32) Native.load("Crypt32",Crypt32.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean CryptProtectData(WinCrypt.DATA_BLOB pDataIn,
            String szDataDescr, 
            WinCrypt.DATA_BLOB pOptionalEntropy,
            Pointer pvReserved, 
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
            int dwFlags, 
            WinCrypt.DATA_BLOB pDataOut);
    
    boolean CryptUnprotectData(WinCrypt.DATA_BLOB pDataIn,
            PointerByReference ppszDataDescr,
            WinCrypt.DATA_BLOB pOptionalEntropy, 
            Pointer pvReserved,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, 
            int dwFlags,
            WinCrypt.DATA_BLOB pDataOut);
    
    boolean CertAddEncodedCertificateToSystemStore(String szStoreName, 
    Pointer pCertEncoded, int cbCertEncoded);
    
    WinCrypt.HCERTSTORE CertOpenSystemStore(Pointer hProv, String szSubSystemProtocol);
    
    boolean CryptSignMessage(WinCrypt.CRYPT_SIGN_MESSAGE_PARA pSignPara,
    boolean fDetachedSignature, int cToBeSigned, Pointer[] rgpbToBeSigned, 
    int[] rgcbToBeSigned, Pointer pbSignedBlob, 
    IntByReference pcbSignedBlob);
    
    boolean CryptVerifyMessageSignature(WinCrypt.CRYPT_VERIFY_MESSAGE_PARA pVerifyPara, 
    int dwSignerIndex, Pointer pbSignedBlob, int cbSignedBlob, 
    Pointer pbDecoded, IntByReference pcbDecoded, 
    PointerByReference ppSignerCert);
    
    boolean CertGetCertificateChain(WinCrypt.HCERTCHAINENGINE hChainEngine,
    WinCrypt.CERT_CONTEXT pCertContext, // Contains cert public key, alg and params
    WinBase.FILETIME pTime, WinCrypt.HCERTSTORE hAdditionalStore,
    WinCrypt.CERT_CHAIN_PARA pChainPara, int dwFlags, Pointer pvReserved,
    PointerByReference ppChainContext // *ret* CERT_CHAIN_CONTEXT
    );
    
    boolean CertFreeCertificateContext(WinCrypt.CERT_CONTEXT pct);

    WinCrypt.CERT_CONTEXT.ByReference CertDuplicateCertificateContext(WinCrypt.CERT_CONTEXT pCertContext);
    
    void CertFreeCertificateChain(WinCrypt.CERT_CHAIN_CONTEXT pa);
    
    boolean CertCloseStore(WinCrypt.HCERTSTORE hCertStore, int dwFlags);
    
    int CertNameToStr(int dwCertEncodingType, WinCrypt.DATA_BLOB pName, int dwStrType,
    Pointer psz,
    int csz);
    
    boolean CertVerifyCertificateChainPolicy(WTypes.LPSTR pszPolicyOID,
    WinCrypt.CERT_CHAIN_CONTEXT pChainContext, WinCrypt.CERT_CHAIN_POLICY_PARA pPolicyPara,
    WinCrypt.CERT_CHAIN_POLICY_STATUS pPolicyStatus);

    WinCrypt.CERT_CONTEXT.ByReference CertFindCertificateInStore(WinCrypt.HCERTSTORE hCertStore, int dwCertEncodingType,
    int dwFlags, int dwType, 
    Pointer pvPara, 
    WinCrypt.CERT_CONTEXT pPrevCertContext);
    
    WinCrypt.HCERTSTORE PFXImportCertStore(WinCrypt.DATA_BLOB pPFX, WTypes.LPWSTR szPassword, int dwFlags);
    
    boolean CertGetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, WinDef.DWORD dwPropId,
    Pointer pvData, WinDef.DWORDByReference pcbData);
    
    int CertEnumCertificateContextProperties(WinCrypt.CERT_CONTEXT pCertContext,int dwPropId);
    
    WinCrypt.CERT_CONTEXT.ByReference CertEnumCertificatesInStore(WinCrypt.HCERTSTORE hCertStore, 
    WinCrypt.CERT_CONTEXT.ByReference pPrevCertContext);
    
    boolean CertDeleteCertificateFromStore(WinCrypt.CERT_CONTEXT.ByReference pCertContext);
    
}
