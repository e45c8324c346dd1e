/*
 * Signs XML with a plain enveloped XMLDSig signature through the JDK's javax.xml.crypto API. The
 * signing key stays in a token, not in the JVM. envelop builds the SignedInfo, and a throwaway JCA
 * provider (TokenProvider, TokenSignatureSpi) hands the canonicalized SignedInfo bytes to a signer
 * function instead of a real key. The one-shot sign passes the token as that function. The
 * two-step flow calls digest to capture the bytes, then sign with an external signature value,
 * which runs envelop again and inserts the value. Extension and timestamping are not offered.
 */
package com.renmetia.cryptotoken.sign.xades;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.XadesSignature;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.TimestampParams;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlertError;
import com.renmetia.cryptotoken.sign.xades.params.XadesParams;

import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;

/**
 * Firma XMLDSig envuelta (enveloped) sin propiedades XAdES: Signature con SignedInfo,
 * SignatureValue y KeyInfo en el espacio de nombres por defecto. El SignedInfo canonicalizado
 * se firma con el token de los parametros.
 */
public class XMLDSigSignatureImpl extends AbstractSignature implements XadesSignature {

	public XMLDSigSignatureImpl(CredentialsController credentialsController, CertificateSource trustedSource) {
		super(credentialsController, trustedSource);
	}

	@Override
	public void sign(XadesParams params, File src, File dest) {
		// The destination file is created or truncated as soon as its stream opens, before signing
		// starts.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			sign(params, in, out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void sign(XadesParams params, InputStream content, OutputStream dest) {
		try {
			CertificateParams certificateParams = params.getCertificateParams();
			// The signing certificate is checked before the input is parsed.
			validateSignCert(certificateParams);
			// The signer function receives the canonicalized SignedInfo and returns the raw value
			// the token computes with the configured digest algorithm and key; that value becomes
			// SignatureValue.
			Document doc = envelop(params, content, data -> certificateParams.getSignatureToken()
					.sign(new ToBeSigned(data), params.getParameters().getDigestAlgorithm(), certificateParams.getKeyInfo()).getValue());
			DomUtils.writeDocumentTo(doc, dest);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public byte[] digest(XadesParams params, File src) {
		// Collects the bytes that the signer function is given during envelop.
		ByteArrayOutputStream dataToSign = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(src)) {
			// The document is built and signed with an empty value only to obtain the SignedInfo
			// bytes, then thrown away. The result is the canonical SignedInfo, not a hash of it.
			envelop(params, in, data -> {
				dataToSign.writeBytes(data);
				return new byte[0];
			});
			return dataToSign.toByteArray();
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void sign(XadesParams params, byte[] signature, File src, File dest) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			// The function ignores its input and returns the external signature. SignedInfo holds
			// no id or time and depends only on the file, the enveloped-transform digest and the
			// algorithms, so the same src and params reproduce the bytes digest returned, and the
			// value matches.
			DomUtils.writeDocumentTo(envelop(params, in, data -> signature), out);
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void extend(XadesParams params, File src, File dest) {
		// Extension and timestamping are not offered for plain XMLDSig; both methods always throw.
		throw new UnsupportedOperationException("extend not supported on XMLDSig");
	}

	@Override
	public void timestamp(TimestampParams params, File src, File dest) {
		throw new UnsupportedOperationException("timestamp not supported on XMLDSig");
	}

	/**
	 * Añade al documento una firma XMLDSig envuelta; signer recibe el SignedInfo
	 * canonicalizado y devuelve el valor de firma.
	 */
	private Document envelop(XadesParams params, InputStream content, UnaryOperator<byte[]> signer) throws Exception {
		XAdESSignatureParameters parameters = params.getParameters();
		SignatureAlgorithm algorithm = parameters.getSignatureAlgorithm();
		CertificateToken signCert = parameters.getSigningCertificate();
		// The whole input is parsed into a DOM before any signing.
		Document doc = DomUtils.buildDOM(content);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// URI "" references the whole document, and the enveloped transform leaves the Signature
		// element out of its own digest. The digest method URI comes from the parameters' digest
		// algorithm.
		Reference ref = fac.newReference("", fac.newDigestMethod(parameters.getDigestAlgorithm().getUri(), null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// Inclusive canonicalization without comments; this is the exact byte form handed to the
		// signer.
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(algorithm.getUri(), null), List.of(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// KeyInfo carries only the signing certificate, not a chain.
		KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(signCert.getCertificate()))));

		// Using the document element as parent appends the Signature as the root's last child.
		// TokenKey stands in for the private key, supplying only the algorithm name the JDK
		// checks.
		DOMSignContext context = new DOMSignContext(new TokenKey(signCert.getPublicKey().getAlgorithm()), doc.getDocumentElement());
		// The JDK's DOM XMLDSig implementation reads this property to choose the Signature
		// provider, so the bytes go through TokenProvider and the signer function instead of an
		// installed provider.
		context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", new TokenProvider(algorithm.getJCEId(), signer));
		// Computes the reference digest, canonicalizes SignedInfo, pushes it through
		// TokenSignatureSpi and writes the returned bytes into SignatureValue in doc.
		fac.newXMLSignature(signedInfo, keyInfo).sign(context);
		return doc;
	}

	/** Clave que solo nombra el algoritmo: la firma la hace el token. */
	private static final class TokenKey implements PrivateKey {
		private static final long serialVersionUID = 1L;
		/**
		 * Key algorithm of the signing certificate's public key, for example "RSA" or "EC".
		 */
		private final String algorithm;

		TokenKey(String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		public String getAlgorithm() {
			return algorithm;
		}

		@Override
		public String getFormat() {
			// No key material exists here, so getFormat and getEncoded return null.
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	/** Proveedor JCA que pasa los datos a firmar al token. */
	private static final class TokenProvider extends Provider {
		private static final long serialVersionUID = 1L;

		TokenProvider(String jceId, UnaryOperator<byte[]> signer) {
			// Name, version and description are labels only; the provider is passed through the
			// sign context and is not registered in Security.
			super("ANFXMLDSigToken", "1.0", "token signature");
			// Registers one Signature service under the JCE id of the signature algorithm.
			// Overriding newInstance lets each SPI get the signer function, so the class name
			// given is never used to build it by reflection.
			putService(new Service(this, "Signature", jceId, TokenSignatureSpi.class.getName(), null, null) {
				@Override
				public Object newInstance(Object constructorParameter) {
					return new TokenSignatureSpi(signer);
				}
			});
		}
	}

	private static final class TokenSignatureSpi extends SignatureSpi {
		/**
		 * Buffers every byte fed in until engineSign, since the signer needs the full SignedInfo
		 * at once.
		 */
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private final UnaryOperator<byte[]> signer;

		TokenSignatureSpi(UnaryOperator<byte[]> signer) {
			this.signer = signer;
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			// Clearing on init keeps bytes from an earlier use out of the next signature.
			data.reset();
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			data.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			data.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			// The signer's return value is used directly as the signature bytes.
			return signer.apply(data.toByteArray());
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			// Only signing is supported; verification and parameters always throw.
			throw new InvalidKeyException("sign only");
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("sign only");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			throw new InvalidParameterException(param);
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			throw new InvalidParameterException(param);
		}
	}
}
