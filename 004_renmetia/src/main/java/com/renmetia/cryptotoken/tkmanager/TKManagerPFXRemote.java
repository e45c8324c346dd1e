/*
 * Exposes a key store whose certificates and signatures live behind a RemoteHandler. The
 * constructor passes the client id and password to the handler's init. Alias-to-chain data is
 * fetched from the handler once and cached, and signing is forwarded to the handler. Verification
 * runs locally with the Bouncy Castle provider against the public key of the chain's end-entity
 * certificate. Many key, PIN and store-management operations do nothing or return null or false,
 * and importing a PFX file throws.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.usb.USB;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;

public final class TKManagerPFXRemote extends TKManagerAbstractStore {
   private RemoteHandler handler;
   private String clientId;
   private String password;
   /**
    * Map from alias to certificate chain, filled lazily from the handler; it stays null until the
    * first lookup and is fetched again whenever it is null or empty.
    */
   private Map<String, X509Certificate[]> cachedMap = null;

   public TKManagerPFXRemote(String clientId, String password, RemoteHandler handler) {
      this.handler = handler;
      this.clientId = clientId;
      this.password = password;
      // The handler's init runs at construction, before any alias lookup or signing call reaches
      // it.
      handler.init(clientId, password);
   }

   /**
    * The new handler is not initialised here and cachedMap is not cleared, so aliases from the
    * previous handler stay visible until the map is empty.
    */
   public void setHandler(RemoteHandler handler) {
      this.handler = handler;
   }

   /**
    * The client id doubles as the token serial number.
    */
   public String getSerialNumberToken() {
      return this.clientId;
   }

   public Enumeration<String> getAlias() {
      this.getCachedMap();
      return Collections.enumeration(this.cachedMap.keySet());
   }

   /**
    * An empty result is not kept as final: each later lookup asks the handler again until it
    * returns at least one alias.
    */
   private void getCachedMap() {
      if(this.cachedMap == null || this.cachedMap.isEmpty()) {
         this.cachedMap = this.handler.getAliases();
      }

   }

   public X509Certificate[] getCertificateChain(String alias) {
      this.getCachedMap();
      return this.cachedMap.get(alias);
   }

   public byte[] signData(String alias, byte[] data, String signAlgorithm) {
      // The stored password is sent as the PIN for every remote signature.
      return this.handler.signData(alias, data, signAlgorithm, this.password.toCharArray());
   }

   public byte[] signData(String alias, byte[] data, String signAlgorithm, char[] pin) {
      return this.handler.signData(alias, data, signAlgorithm, this.password.toCharArray());
   }

   public Provider getProvider() {
      return Security.getProvider("BC");
   }

   public X509Certificate getCertificate(String alias) {
      X509Certificate[] chain = this.getCertificateChain(alias);
      // getFinalCert gives the index of the end-entity certificate in the chain, or -1 when none
      // is found, in which case null is returned.
      int finalCert = CertUtils.getFinalCert(chain);
      return finalCert != -1?chain[finalCert]:null;
   }

   public boolean verifyData(String alias, byte[] data, byte[] signedData, String signAlgorithm) {
      return UtilsPki.verifyData(data, signedData, this.getCertificate(alias).getPublicKey(), signAlgorithm, this.getProvider());
   }

   public void importCertificate(String alias, X509Certificate[] certChain) {
   }

   public void removeCertificate(String alias) {
   }

   public KeyStore getKeyStore() {
      return null;
   }

   public KeyPair getKeyPair(String alias) {
      return null;
   }

   public KeyPair getKeyPair(String alias, char[] pin) {
      return null;
   }

   public X509Certificate[] convertCertificateArraytoX509CertificateArray(Certificate[] chain) {
      return CertUtils.toX509(chain);
   }

   /**
    * Returns true for an empty array and stops at the first element that is not an
    * X509Certificate.
    */
   public boolean isAllItemInstanceOfX509Certificate(Certificate[] certs) {
      boolean content = true;

      for(int i = 0; i < certs.length; ++i) {
         if(!(certs[i] instanceof X509Certificate)) {
            content = false;
            break;
         }
      }

      return content;
   }

   public String getPrPath() {
      return null;
   }

   public PrivateKey getPrivateKey2(String alias) {
      return null;
   }

   /**
    * An interrupted generation is logged and yields null instead of propagating.
    */
   public SecretKey generateSecretKey(int size) {
      try {
         return UtilsPki.generateSecretKey(size);
      } catch (InterruptedException e) {
         e.printStackTrace();
         return null;
      }
   }

   public X509Certificate createCertAndKeyPair(String CN, X500Name x500Name, BigInteger serialNumber, Date notBefore, Date notAfter, int keysize, char[] pass) throws PINLOCKEDException {
      return null;
   }

   public USB getUSB() {
      return null;
   }

   protected KeyPair generateKeyPair(int keysize) {
      return null;
   }

   public PrivateKey getPrivateKey(String alias) {
      return null;
   }

   public PrivateKey getPrivateKey(String alias, char[] pin) {
      return null;
   }

   public boolean containsAlias(String alias) {
      return false;
   }

   public LockerImpl getLocker() {
      // All instances share one lock named pfx-remote.
      return LockerImpl.get("pfx-remote");
   }

   public char[] getPIN(String alias) {
      return null;
   }

   public AuthInfoImpl getCounterInfo(String alias) {
      return null;
   }

   public String getName() {
      return "PFX-REMOTE";
   }

   public boolean unlockPIN(UnlockPINParams params) {
      return false;
   }

   public boolean initUserPIN(String alias, String puk, char[] transportPIN, char[] newPIN) {
      return false;
   }

   public String getNewValidAlias(X500Name x500Name) {
      return null;
   }

   /**
    * PFX import is rejected with ERR_OPERATION_NOT_SUPPORTED rather than returning an empty list.
    */
   public List<String> importPFX(File file, char[] password) {
      throw new ANFKeyStoreException("ERR_OPERATION_NOT_SUPPORTED");
   }

   /**
    * Every profile policy is accepted.
    */
   public boolean accept(ProfilePolicy profile) {
      return true;
   }

   public boolean isHSM() {
      return false;
   }

   public void saveStore() {
   }

   protected boolean writeSupported() {
      return true;
   }

   public boolean isSignatureStore() {
      return true;
   }

   public void reloadToken() {
   }

   public void resetToken() {
   }

   public boolean changePIN(String alias) {
      return false;
   }

   public boolean changePIN(String alias, char[] oldPassword, char[] newPIN, char[] newPUK) {
      return false;
   }

   public boolean canGenerateCertificateCount(int size) {
      return false;
   }

   public KeyPair _generateKeyPair(int keySize) {
      return null;
   }

   protected String getImportTitle(String alias) {
      // The title joins the configured importAlias text, the alias, the importAliasPFX text and
      // the name PFX-REMOTE.
      String p =  Confis.get().getString("importAlias") + alias + Confis.get().getString("importAliasPFX") + this.getName();
      return p;
   }
}
