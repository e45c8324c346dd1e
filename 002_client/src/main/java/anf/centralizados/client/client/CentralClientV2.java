/*
 * Declares the second-generation client contract, built by CentralClientFactoryV2. It keeps most
 * certificate, PIN, signing and personal-data operations of CentralClient but has a narrower
 * surface. It has no TOTP, QR or MFA methods, no certificate cache methods and no session close,
 * and it adds existeUsuario. Its login declares a checked Exception, so callers must catch or
 * propagate it, unlike CentralClient.login.
 */
package anf.centralizados.client.client;

import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseActivationResult;
import anf.centralizados.core.json.response.ResponseBoolean;
import anf.centralizados.core.json.response.ResponseByteArray;
import anf.centralizados.core.json.response.ResponseCreateVerificationCode;
import anf.centralizados.core.json.response.ResponseDownloadCert;
import anf.centralizados.core.json.response.ResponseGetAlias;
import anf.centralizados.core.json.response.ResponseGetCertificateChain;
import anf.centralizados.core.json.response.ResponseGetCountChangePassPin;
import anf.centralizados.core.json.response.ResponseGetCounterInfo;
import anf.centralizados.core.json.response.ResponseGetPersonalInformacion;
import anf.centralizados.core.json.response.ResponseGetPfx;
import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.ResponseInfoCert;
import anf.centralizados.core.json.response.ResponseInfoCertificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

public interface CentralClientV2 {

    /**
     * Any failure during login surfaces as a checked Exception that the caller has to handle or
     * declare.
     */
    public void login() throws Exception;

    /**
     * Has no counterpart in CentralClient; the answer comes back as a ResponseBoolean rather than
     * a bare boolean.
     */
    public ResponseBoolean existeUsuario();


    public Response loadPfx(byte[] pfx, String password, String name);

    public ResponseGetPfx getPfx(String appIdentifier, String password);

    public ResponseGetSigs getSigs();

    public ResponseActivationResult activateSig(String appIdentifier, String smsCode, String password, String mail);

    public ResponseGetAlias getAlias();


    public ResponseDownloadCert downloadCert(String appIdentifier);

    /**
     * The parameter is named alias here, while the CentralClient method of the same name takes an
     * appIdentifier.
     */
    public Response notifyCertIssued(String alias);


    public ResponseInfoCert getInfoCert(String alias);

    public ResponseInfoCertificate getInfoCertificates();

    /**
     * Only the alias form exists here; there are no overloads taking a chain format.
     */
    public ResponseGetCertificateChain getCertificateChain(String alias);

    public Response importCertificate(String alias, String format, String data, X509Certificate[] chain);

    public Response removeCertificate(String alias);

    public ResponseByteArray generateRequest(String sessionId, String keyAlias, String alias, X500Name certificatePrincipal, BigInteger serial, Date notBefore, Date notAfter, int keyUsage, ASN1Set extensions, String generator, String dnFormat);

    public ResponseByteArray signData(String alias, byte[] data, String algorithm, char[] sigalgpin);

    public ResponseByteArray decryptData(String sigalgPassword, byte[] data, String alias, char[] sessionId);


    public ResponseGetCounterInfo getCounterInfo(String hintPhone);

    public ResponseBoolean unlockPIN(String sessionId, char[] valuePUK, char[] valueOldPIN, String alias);


    public ResponseBoolean initUserPIN(String sessionId, String token, char[] valueOldPIN, char[] valuePIN);

    /**
     * The last argument is a password here, where the CentralClient version of changePIN takes a
     * token.
     */
    public ResponseBoolean changePIN(String sessionId, char[] valueOldPIN, char[] valuePIN1, char[] valuePIN2, String password);
    
    /**
     * Takes a user id and a password, whereas the CentralClient version takes a token and a new
     * password.
     */
    public ResponseBoolean changePassword(String userId, String password);

    public ResponseGetPersonalInformacion getPersonalInformacion();

    /**
     * Accepts only name, last name, email and phone, compared with seven fields in the
     * CentralClient version.
     */
    public Response updatePersonalInformation(String name, String lastName, String email, String phone);

    public ResponseGetCountChangePassPin getCountChangePassPin();
    

    public ResponseBoolean decodeSig(String sessionId, String appIdentifier);

    public ResponseCreateVerificationCode createVerificationCode(String sessionId, String phone);
    
    public ResponseBoolean validateToken();

    public ResponseByteArray validateSmsCredential(String sessionId, String type, String valueSmsCode, String valueQrCode);

    public ResponseByteArray autenticateCert(String sessionId, String certUsername, String password, String responseNonce, String nonce, String hardwareName, String userCode, String key);

    public ResponseBoolean validatePin(String hintPhone, String password);
}
