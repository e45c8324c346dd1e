/*
 * Checks that XMLDSigSignatureImpl writes a plain enveloped XML signature that the JDK's own XML
 * signature API verifies. The test builds a two-level RSA chain in memory and wraps the user key
 * in an in-memory SignatureToken. It gives the signer a CredentialsController proxy and an empty
 * trust source, and turns off the qualified and OCSP checks. It then parses the output, checks the
 * Signature element's namespace declaration and exact child order, and validates it with the
 * user's public key.
 */
package com.renmetia.cryptotoken.sign.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.params.impl.CertificateParamsImpl;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.xades.params.XadesSignatureParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XMLDSigSignatureImplTest {

	@Test
	void envelopedSignatureIsPlainXmlDsigTheJdkVerifies() throws Exception {
		// Adds BouncyCastle to the provider list; addProvider does nothing and returns -1 if it is
		// already installed.
		Security.addProvider(new BouncyCastleProvider());
		KeyPair caKeys = keys();
		KeyPair userKeys = keys();
		// The CA certificate is issued by itself and marked as a CA. The user certificate is
		// issued under the CA's name and signed with the CA key.
		X509Certificate ca = cert("CN=Test CA,C=ES", caKeys.getPublic(), "CN=Test CA,C=ES", caKeys.getPrivate(), true);
		X509Certificate user = cert("CN=Firmante,C=ES", userKeys.getPublic(), "CN=Test CA,C=ES", caKeys.getPrivate(), false);
		XadesSignatureParams params = new XadesSignatureParams(new CertificateParamsImpl(token(userKeys.getPrivate(), user, ca)),
				DigestAlgorithm.SHA256, SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.ENVELOPED);
		// A dynamic proxy implements CredentialsController, and its handler returns null for every
		// call.
		CredentialsController credentials = (CredentialsController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CredentialsController.class }, (proxy, method, args) -> null);
		// An empty trust source goes with the qualified and OCSP checks being turned off below, so
		// signing needs no trust list or responder.
		XMLDSigSignatureImpl signature = new XMLDSigSignatureImpl(credentials, new CommonTrustedCertificateSource());
		signature.setValidateIfCertIsQualified(false);
		signature.setValidateCertOCSPStatus(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		signature.sign(params, new ByteArrayInputStream("<doc><a>1</a></doc>".getBytes(StandardCharsets.UTF_8)), out);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// The default namespace must be declared on Signature itself, so the element stands
		// without a prefix.
		assertEquals(XMLSignature.XMLNS, sig.getAttribute("xmlns"));
		List<String> children = new ArrayList<>();
		// Walks every child node, including text nodes, whose local name is null. Any whitespace
		// between the elements would therefore break the match, so exactly these three elements
		// must appear with nothing between them.
		for (Node n = sig.getFirstChild(); n != null; n = n.getNextSibling()) {
			children.add(n.getLocalName());
		}
		assertEquals(List.of("SignedInfo", "SignatureValue", "KeyInfo"), children);
		// Validation uses the user's public key directly, independent of KeyInfo and of any trust
		// source.
		DOMValidateContext ctx = new DOMValidateContext(user.getPublicKey(), sig);
		// validate returns false if the signature value or any reference digest does not match.
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
	}

	/**
	 * In-memory token whose sign ignores the digest algorithm and key entry it receives and always
	 * signs with SHA256withRSA, matching the SHA256 parameters above. The chain comes back exactly
	 * as passed, user certificate first.
	 */
	private static SignatureToken token(PrivateKey key, X509Certificate... chain) {
		return new SignatureToken() {
			@Override
			public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyInfo) {
				try {
					Signature s = Signature.getInstance("SHA256withRSA");
					s.initSign(key);
					s.update(toBeSigned.getBytes());
					return new SignatureValue(SignatureAlgorithm.RSA_SHA256, s.sign());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public X509Certificate[] getSignCertificateChain() {
				return chain;
			}

			@Override
			public String getSerial() {
				return "1";
			}

			@Override
			public String getName() {
				return "PFX";
			}

			@Override
			public String getAlias() {
				return "firmante";
			}

			@Override
			public ANFSignatureToken getAnfToken() {
				return null;
			}
		};
	}

	/**
	 * A 2048-bit RSA pair, made once for the CA and once for the user.
	 */
	private static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean isCa) throws Exception {
		// The serial is taken from System.nanoTime. Validity starts 60000 ms (one minute) back and
		// ends 3600000 ms (one hour) ahead, so the certificate is already valid when signing
		// starts.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(subject), key);
		if (isCa) {
			// Only the CA certificate gets the critical basic constraints extension with CA set to
			// true.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}
}
