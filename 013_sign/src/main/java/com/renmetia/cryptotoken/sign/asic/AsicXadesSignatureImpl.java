/*
 * Signs files into an ASiC-with-XAdES container, extends existing containers, and gives out the
 * data to be signed so signing can happen elsewhere. Each operation makes its own
 * AsicXadesDataToSignService, lets it build the service and document list, and then reads its
 * service and toBeSigned fields directly. Signing runs in one call with the certificate's token
 * and key, or in two steps: digest returns the bytes, and the byte-array sign overload embeds a
 * signature made outside. Single-file overloads delegate to the list versions. SignatureAlertError
 * passes through unchanged, and any other exception is wrapped in ANFSignatureException.
 */
package com.renmetia.cryptotoken.sign.asic;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.AsicXadesSignature;
import com.renmetia.cryptotoken.sign.asic.params.AsicXadesSignatureParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlertError;

import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;

public class AsicXadesSignatureImpl extends AbstractSignature implements AsicXadesSignature {

	public AsicXadesSignatureImpl(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus) {
		super(validateIfCertIsQualified, validateCertOCSPStatus);
	}

	public AsicXadesSignatureImpl(CredentialsController credentialsController, CertificateSource certificateSource) {
		super(credentialsController, certificateSource);
	}

	public AsicXadesSignatureImpl() {
		super();
	}

	@Override
	public void sign(AsicXadesSignatureParams params, File src, File dest) {
		sign(params, List.of(src), dest);
	}

	@Override
	public void sign(AsicXadesSignatureParams params, List<File> src, File dest) {
		// The destination is opened first, so an existing file is truncated even when validation
		// or signing later fails.
		try (FileOutputStream out = new FileOutputStream(dest)) {
			var certificateParams = params.getCertificateParams();
			ASiCWithXAdESSignatureParameters parameters = params.getParameters();

			// The certificate is checked before the helper is created or any data to sign is
			// computed, so a rejected certificate stops the run early.
			validateSignCert(certificateParams);
			
			var asicXadesDataToSignService = new AsicXadesDataToSignService(this);
			
			var dataToSign = asicXadesDataToSignService.build(params, src);
			
			SignatureToken token = certificateParams.getSignatureToken();
			DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
			// The token signs the bytes built above with the key entry from the same certificate
			// params, using the digest algorithm from the parameters read at the start.
			SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);

			// signDocument must see the same document list that produced dataToSign, so the
			// service's toBeSigned field is reused rather than rebuilt from src.
			DSSDocument signedDocument = asicXadesDataToSignService.service.signDocument(asicXadesDataToSignService.toBeSigned, parameters, signatureValue);
			IOUtils.copy(signedDocument.openStream(), out);
		} catch (SignatureAlertError alertError) {
			// Rethrown as is, so callers can still catch the alert type instead of the generic
			// wrapper.
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public byte[] digest(AsicXadesSignatureParams params, File src) {
		return digest(params, List.of(src));
	}
	
	@Override
	public void sign(AsicXadesSignatureParams params, byte[] signature, File src, File dest) {
		sign(params, signature, List.of(src), dest);
	}

	@Override
	public void sign(AsicXadesSignatureParams params, byte[] signature, List<File> src, File dest) {
		try (FileOutputStream out = new FileOutputStream(dest)) {
			
			var asicCadesDataToSignService = new AsicXadesDataToSignService(this);
			
			ASiCWithXAdESSignatureParameters parameters = asicCadesDataToSignService.configure(params, src);
			
			// This path skips certificate validation and token use; the caller's bytes are paired
			// with the signature algorithm from the parameters.
			DSSDocument signedDocument = asicCadesDataToSignService.service.signDocument(asicCadesDataToSignService.toBeSigned, parameters, new SignatureValue(parameters.getSignatureAlgorithm(), signature));
			IOUtils.copy(signedDocument.openStream(), out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}

	}

	@Override
	public byte[] digest(AsicXadesSignatureParams params, List<File> src) {
		try {
			var asicXadesDataToSignService = new AsicXadesDataToSignService(this);
			var dataToSign = asicXadesDataToSignService.build(params, src);
			// No certificate check runs here; only the to-be-signed bytes are returned, for a
			// signer outside this class.
			return dataToSign.getBytes();
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void extend(AsicXadesSignatureParams params, File src, File dest) {
		try (FileOutputStream out = new FileOutputStream(dest)) {
			var asicCadesDataToSignService = new AsicXadesDataToSignService(this);
			
			// Extending needs no document list: the one-argument configure only builds the
			// service, and the existing container is read straight from src.
			var parameters = asicCadesDataToSignService.configure(params);
			
			DSSDocument signedDocument = asicCadesDataToSignService.service.extendDocument(new FileDocument(src), parameters);
			IOUtils.copy(signedDocument.openStream(), out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}

	}
}
