/*
 * Declares the full set of operations a client can run against the centralized certificate and
 * signature service. These cover login and second-factor checks, stored PFX packages, signature
 * activation, certificate lookup, import and removal, key request generation, PIN and password
 * changes, personal data, signing and decryption. CentralClientFactory builds implementations that
 * differ only in how they obtain a session: from a long token, a user password, or a client
 * certificate. In the password-based implementation, login, checkMFA, verifyTOTP and createQr
 * throw CentralClientError with the server's error id when the server reports failure, instead of
 * returning a failed response.
 */
package anf.centralizados.client.client;

import anf.centralizados.core.gson.CloseSession.ResponseCloseSession;
import anf.centralizados.core.gson.DownloadCertsZip.ResponseDownloadCertsZip;
import anf.centralizados.core.gson.GetAllCounterInfo.ResponseGetAllCounterInfo;
import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseActivationResult;
import anf.centralizados.core.json.response.ResponseBoolean;
import anf.centralizados.core.json.response.ResponseByteArray;
import anf.centralizados.core.json.response.ResponseCreateVerificationCode;
import anf.centralizados.core.json.response.ResponseDownloadCert;
import anf.centralizados.core.json.response.ResponseGetAlias;
import anf.centralizados.core.json.response.ResponseGetCertificate;
import anf.centralizados.core.json.response.ResponseGetCertificateChain;
import anf.centralizados.core.json.response.ResponseGetCertificates;
import anf.centralizados.core.json.response.ResponseGetCountChangePassPin;
import anf.centralizados.core.json.response.ResponseGetCounterInfo;
import anf.centralizados.core.json.response.ResponseGetPersonalInformacion;
import anf.centralizados.core.json.response.ResponseGetPfx;
import anf.centralizados.core.json.response.ResponseGetSigStatus;
import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.ResponseInfoCert;
import anf.centralizados.core.json.response.ResponseInfoCertificate;
import anf.centralizados.core.json.response.impl.MFATypeResponse;

import com.renmetia.centralizados.enums.CertChainFormat;
import com.renmetia.centralizados.enums.CertFormat;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

public interface CentralClient {

	/**
	 * In the password client this throws CentralClientError unless the server reports both success
	 * and a true result, so returning normally means the credentials were accepted.
	 */
	public void login();

	/**
	 * The password client returns the whole MFATypeResponse only when it reports success;
	 * otherwise it throws CentralClientError.
	 */
	public MFATypeResponse checkMFA();

	/**
	 * The password client sends the user id, the stored password and the given code, and returns
	 * the server's boolean verdict; a failed call throws rather than returning false.
	 */
	public boolean verifyTOTP(String code);

	/**
	 * The password client returns the raw image bytes obtained by Base64-decoding the text result
	 * of the QR endpoint.
	 */
	public byte[] createQr();


	public Response loadPfx(byte[] pfx, String password, String name);

	public ResponseGetPfx getPfx(String appIdentifier, String password);

	public ResponseGetSigs getSigs();

	public ResponseGetSigStatus getSigStatus(String appIdentifier);

	public ResponseActivationResult activateSig(String appIdentifier, String smsCode, String password, String mail);


	public ResponseDownloadCert downloadCert(String appIdentifier);

	public Response notifyCertIssued(String appIdentifier);


	public ResponseInfoCert getInfoCert(String alias);

	public ResponseInfoCertificate getInfoCertificates();

	public ResponseGetCertificateChain getCertificateChain(String alias, CertChainFormat chainFormat);

	public ResponseGetCertificateChain getCertificateChain(String alias);

	public ResponseGetCertificates getCertificates(CertFormat certFormat);

	public ResponseGetCertificates getCertificates();

	public Response importCertificate(String alias, String format, String data, X509Certificate[] chain);

	public Response removeCertificate(String alias);

	public ResponseByteArray generateRequest(String sessionId, String keyAlias, String alias, X500Name certificatePrincipal, BigInteger serial,
			Date notBefore, Date notAfter, int keyUsage, ASN1Set extensions, String generator, String dnFormat);

    public ResponseGetCounterInfo getCounterInfo(String hintPhone);

    /**
     * PIN and PUK values are passed as char arrays, while the user password in changePassword is a
     * String.
     */
    public ResponseBoolean unlockPIN(String sessionId, char[] valuePUK, char[] valueOldPIN, String alias);


    public ResponseBoolean initUserPIN(String sessionId, String token, char[] valueOldPIN, char[] valuePIN);

    public ResponseBoolean changePIN(String sessionId, char[] valueOldPIN, char[] valuePIN1, char[] valuePIN2, String token);

    /**
     * In the password client, the stored password is replaced by the first argument only when the
     * response reports success and a true result, so later session requests keep using the old
     * password after a failed change.
     */
    public ResponseBoolean changePassword(String token, String newPassword);

    public ResponseGetPersonalInformacion getPersonalInformacion();

    public Response updatePersonalInformation(String name, String lastName, String address, String nationalIdentity, String email, String cellPhone, String secondLastname);

    public ResponseGetCountChangePassPin getCountChangePassPin();


    public ResponseBoolean decodeSig(String sessionId, String appIdentifier);

    public ResponseCreateVerificationCode createVerificationCode(String sessionId, String phone);

    public ResponseByteArray validateSmsCredential(String sessionId, String type, String valueSmsCode, String valueQrCode);

    public ResponseByteArray autenticateCert(String sessionId, String certUsername, String password, String responseNonce, String nonce, String hardwareName, String userCode, String key);

    public ResponseBoolean validatePin(String hintPhone, String password);


    public ResponseGetAlias getAliasV2();

    public ResponseGetCertificateChain getCertificateChainV2(String token);

    public void initCache();

    public void initCache(String[] alias);

    public void updateCache();

    public ResponseGetCertificateChain getCertificateChainV2Cache(String alias);

    public ResponseCloseSession closeSession(String sessionId);

    public ResponseGetAlias getAlias();

    /**
     * The PIN argument here is a char array, while decryptData below also takes its session id as
     * a char array and its password as a String.
     */
    public ResponseByteArray signData(String alias, byte[] data, String algorithm, char[] sigalgpin);

	public ResponseByteArray decryptData(String sigalgPassword, byte[] data, String alias, char[] sessionId);

    public ResponseDownloadCertsZip downloadCertsZip(Boolean isHierarchical);

    public ResponseBoolean validateToken();

    public ResponseGetCertificate getCertificate(String alias, CertFormat ofCertFormat);
    
    public ResponseGetCertificate getCertificate(String alias);
    
    public ResponseGetAllCounterInfo getAllCounterInfo();
}
