/*
 * Client for a remote certificate and signing service, where most public methods build a JSON
 * request carrying userId and the session token and POST it through execute. Before each call,
 * execute asks the subclass's requestToken for a token, and it retries once with a forced token
 * when the server answers TOKEN_ERROR. Binary payloads are encoded with ENCODE on the way out, and
 * encoded results in the "Tmp" responses are decoded back into bytes or X509Certificate objects. A
 * second "v2" path sends raw HTTP with headers and DataOutputStream/DataInputStream framing. That
 * path fills a per-alias cache (aliass, certificates, certificatesHash), which initCache loads,
 * updateCache refreshes, and getAliasV2 and getCertificateChainV2Cache read without any network
 * call.
 */
package anf.centralizados.client.client.impl;

import anf.centralizados.client.client.CentralClient;
import anf.centralizados.client.client.error.CentralClientError;
import anf.centralizados.core.gson.CloseSession.RequestCloseSesison;
import anf.centralizados.core.gson.CloseSession.ResponseCloseSession;
import anf.centralizados.core.gson.DownloadCertsZip.RequestDownloadCertsZip;
import anf.centralizados.core.gson.DownloadCertsZip.ResponseDownloadCertsZip;
import anf.centralizados.core.gson.GetAllCounterInfo.RequestGetAllCounterInfo;
import anf.centralizados.core.gson.GetAllCounterInfo.ResponseGetAllCounterInfo;
import anf.centralizados.core.json.request.RequestActivateSig;
import anf.centralizados.core.json.request.RequestAutenticateCert;
import anf.centralizados.core.json.request.RequestChangePassword;
import anf.centralizados.core.json.request.RequestChangePin;
import anf.centralizados.core.json.request.RequestCreateVerificationCode;
import anf.centralizados.core.json.request.RequestDecodeSig;
import anf.centralizados.core.json.request.RequestDecryptData;
import anf.centralizados.core.json.request.RequestDownloadCert;
import anf.centralizados.core.json.request.RequestGenerateRequest;
import anf.centralizados.core.json.request.RequestGetCertificate;
import anf.centralizados.core.json.request.RequestGetCertificateChain;
import anf.centralizados.core.json.request.RequestGetCertificates;
import anf.centralizados.core.json.request.RequestGetCounterInfo;
import anf.centralizados.core.json.request.RequestGetInfoCert;
import anf.centralizados.core.json.request.RequestGetPersonalInformation;
import anf.centralizados.core.json.request.RequestGetPfx;
import anf.centralizados.core.json.request.RequestGetSigStatus;
import anf.centralizados.core.json.request.RequestImportCertificate;
import anf.centralizados.core.json.request.RequestLoadPfx;
import anf.centralizados.core.json.request.RequestNotifyCertIssued;
import anf.centralizados.core.json.request.RequestRemoveCertificate;
import anf.centralizados.core.json.request.RequestSignData;
import anf.centralizados.core.json.request.RequestUnlockPin;
import anf.centralizados.core.json.request.RequestUpdatePersonalInformationUser;
import anf.centralizados.core.json.request.RequestValidatePin;
import anf.centralizados.core.json.request.RequestValidateSmsCredential;
import anf.centralizados.core.json.request.RequestValidateToken;
import anf.centralizados.core.json.request.SimpleRequest;
import anf.centralizados.core.json.request.VerifyQRCodeRequest;
import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseActivationResult;
import anf.centralizados.core.json.response.ResponseBoolean;
import anf.centralizados.core.json.response.ResponseByteArray;
import anf.centralizados.core.json.response.ResponseByteArrayTmp;
import anf.centralizados.core.json.response.ResponseCreateVerificationCode;
import anf.centralizados.core.json.response.ResponseDownloadCert;
import anf.centralizados.core.json.response.ResponseGetAlias;
import anf.centralizados.core.json.response.ResponseGetCertificate;
import anf.centralizados.core.json.response.ResponseGetCertificateChain;
import anf.centralizados.core.json.response.ResponseGetCertificateChainTmp;
import anf.centralizados.core.json.response.ResponseGetCertificateTmp;
import anf.centralizados.core.json.response.ResponseGetCertificates;
import anf.centralizados.core.json.response.ResponseGetCertificatesTmp;
import anf.centralizados.core.json.response.ResponseGetCountChangePassPin;
import anf.centralizados.core.json.response.ResponseGetCounterInfo;
import anf.centralizados.core.json.response.ResponseGetPersonalInformacion;
import anf.centralizados.core.json.response.ResponseGetPfx;
import anf.centralizados.core.json.response.ResponseGetPfxTmp;
import anf.centralizados.core.json.response.ResponseGetSigStatus;
import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.ResponseInfoCert;
import anf.centralizados.core.json.response.ResponseInfoCertificate;
import anf.centralizados.core.json.response.StringResponse;
import anf.centralizados.core.json.response.impl.MFATypeResponse;
import anf.centralizados.core.json.response.impl.ResponseActivationResultImpl;
import anf.centralizados.core.json.response.impl.ResponseBooleanImpl;
import anf.centralizados.core.json.response.impl.ResponseByteArrayImpl;
import anf.centralizados.core.json.response.impl.ResponseByteArrayTmpImpl;
import anf.centralizados.core.json.response.impl.ResponseCreateVerificationCodeImpl;
import anf.centralizados.core.json.response.impl.ResponseDownloadCertImpl;
import anf.centralizados.core.json.response.impl.ResponseGetAliasImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificateChainImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificateChainTmpImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificateImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificateTmpImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificatesImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificatesTmpImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCountChangePassPinImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCounterInfoImpl;
import anf.centralizados.core.json.response.impl.ResponseGetPersonalInformacionImpl;
import anf.centralizados.core.json.response.impl.ResponseGetPfxImpl;
import anf.centralizados.core.json.response.impl.ResponseGetPfxTmpImpl;
import anf.centralizados.core.json.response.impl.ResponseGetSigStatusImpl;
import anf.centralizados.core.json.response.impl.ResponseGetSigsImpl;
import anf.centralizados.core.json.response.impl.ResponseImpl;
import anf.centralizados.core.json.response.impl.ResponseInfoCertImpl;
import anf.centralizados.core.json.response.impl.ResponseInfoCertificateImpl;
import anf.centralizados.core.json.response.obj.CertRequestInfoObj;
import anf.centralizados.core.json.response.obj.FullCertInfoObj;
import anf.centralizados.core.json.response.obj.InfoCertificateObj;
import anf.centralizados.core.json.response.obj.InfoChangePinObj;
import anf.centralizados.core.json.response.obj.ResponseSig;
import anf.centralizados.core.json.response.obj.impl.CertRequestInfoObjImpl;
import anf.centralizados.core.json.response.obj.impl.FullCertInfoObjImpl;
import anf.centralizados.core.json.response.obj.impl.InfoCertificateObjImpl;
import anf.centralizados.core.json.response.obj.impl.InfoChangePinObjImpl;
import anf.centralizados.core.json.response.obj.impl.ResponseSigImpl;

import com.renmetia.centralizados.converters.CertConverter;
import com.renmetia.centralizados.encoders.Encoder;
import com.renmetia.centralizados.encoders.X509CertificateEncoder;
import com.renmetia.centralizados.enums.CertChainFormat;
import com.renmetia.centralizados.enums.CertFormat;
import com.renmetia.centralizados.enums.EncodeType;
import com.renmetia.centralizados.error.NullResponseServerException;
import com.renmetia.centralizados.error.NullTokenException;
import com.renmetia.centralizados.error.ParseClientSideException;
import com.renmetia.centralizados.error.ServerErrorException;
import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.json.JSONFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Subclasses must implement requestToken. The retry logic reads this.token straight after
 * requestToken(true), so that method has to leave the token it obtained in the token field.
 */
public abstract class CentralClientGenericImpl extends AbstractClient implements CentralClient {

	public static final Logger log = LogManager.getLogger(CentralClientGenericImpl.class);

	/**
	 * Public and non-final, so changing it changes the encoding for every instance. Each request
	 * that carries it tells the server which encoding was used, and the same current value is then
	 * used to decode that call's result, so it must not change between sending a request and
	 * reading its response.
	 */
	public static EncodeType ENCODE = EncodeType.BASE64;

	/**
	 * This errorId value triggers one forced token refresh and a retry. The JSON path reads it
	 * from Response.getErrorId and the binary path reads it from the "errorId" response header.
	 */
	protected static final String TOKEN_ERROR = "TOKEN_ERROR";
	protected static final String UNKNOW_ERROR = "UNKNOW_ERROR";

	/**
	 * Sent as the user of every request. The JSON execute copies it into any request whose userId
	 * is still null, and the v2 methods send it as the "userId" header.
	 */
	protected String userId;
	/**
	 * Filled by the subclass's requestToken. It is copied into requests whose pass is null, and
	 * executeDirect sends it as the "pass" header.
	 */
	protected String token;

	/**
	 * Alias cache. getFullCertInfo and updateCache add or replace an alias in all three
	 * collections at once, so every alias here also has a chain in certificates and a hash in
	 * certificatesHash. Nothing in this class removes an entry.
	 */
	protected HashSet<String> aliass;
	protected HashMap<String, X509Certificate[]> certificates;
	/**
	 * The hash stored per alias is sent back by updateCache. It must be non-null for every cached
	 * alias, because DataOutputStream.writeUTF throws on null.
	 */
	protected HashMap<String, String> certificatesHash;

	/**
	 * 60000 is handed to AbstractClient as the timeout. executeDirect uses it as both the connect
	 * and read timeout of HttpURLConnection, which are in milliseconds, so the default is 60
	 * seconds each.
	 */
	protected CentralClientGenericImpl(String userId, String url) {
		this(userId, url, 60000);
	}

	protected CentralClientGenericImpl(String userId, String url, int timeout) {
		super(url, timeout);

		this.userId = userId;

		// Each interface is paired with its Impl class and passed to
		// JSONFactory.deserializeInterface before initFields runs and before any request can be
		// made. This repeats on every construction.
		JSONFactory.deserializeInterface(CertRequestInfoObj.class, CertRequestInfoObjImpl.class);
		JSONFactory.deserializeInterface(FullCertInfoObj.class, FullCertInfoObjImpl.class);
		JSONFactory.deserializeInterface(InfoCertificateObj.class, InfoCertificateObjImpl.class);
		JSONFactory.deserializeInterface(InfoChangePinObj.class, InfoChangePinObjImpl.class);
		JSONFactory.deserializeInterface(ResponseSig.class, ResponseSigImpl.class);

		initFields();
	}

	/**
	 * Protected and overridable. An override must still create the three cache collections,
	 * because most cache methods dereference them without a null check.
	 */
	protected void initFields() {
		this.aliass = new HashSet<String>();
		this.certificates = new HashMap<String, X509Certificate[]>();
		this.certificatesHash = new HashMap<String, String>();

		// Checking for the "BC" name first avoids registering a second BouncyCastle instance when
		// several clients are built in one JVM.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Shorthand that always requests a token before sending.
	 */
	protected <R extends SimpleRequest, T extends Response> T execute(final String endpoint, final R request,
			final Class<T> type) {
		return execute(endpoint, request, type, true);
	}

	/**
	 * Gets a token when asked, fills in missing credentials, then runs the POST through the
	 * private execute, which handles the single TOKEN_ERROR retry. The response is returned even
	 * when isSuccess is false; only transport failures become exceptions.
	 */
	protected <R extends SimpleRequest, T extends Response> T execute(final String endpoint, final R request,
			final Class<T> type, boolean requestToken) {

		AtomicReference<Exception> error = new AtomicReference<Exception>();

		if (requestToken) {
			requestToken(false);
		}
		// Only null fields are filled. Callers that set userId or pass themselves, such as
		// closeSession and getAlias, keep their own values.
		if (request.userId == null)
			request.userId = this.userId;
		if (request.pass == null)
			request.pass = this.token;

		// Supplier cannot throw checked exceptions, so a failure inside handleRequest is logged,
		// stored in error and turned into a null result. The same supplier is called again if a
		// retry happens.
		T resp = execute(request, () -> {
			try {
				return handleRequest(endpoint, request, type, null, "POST", null);
			} catch (Exception e) {
				log.error("error endpoint " + endpoint, e);
				error.set(e);
				return null;
			}
		});

		// Reached with an error only when the retry failed. A failed first attempt returns null,
		// and the private execute has already thrown NullResponseServerException without a cause
		// in that case.
		if (error.get() != null) {
			throw new NullResponseServerException(error.get());
		}

		return resp;
	}

	/**
	 * Runs the supplier once. On a failed response whose errorId is TOKEN_ERROR, it forces a new
	 * token and runs the supplier exactly one more time. The second response is returned as is: it
	 * is not checked for null and is not retried, even if it is another TOKEN_ERROR.
	 */
	private <R extends SimpleRequest, T extends Response> T execute(final R request, final Supplier<T> consumer) {
		T response = consumer.get();
		if (response == null)
			throw new NullResponseServerException();
		// The null check on getErrorId must come before equals so that failures without an errorId
		// simply fall through and are returned.
		if (!response.isSuccess() && response.getErrorId() != null && response.getErrorId().equals(TOKEN_ERROR)) {
			if (token != null && token.length() == 64) {
				// a 64-character token is not requested again
				return response;
			}

			requestToken(true);
			// The supplier captured this same request object, so updating pass here is what makes
			// the retry carry the new token instead of the rejected one.
			request.pass = token;
			response = consumer.get();
		}

		return response;
	}

	protected abstract void requestToken(boolean force);

	/**
	 * Unlike most methods here, a failed response is not returned; its errorId becomes the message
	 * of a CentralClientError.
	 */
	@Override
	public MFATypeResponse checkMFA() {
		MFATypeResponse response = execute("/centralizados/api/mfa-type", new SimpleRequest(userId, null),
                MFATypeResponse.class);
		if (response.isSuccess()) {
			return response;
		}else {
			throw new CentralClientError(response.getErrorId());
		}
	}

	@Override
	public byte[] createQr() {
		StringResponse response = execute("/centralizados/api/totp/qrcode", new SimpleRequest(userId, null),
				StringResponse.class);
		if (response.isSuccess()) {
			// Decoded with Base64 directly rather than through ENCODE, so this result is always
			// expected as standard Base64 whatever ENCODE is set to.
			return Base64.getDecoder().decode(response.getResult());
		} else {
			throw new CentralClientError(response.getErrorId());
		}
	}

	@Override
    public boolean verifyTOTP(String code) {
        ResponseBoolean response = execute("/centralizados/api/totp/verify", new VerifyQRCodeRequest(userId, null, code),
                ResponseBooleanImpl.class);
        if (response.isSuccess()) {
            return response.isResult();
        }else {
        	throw new CentralClientError(response.getErrorId());
        }
    }

	/**
	 * Throws both when the call fails and when it succeeds with a false result. Nothing is
	 * returned on success.
	 */
	@Override
	public void login() {
		SimpleRequest request = new SimpleRequest(userId, null);

		ResponseBoolean response = execute("/centralizados/api/login", request, ResponseBooleanImpl.class);

		if (!response.isSuccess() || !response.isResult()) {
			throw new CentralClientError("No se han podido verificar las credenciales del usuario.");
		}
	}

	/**
	 * The PFX bytes are encoded with ENCODE and sent with the pin and puk. A null array or an
	 * encoding failure raises ParseClientSideException before any network call.
	 */
	@Override
	public Response loadPfx(byte[] data, String pin, String puk) {
		if (data == null)
			throw new ParseClientSideException();

		String e = null;
		try {
			e = Encoder.encode(data, ENCODE);
		} catch (Exception ex) {
			log.catching(ex);
			throw new ParseClientSideException();
		}

		RequestLoadPfx request = new RequestLoadPfx(userId, null, pin, puk, e, ENCODE);
		return execute("/centralizados/api/load-pfx/", request, ResponseImpl.class);
	}

	/**
	 * Follows the Tmp pattern used throughout this class: the server returns the result as an
	 * encoded string, and it is copied into a new response object with the decoded bytes. On
	 * failure only success and errorId are copied and the result stays unset.
	 */
	@Override
	public ResponseGetPfx getPfx(String pin, String alias) {
		RequestGetPfx request = new RequestGetPfx(userId, null, pin, alias, ENCODE);

		ResponseGetPfxTmp tmp = execute("/centralizados/api/get-pfx/", request, ResponseGetPfxTmpImpl.class);
		ResponseGetPfxImpl res = new ResponseGetPfxImpl();

		res.setSuccess(tmp.isSuccess());

		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			// A decoding failure throws ParseClientSideException instead of returning a failed
			// response, so callers see two different failure styles.
			res.setResult(Encoder.decode(tmp.getResult(), ENCODE));
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseGetSigs getSigs() {
		SimpleRequest request = new SimpleRequest(userId, null);
		return execute("/centralizados/api/get-sigs/", request, ResponseGetSigsImpl.class);
	}

	@Override
	public ResponseGetSigStatus getSigStatus(final String localizador) {
		RequestGetSigStatus request = new RequestGetSigStatus(userId, null, localizador);
		return execute("/centralizados/api/get-sig-status/", request, ResponseGetSigStatusImpl.class);
	}

	@Override
	public ResponseActivationResult activateSig(final String localizador, final String passSig, final String pin,
			final String puk) {
		RequestActivateSig request = new RequestActivateSig(userId, null, pin, puk, localizador, passSig);
		return execute("/centralizados/api/activate-sig/", request, ResponseActivationResultImpl.class);
	}

	@Override
	public ResponseDownloadCert downloadCert(final String alias) {
		RequestDownloadCert request = new RequestDownloadCert(userId, null, alias);
		return execute("/centralizados/api/download-cert/", request, ResponseDownloadCertImpl.class);
	}

	/**
	 * The request is built without a pass value, so execute supplies this.token.
	 */
	@Override
	public Response notifyCertIssued(final String localizador) {
		RequestNotifyCertIssued request = new RequestNotifyCertIssued(userId, localizador);
		return execute("/centralizados/api/notify-cert-issued/", request, ResponseImpl.class);
	}

	@Override
	public ResponseInfoCert getInfoCert(final String alias) {
		RequestGetInfoCert request = new RequestGetInfoCert(userId, null, alias);

		return execute("/centralizados/api/get-info-cert/", request, ResponseInfoCertImpl.class);
	}

	@Override
	public ResponseInfoCertificate getInfoCertificates() {
		SimpleRequest request = new SimpleRequest(userId, null);

		return execute("/centralizados/api/get-info-certificates/", request, ResponseInfoCertificateImpl.class);
	}

	/**
	 * Asks the server to encode the chain in the given format and rebuilds X509Certificate objects
	 * from it. Any certificate that fails to parse aborts the whole call with
	 * ParseClientSideException.
	 */
	@Override
	public ResponseGetCertificateChain getCertificateChain(String alias, CertChainFormat certFormat) {
		RequestGetCertificateChain request = new RequestGetCertificateChain(userId, null, alias, ENCODE, certFormat);

		ResponseGetCertificateChainTmp tmp = execute("/centralizados/api/get-certificate-chain/", request,
				ResponseGetCertificateChainTmpImpl.class);
		ResponseGetCertificateChainImpl res = new ResponseGetCertificateChainImpl();

		res.setSuccess(tmp.isSuccess());

		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			// For PEM and DER, each array element holds one encoded certificate, and the result
			// keeps the server's order.
			if (certFormat == CertChainFormat.PEM) {
				X509Certificate[] certs = new X509Certificate[tmp.getResult().length];
				for (int i = 0; i < certs.length; i++) {
					certs[i] = CertConverter.fromPEM(Encoder.decode(tmp.getResult()[i], ENCODE));
				}
				res.setResult(certs);
			} else if (certFormat == CertChainFormat.DER) {
				X509Certificate[] certs = new X509Certificate[tmp.getResult().length];
				for (int i = 0; i < certs.length; i++) {
					certs[i] = CertConverter.fromDER(Encoder.decode(tmp.getResult()[i], ENCODE));
				}
				res.setResult(certs);
			} else {
				// Any other format, including PKCS7 and null, takes only element 0 as a PKCS#7
				// bundle, and CertConverter.fromPKCS7 builds the whole array from it.
				res.setResult(CertConverter.fromPKCS7(Encoder.decode(tmp.getResult()[0], ENCODE)));
			}
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseGetCertificateChain getCertificateChain(String alias) {
		// The single-argument form defaults to the PKCS7 path.
		return getCertificateChain(alias, CertChainFormat.PKCS7);
	}

	/**
	 * Decodes every returned entry and parses it as PEM when PEM was requested, and as DER for
	 * every other format value.
	 */
	@Override
	public ResponseGetCertificates getCertificates(CertFormat certFormat) {
		RequestGetCertificates request = new RequestGetCertificates(userId, null, ENCODE, certFormat);

		ResponseGetCertificatesTmp tmp = execute("/centralizados/api/get-certificates/", request,
				ResponseGetCertificatesTmpImpl.class);
		ResponseGetCertificatesImpl res = new ResponseGetCertificatesImpl();

		res.setSuccess(tmp.isSuccess());

		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		res.setSuccess(tmp.isSuccess());
		// Certificates are appended in the server's order. If any one fails to decode, no partial
		// list is returned.
		res.setResult(new LinkedList<X509Certificate>());

		int i = 0;
		try {
			for (i = 0; i < tmp.getResult().size(); i++) {
				byte[] data = Encoder.decode(tmp.getResult().get(i), ENCODE);
				if (certFormat == CertFormat.PEM) {
					res.getResult().add(CertConverter.fromPEM(data));
				} else {
					res.getResult().add(CertConverter.fromDER(data));
				}
			}
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseGetCertificates getCertificates() {
		return getCertificates(CertFormat.DER);
	}

	/**
	 * Each certificate in the chain is encoded with ENCODE before sending. A null array or an
	 * encoding failure stops the call on the client side.
	 */
	@Override
	public Response importCertificate(final String pin, final String puk, final String alias,
			final X509Certificate[] certs) {
		if (certs == null)
			throw new ParseClientSideException();

		String[] res = null;
		try {
			res = X509CertificateEncoder.encode(certs, ENCODE);
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		RequestImportCertificate request = new RequestImportCertificate(userId, null, pin, puk, alias, res, ENCODE);
		return execute("/centralizados/api/import-certificate/", request, ResponseImpl.class);
	}

	@Override
	public Response removeCertificate(final String alias) {
		RequestRemoveCertificate request = new RequestRemoveCertificate(userId, null, alias);
		return execute("/centralizados/api/remove-certificate/", request, ResponseImpl.class);
	}

	/**
	 * Serial, subject name, attributes and both dates must be non-null and are checked before
	 * anything is encoded. Pin, puk, alias, signAlias and signAlg are passed on unchecked. The
	 * returned bytes are the server's result decoded with ENCODE.
	 */
	@Override
	public ResponseByteArray generateRequest(String pin, String puk, String alias, X500Name x500Name,
			BigInteger serial, Date notBefore, Date notAfter, int keySize, ASN1Set attributes, String signAlias,
			String signAlg) {
		if (serial == null)
			throw new ParseClientSideException();
		if (x500Name == null)
			throw new ParseClientSideException();
		if (attributes == null)
			throw new ParseClientSideException();
		if (notBefore == null)
			throw new ParseClientSideException();
		if (notAfter == null)
			throw new ParseClientSideException();
		// Only the calendar day is sent. A notAfter at 23:59 on some day is formatted as that
		// day's yyyy-MM-dd string, in the JVM's default time zone, and the time of day is dropped.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		String x500NameS = null;
		String attributesS = null;
		String serialS = null;
		String notBeforeL = null;
		String notAfterL = null;
		try {
			x500NameS = Encoder.encode(x500Name.getEncoded(), ENCODE);
			attributesS = Encoder.encode(attributes.getEncoded(), ENCODE);
			// BigInteger.toByteArray gives big-endian two's complement bytes. A serial of 255
			// therefore encodes as the two bytes 0x00 0xFF, the leading zero keeping it positive.
			serialS = Encoder.encode(serial.toByteArray(), ENCODE);
			notBeforeL = format.format(notBefore);
			notAfterL = format.format(notAfter);
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		RequestGenerateRequest request = new RequestGenerateRequest(userId, null, pin, puk, alias, signAlias, signAlg,
				x500NameS, serialS, notBeforeL, notAfterL, keySize, attributesS, ENCODE);

		ResponseByteArrayTmp tmp = execute("/centralizados/api/generate-request/", request,
				ResponseByteArrayTmpImpl.class);
		ResponseByteArrayImpl res = new ResponseByteArrayImpl();

		res.setSuccess(tmp.isSuccess());

		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			res.setResult(Encoder.decode(tmp.getResult(), ENCODE));
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseGetCounterInfo getCounterInfo(final String alias) {
		RequestGetCounterInfo request = new RequestGetCounterInfo(userId, null, alias);

		return execute("/centralizados/api/get-counter-info/", request, ResponseGetCounterInfoImpl.class);
	}

	/**
	 * The puk and newPin arrays are converted with new String, so both must be non-null. The
	 * server call is the same shape as the other JSON endpoints.
	 */
	@Override
	public ResponseBoolean unlockPIN(final String alias, final char[] puk, final char[] newPin, final String code) {
		RequestUnlockPin request = new RequestUnlockPin(userId, null, alias, new String(puk), new String(newPin), code);
		return execute("/centralizados/api/unlock-pin/", request, ResponseBooleanImpl.class);
	}

	@Override
	public ResponseBoolean changePIN(final String alias, final char[] old, final char[] newPIN, final char[] puk,
			final String code) {
		// old, newPIN and puk must all be non-null, since each is wrapped with new String.
		RequestChangePin request = new RequestChangePin(userId, null, alias, new String(old), new String(newPIN),
				new String(puk), code);
		return execute("/centralizados/api/change-pin/", request, ResponseBooleanImpl.class);
	}

	@Override
	public ResponseBoolean changePassword(final String newPassword, final String code) {
		RequestChangePassword request = new RequestChangePassword(userId, null, newPassword, code);
		return execute("/centralizados/api/change-password/", request, ResponseBooleanImpl.class);
	}

	/**
	 * No server call is made. The method always builds a successful response with result true,
	 * whatever arguments are passed.
	 */
	@Override
	public ResponseBoolean initUserPIN(final String alias, final String certSerialNumber, final char[] pukArray,
			final char[] pinArray) {
		ResponseBoolean response = new ResponseBooleanImpl();
		response.setSuccess(true);
		response.setResult(true);
		return response;
	}

	@Override
	public ResponseGetPersonalInformacion getPersonalInformacion() {
		RequestGetPersonalInformation request = new RequestGetPersonalInformation(userId, null);

		return execute("/centralizados/api/get-personal-information/", request,
				ResponseGetPersonalInformacionImpl.class);
	}

	@Override
	public Response updatePersonalInformation(final String mail, final String phoneNumber, final String idioma,
			final String nombre, final String apellidos, final String alias, final String code) {
		RequestUpdatePersonalInformationUser request = new RequestUpdatePersonalInformationUser(userId, null, mail,
				phoneNumber, alias, idioma, nombre, apellidos, code);
		return execute("/centralizados/api/update-personal-information/", request, ResponseImpl.class);
	}

	@Override
	public ResponseGetCountChangePassPin getCountChangePassPin() {
		SimpleRequest request = new SimpleRequest(userId, null);

		return execute("/centralizados/api/get-count-change-pass-pin/", request,
				ResponseGetCountChangePassPinImpl.class);
	}

	@Override
	public ResponseBoolean decodeSig(final String localizador, final String passSig) {
		RequestDecodeSig request = new RequestDecodeSig(userId, null, localizador, passSig);
		return execute("/centralizados/api/decode-sig/", request, ResponseBooleanImpl.class);
	}

	@Override
	public ResponseCreateVerificationCode createVerificationCode(String mail, String phoneNumber) {
		RequestCreateVerificationCode request = new RequestCreateVerificationCode(userId, null, mail, phoneNumber);
		return execute("/centralizados/api/create-verification-code/", request,
				ResponseCreateVerificationCodeImpl.class);
	}

	/**
	 * Returns the server's encoded result decoded with ENCODE. Failures come back as a failed
	 * response, and decode errors as ParseClientSideException.
	 */
	@Override
	public ResponseByteArray validateSmsCredential(final String code, final String alias, final String pin,
			final String retoFirma) {
		RequestValidateSmsCredential request = new RequestValidateSmsCredential(userId, null, code, alias, pin,
				retoFirma, ENCODE);

		ResponseByteArrayTmp tmp = execute("/centralizados/api/validate-sms-credential/", request,
				ResponseByteArrayTmpImpl.class);

		ResponseByteArrayImpl res = new ResponseByteArrayImpl();

		res.setSuccess(tmp.isSuccess());

		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			res.setResult(Encoder.decode(tmp.getResult(), ENCODE));
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseByteArray autenticateCert(final String alias, final String pin, final String retoFirma,
			final String url, final String appName, final String appVersion, final String ip,
			final String computerSerialNumber) {
		// All parameters are forwarded unchanged in the request. The result bytes are decoded the
		// same way as in validateSmsCredential.
		RequestAutenticateCert request = new RequestAutenticateCert(userId, null, alias, pin, retoFirma, url, appName,
				appVersion, ip, computerSerialNumber, ENCODE);

		ResponseByteArrayTmp tmp = execute("/centralizados/api/autenticate-cert/", request,
				ResponseByteArrayTmpImpl.class);

		ResponseByteArrayImpl res = new ResponseByteArrayImpl();

		res.setSuccess(tmp.isSuccess());

		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			res.setResult(Encoder.decode(tmp.getResult(), ENCODE));
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseBoolean validatePin(String alias, String pin) {
		RequestValidatePin request = new RequestValidatePin(userId, null, alias, pin);

		return execute("/centralizados/api/validate-pin/", request, ResponseBooleanImpl.class);
	}

	/**
	 * Reads only the local cache, so the list is empty until initCache or updateCache has stored
	 * aliases. Its order follows HashSet iteration, not the server's order.
	 */
	@Override
	public ResponseGetAlias getAliasV2() {
		List<String> result = new ArrayList<String>();

		for (String alias : this.aliass) {
			result.add(alias);
		}

		return new ResponseGetAliasImpl(result, true, null);
	}

	/**
	 * Binary counterpart of the JSON execute: it gets a token, POSTs raw bytes with headers and
	 * returns the body bytes. Server errors are reported as exceptions instead of response
	 * objects.
	 */
	private byte[] execute(final String endpoint, final byte[] requestContent, Map<String, String> headers) {
		requestToken(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, String> headersOut = new TreeMap<String, String>();

		int code = executeDirect(endpoint, requestContent, headers, out, headersOut);

		// executeDirect returns -1 when the connection fails before a status is read, which also
		// ends up here as ServerErrorException(-1).
		if (code != 200) {
			throw new ServerErrorException(code);
		}

		String error = headersOut.get("errorId");

		// Same single-retry rule as the JSON path, except that the error is signalled by the
		// "errorId" response header.
		if (error != null && error.equals(TOKEN_ERROR)) {
			requestToken(true);

			code = executeDirect(endpoint, requestContent, headers, out, headersOut);

			if (code != 200) {
				throw new ServerErrorException(code);
			}

			error = headersOut.get("errorId");
		}

		// Any other errorId header becomes a RuntimeException whose message is that id.
		// getCertificateChainV2 later copies that message into its response.
		if (error != null) {
			throw new RuntimeException(error);
		}

		byte[] resp = out.toByteArray();
		return resp;
	}

	/**
	 * @return StatusCode or -1 if error
	 */
	protected int executeDirect(String endpoint, byte[] input, Map<String, String> headersIn, OutputStream output,
			Map<String, String> headersOut) {
		// Seeding the key is what makes the header loop below fetch "errorId". Only keys already
		// present in headersOut are filled, and a missing header leaves the value null.
		headersOut.put("errorId", null);
		HttpURLConnection conn = null;
		// Mutates the caller's map, so the current token is always sent as the "pass" header,
		// including on the retry after a forced refresh.
		headersIn.put("pass", token);
		int responseCode = -1;
		try {
			URL u = new URL(this.url + endpoint);

			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout((int) this.timeout);
			conn.setReadTimeout((int) this.timeout);
			conn.setDoOutput(true);
			for (Map.Entry<String, String> entry : headersIn.entrySet())
				conn.addRequestProperty(entry.getKey(), entry.getValue());

			if (input != null) {
				IOUtils.write(input, conn.getOutputStream());
			}

			// getResponseCode sends the request and reads the status. An exception thrown before
			// this point leaves responseCode at -1.
			responseCode = conn.getResponseCode();

			for (Map.Entry<String, String> entry : headersOut.entrySet()) {
				entry.setValue(conn.getHeaderField(entry.getKey()));
			}

			// The body is copied only on status 200. For other codes the output stream stays as it
			// was.
			if (responseCode == 200 && output != null) {
				IOUtils.copy(conn.getInputStream(), output);
			}
		} catch (RuntimeException e) {
			log.catching(e);
			throw e;
		} catch (Exception e) {
			log.catching(e);
			return responseCode;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return responseCode;
	}

	/**
	 * Fetches a chain through the binary v2 endpoint, with userId and alias sent as headers and no
	 * body. Any failure ends in a response whose errorId is the exception message; success is set
	 * to true only after every certificate has parsed.
	 */
	@Override
	public ResponseGetCertificateChain getCertificateChainV2(String alias) {
		Map<String, String> headersIn = new TreeMap<String, String>();
		headersIn.put("userId", userId);
		headersIn.put("alias", alias);

		final ResponseGetCertificateChain response = new ResponseGetCertificateChainImpl();

		try {
			byte[] resp = execute("/centralizados/v2/get-certificate-chain/", null, headersIn);

			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(resp)));) {

				// Body layout: an int count, then for each certificate an int byte length followed
				// by that many PEM bytes.
				int countCerts = in.readInt();
				X509Certificate[] certs = new X509Certificate[countCerts];

				for (int i = 0; i < countCerts; i++) {
					int size = in.readInt();
					byte[] buffer = new byte[size];
					in.read(buffer);
					certs[i] = CertConverter.fromPEM(buffer);
				}
				response.setResult(certs);
				response.setSuccess(true);
			} catch (Exception e2) {
				log.catching(e2);
				throw new ParseClientSideException();
			}
		} catch (Exception e) {
			response.setErrorId(e.getMessage());
		}

		return response;
	}

	@Override
	public void initCache() {
		initCache(null);
	}

	@Override
	public void initCache(String[] aliases) {
		// An absent alias list is passed through as a null array, which getFullCertInfo treats as
		// zero aliases.
		getFullCertInfo(aliases);
	}

	/**
	 * Sends the requested aliases and stores every alias, hash and PEM chain from the reply in the
	 * three cache collections. Errors are logged and swallowed, so callers are not told when the
	 * cache was not filled.
	 */
	private void getFullCertInfo(String... aliases) {
		Map<String, String> headersIn = new TreeMap<String, String>();
		headersIn.put("userId", userId);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Closing the DataOutputStream at the end of the try flushes its BufferedOutputStream into
		// stream. stream.toByteArray must only be read after that, or the body could be empty or
		// cut short.
		try (final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));) {
			// An absent or empty alias list is sent as a count of 0 with no names following.
			if (aliases == null || aliases.length == 0) {
				out.writeInt(0);
			} else {
				out.writeInt(aliases.length);
				for (String alias : aliases) {
					out.writeUTF(alias);
				}
			}
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		try {
			byte[] resp = execute("/centralizados/v2/get-full-cert-info/", stream.toByteArray(), headersIn);

			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(resp)));) {
				// Reply layout for each of countAliass entries: a UTF alias, a UTF hash, an int
				// certificate count, then for each certificate an int length and its PEM bytes.
				int countAliass = in.readInt();

				for (int i = 0; i < countAliass; i++) {
					String alias = in.readUTF();
					String hash = in.readUTF();
					int countCerts = in.readInt();
					X509Certificate[] certs = new X509Certificate[countCerts];

					for (int j = 0; j < countCerts; j++) {
						int size = in.readInt();
						byte[] buffer = new byte[size];
						in.read(buffer);
						certs[j] = CertConverter.fromPEM(buffer);
					}
					// Each alias is stored as soon as its chain has parsed, so a failure partway
					// through leaves the earlier aliases cached and the later ones missing.
					this.aliass.add(alias);
					this.certificates.put(alias, certs);
					this.certificatesHash.put(alias, hash);
				}
			} catch (Exception e2) {
				log.catching(e2);
				throw new ParseClientSideException();
			}
		} catch (Exception e) {
			log.catching(e);
		}
	}

	/**
	 * Sends every cached alias with its stored hash, and merges whatever aliases, hashes and
	 * chains the reply lists into the cache. The request and reply layouts match getFullCertInfo
	 * apart from the hash sent per alias. As there, errors are logged and swallowed.
	 */
	@Override
	public void updateCache() {
		Map<String, String> headersIn = new TreeMap<String, String>();
		headersIn.put("userId", userId);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try (final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));) {
			if (this.aliass == null || this.aliass.isEmpty()) {
				out.writeInt(0);
			} else {
				out.writeInt(this.aliass.size());

				for (String alias : this.aliass) {
					out.writeUTF(alias);
					// A cached alias without a hash would make writeUTF throw, which becomes
					// ParseClientSideException. The cache rule that all three collections are
					// updated together prevents this.
					out.writeUTF(this.certificatesHash.get(alias));
				}
			}
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		try {
			byte[] resp = execute("/centralizados/v2/update-full-cert-info/", stream.toByteArray(), headersIn);

			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(resp)));) {
				int countAliass = in.readInt();

				for (int i = 0; i < countAliass; i++) {
					String alias = in.readUTF();
					String hash = in.readUTF();
					int countCerts = in.readInt();
					X509Certificate[] certs = new X509Certificate[countCerts];

					for (int j = 0; j < countCerts; j++) {
						int size = in.readInt();
						byte[] buffer = new byte[size];
						in.read(buffer);
						certs[j] = CertConverter.fromPEM(buffer);
					}
					// Entries listed in the reply replace the cached ones. Aliases the reply omits
					// keep their old chain and hash.
					this.aliass.add(alias);
					this.certificates.put(alias, certs);
					this.certificatesHash.put(alias, hash);
				}
			} catch (Exception e2) {
				log.catching(e2);
				throw new ParseClientSideException();
			}
		} catch (Exception e) {
			log.catching(e);
		}
	}

	/**
	 * Answers from the cache only. An alias that is not cached gives a failed response with
	 * errorId "PFX_NOT_EXISTS_ERROR", and a cached alias whose chain is null throws
	 * NullResponseServerException.
	 */
	@Override
	public ResponseGetCertificateChain getCertificateChainV2Cache(String alias) {
		final ResponseGetCertificateChain response = new ResponseGetCertificateChainImpl();
		if (!this.aliass.contains(alias)) {
			response.setSuccess(false);
			response.setErrorId("PFX_NOT_EXISTS_ERROR");
			return response;
		}

		response.setResult(this.certificates.get(alias));

		if (response.getResult() == null)
			throw new NullResponseServerException();

		response.setSuccess(true);

		return response;
	}

	@Override
	public ResponseCloseSession closeSession(String pass) {
		// When pass is null, this.token goes into the request's token field. execute then also
		// fills the still-null pass with this.token, so both fields carry the current token. A
		// given pass is sent in pass only.
		RequestCloseSesison request = new RequestCloseSesison(userId);

		if (pass == null)
			request.token = this.token;
		else
			request.pass = pass;

		return execute("/centralizados/api/close-session/", request, ResponseCloseSession.class);
	}

	/* BEGIN CALL API */

	@Override
	public ResponseGetAlias getAlias() {
		// The token is set when the request is built, so execute's null fill does not replace it
		// with the value its own requestToken call may have just produced.
		SimpleRequest request = new SimpleRequest(userId, token);
		return execute("/centralizados/api/get-alias/", request, ResponseGetAliasImpl.class);
	}

	@Override
	public ResponseByteArray signData(String alias, byte[] data, String signAlgorithm, char[] pin) {
		if (data == null)
			throw new ParseClientSideException();

		String dataS = null;
		try {
			dataS = Encoder.encode(data, ENCODE);
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		// The pin is optional here: a null array is sent as a null pin.
		String pinS = (pin != null) ? new String(pin) : null;
		// As in getAlias, pass is taken from this.token at construction, before execute calls
		// requestToken.
		RequestSignData request = new RequestSignData(userId, token, dataS, pinS, alias, signAlgorithm, ENCODE);
		ResponseByteArrayTmp tmp = execute("/centralizados/api/sign-data/", request, ResponseByteArrayTmpImpl.class);

		ResponseByteArrayImpl res = new ResponseByteArrayImpl();
		res.setSuccess(tmp.isSuccess());
		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			res.setResult(Encoder.decode(tmp.getResult(), ENCODE));
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseByteArray decryptData(String alias, byte[] encryptedData, String algorithm, char[] pin) {
		if (encryptedData == null)
			throw new ParseClientSideException();

		String encryptedDataS = null;
		try {
			encryptedDataS = Encoder.encode(encryptedData, ENCODE);
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		// The pin must be non-null here, unlike in signData, because it is wrapped with new String
		// without a check.
		String pinS = new String(pin);
		RequestDecryptData request = new RequestDecryptData(userId, null, encryptedDataS, pinS, alias, algorithm,
				ENCODE);
		ResponseByteArrayTmp tmp = execute("/centralizados/api/decrypt-data/", request, ResponseByteArrayTmpImpl.class);

		ResponseByteArrayImpl res = new ResponseByteArrayImpl();
		res.setSuccess(tmp.isSuccess());
		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			res.setResult(Encoder.decode(tmp.getResult(), ENCODE));
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseDownloadCertsZip downloadCertsZip(final Boolean chain) {
		// A null chain flag is passed on unchanged, since it is a Boolean rather than a boolean.
		RequestDownloadCertsZip request = new RequestDownloadCertsZip(userId, token, chain);
		return execute("/centralizados/api/download-certs-zip/", request, ResponseDownloadCertsZip.class);
	}

	@Override
	public ResponseBoolean validateToken() {
		// Checked before execute, so this method never triggers requestToken when no token is held
		// and throws NullTokenException instead.
		if (token == null)
			throw new NullTokenException();

		RequestValidateToken request = new RequestValidateToken(userId, token);
		return execute("/centralizados/api/validate-token/", request, ResponseBooleanImpl.class);
	}

	@Override
	public ResponseGetCertificate getCertificate(String alias, CertFormat certFormat) {
		RequestGetCertificate request = new RequestGetCertificate(userId, token, alias, ENCODE, certFormat);

		ResponseGetCertificateTmp tmp = execute("/centralizados/api/get-certificate/", request,
				ResponseGetCertificateTmpImpl.class);
		ResponseGetCertificateImpl res = new ResponseGetCertificateImpl();

		res.setSuccess(tmp.isSuccess());
		if (!tmp.isSuccess()) {
			res.setErrorId(tmp.getErrorId());
			return res;
		}

		try {
			byte[] data = Encoder.decode(tmp.getResult(), ENCODE);
			// Only PEM is parsed as PEM. Every other format value, including null, is parsed as
			// DER.
			if (certFormat == CertFormat.PEM) {
				res.setResult(CertConverter.fromPEM(data));
			} else {
				res.setResult(CertConverter.fromDER(data));
			}
		} catch (Exception e) {
			log.catching(e);
			throw new ParseClientSideException();
		}

		return res;
	}

	@Override
	public ResponseGetCertificate getCertificate(String alias) {
		// The single-argument form defaults to DER.
		return getCertificate(alias, CertFormat.DER);
	}

	@Override
	public ResponseGetAllCounterInfo getAllCounterInfo() {
		// Built with the current token like the other calls in this block; execute leaves a
		// non-null pass untouched.
		RequestGetAllCounterInfo request = new RequestGetAllCounterInfo(userId, token);
		return execute("/centralizados/api/get-all-counter-info/", request, ResponseGetAllCounterInfo.class);
	}

	/* END CALL API */
}
