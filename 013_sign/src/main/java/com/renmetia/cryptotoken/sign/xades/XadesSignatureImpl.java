/*
 * Builds XAdES signatures with the DSS XAdESService. Each operation creates a service from the
 * inherited certificate verifier and the parameters' TSP source. One-shot signing runs
 * getDataToSign, checks the certificate, signs with the token and lets DSS assemble the document,
 * which is copied to the output. The two-step flow returns the to-be-signed bytes from digest and
 * later builds the document from an external signature value. The XAdESSignatureParameters object
 * is shared and mutated, because the signing date is written into it.
 */
package com.renmetia.cryptotoken.sign.xades;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.XadesSignature;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.TimestampParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlertError;
import com.renmetia.cryptotoken.sign.xades.params.XadesParams;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Firma XAdES sobre el XAdESService de DSS.
 */
public class XadesSignatureImpl extends AbstractSignature implements XadesSignature {

	public XadesSignatureImpl(CredentialsController credentialsController, CertificateSource trustedSource) {
		super(credentialsController, trustedSource);
	}

	private XAdESService service(XadesParams params) {
		// A new service per call, so the TSP source always comes from the current params.
		XAdESService service = new XAdESService(commonCertificateVerifier);
		service.setTspSource(params.getTspSource());
		return service;
	}

	@Override
	public void sign(XadesParams params, File src, File dest) {
		// The destination file is created or truncated before signing begins.
		try (OutputStream out = new FileOutputStream(dest)) {
			sign(params, new FileDocument(src), out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void sign(XadesParams params, InputStream content, OutputStream dest) {
		try {
			// InMemoryDocument reads the whole stream into memory before signing.
			sign(params, new InMemoryDocument(content), dest);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	private void sign(XadesParams params, DSSDocument toBeSigned, OutputStream out) throws IOException {
		XAdESService service = service(params);
		// getDataToSign also stamps the signing date into the parameters, and signDocument below
		// must see that same date, which it does because both use the same parameters object.
		ToBeSigned dataToSign = getDataToSign(params, service, toBeSigned);
		XAdESSignatureParameters parameters = params.getParameters();
		CertificateParams certificateParams = params.getCertificateParams();
		SignatureToken token = certificateParams.getSignatureToken();
		DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
		// The certificate is checked only after the data to sign is computed but before the token
		// is used.
		validateSignCert(certificateParams);
		// The token signs the DSS to-be-signed bytes with the configured digest algorithm and the
		// key entry from the certificate parameters.
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);
		DSSDocument signedDocument = service.signDocument(toBeSigned, parameters, signatureValue);
		try (InputStream in = signedDocument.openStream()) {
			IOUtils.copy(in, out);
		}
	}

	private ToBeSigned getDataToSign(XadesParams params, XAdESService service, DSSDocument toBeSigned) {
		XAdESSignatureParameters parameters = params.getParameters();
		// Overwrites the signing date on the shared parameters at each call, which is part of what
		// gets signed.
		parameters.bLevel().setSigningDate(new Date());
		return service.getDataToSign(toBeSigned, parameters);
	}

	@Override
	public byte[] digest(XadesParams params, File src) {
		// Returns the DSS to-be-signed bytes and leaves the new signing date in params. The later
		// sign with an external value does not reset it, so it only matches when given the same
		// params object.
		return getDataToSign(params, service(params), new FileDocument(src)).getBytes();
	}

	@Override
	public void sign(XadesParams params, byte[] signature, File src, File dest) {
		try (OutputStream out = new FileOutputStream(dest)) {
			XAdESSignatureParameters parameters = params.getParameters();
			DSSDocument signedDocument = service(params).signDocument(new FileDocument(src), parameters,
					new SignatureValue(parameters.getSignatureAlgorithm(), signature));
			try (InputStream in = signedDocument.openStream()) {
				IOUtils.copy(in, out);
			}
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void extend(XadesParams params, File src, File dest) {
		try (OutputStream out = new FileOutputStream(dest)) {
			// DSS extends the existing signatures according to params.getParameters(), using the
			// same TSP source.
			DSSDocument extended = service(params).extendDocument(new FileDocument(src), params.getParameters());
			try (InputStream in = extended.openStream()) {
				IOUtils.copy(in, out);
			}
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void timestamp(TimestampParams params, File src, File dest) {
		// Timestamping is not offered here and always throws.
		throw new UnsupportedOperationException("timestamp not supported on Xades");
	}
}
