/*
 * Signs files into an ASiC-with-CAdES container, extends existing containers, and gives out the
 * data to be signed so signing can happen elsewhere. Each operation makes its own
 * AsicCadesDataToSignService, lets it build the service and document list, and then reads its
 * service and toBeSigned fields directly. Signing runs in one call with the certificate's token
 * and key, or in two steps: digest returns the bytes, and the byte-array sign overload embeds a
 * signature made outside. Single-file overloads delegate to the list versions. SignatureAlertError
 * passes through unchanged, and any other exception is wrapped in ANFSignatureException.
 */
package com.renmetia.cryptotoken.sign.asic;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.AsicCadesSignature;
import com.renmetia.cryptotoken.sign.asic.params.AsicCadesSignatureParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlertError;

import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;

public class AsicCadesSignatureImpl extends AbstractSignature implements AsicCadesSignature  {

	public AsicCadesSignatureImpl(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus) {
		super(validateIfCertIsQualified, validateCertOCSPStatus);
	}

	public AsicCadesSignatureImpl(CredentialsController credentialsController, CertificateSource certificateSource) {
		super(credentialsController, certificateSource);
	}

	public AsicCadesSignatureImpl() {
		super();
	}

	@Override
	public void sign(AsicCadesSignatureParams params, File src, File dest) {
		sign(params, List.of(src), dest);
	}

	@Override
	public void sign(AsicCadesSignatureParams params, List<File> src, File dest) {
		// The destination is opened first, so an existing file is truncated even when validation
		// or signing later fails.
		try (FileOutputStream out = new FileOutputStream(dest)) {
			
			var asicCadesDataToSignService = new AsicCadesDataToSignService(this);
			
			var certificateParams = params.getCertificateParams();
			// The certificate is checked before any data to sign is computed, so a rejected
			// certificate stops the run early.
			validateSignCert(certificateParams);
			
			var dataToSign = asicCadesDataToSignService.build(params, src);
			
			SignatureToken token = certificateParams.getSignatureToken();
			DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
			ASiCWithCAdESSignatureParameters parameters = params.getParameters();
			// The token signs the bytes built above with the key entry from the same certificate
			// params, using the digest algorithm held in the signature parameters.
			SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);

			// signDocument must see the same document list that produced dataToSign, so the
			// service's toBeSigned field is reused rather than rebuilt from src.
			DSSDocument signedDocument = asicCadesDataToSignService.service.signDocument(asicCadesDataToSignService.toBeSigned, parameters, signatureValue);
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
	public byte[] digest(AsicCadesSignatureParams params, File src) {
		return digest(params, List.of(src));
	}

	@Override
	public byte[] digest(AsicCadesSignatureParams params, List<File> src) {
		try {
			var asicCadesDataToSignService = new AsicCadesDataToSignService(this);
			var dataToSign = asicCadesDataToSignService.build(params, src);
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
	public void sign(AsicCadesSignatureParams params, byte[] signature, File src, File dest) {
		sign(params, signature, List.of(src), dest);
	}

	@Override
	public void sign(AsicCadesSignatureParams params, byte[] signature, List<File> src, File dest) {
		try (FileOutputStream out = new FileOutputStream(dest)) {
			
			var asicCadesDataToSignService = new AsicCadesDataToSignService(this);
			
			// This path skips certificate validation and token use; the caller's bytes are paired
			// with the signature algorithm from the parameters.
			ASiCWithCAdESSignatureParameters parameters = asicCadesDataToSignService.configure(params, src);
			
			DSSDocument signedDocument = asicCadesDataToSignService.service.signDocument(asicCadesDataToSignService.toBeSigned, parameters, new SignatureValue(parameters.getSignatureAlgorithm(), signature));
			IOUtils.copy(signedDocument.openStream(), out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}

	}

	@Override
	public void extend(AsicCadesSignatureParams params, File src, File dest) {
		try (FileOutputStream out = new FileOutputStream(dest)) {
			var asicCadesDataToSignService = new AsicCadesDataToSignService(this);
			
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
