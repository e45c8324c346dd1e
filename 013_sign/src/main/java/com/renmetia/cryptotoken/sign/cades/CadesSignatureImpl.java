/*
 * Produces CAdES signatures through the DSS CAdESService. It can sign a file or a precomputed
 * hash, extend an existing signature, or add two signatures in a row. It also supports a two-step
 * flow in which digest returns the bytes to sign and a second sign overload embeds a signature
 * value made elsewhere. Each call builds a fresh service. The signing paths stamp the current date
 * into the DSS parameters held by CadesParams, which are changed in place, then have the token
 * sign and write the CMS result to the output.
 */
package com.renmetia.cryptotoken.sign.cades;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.CadesSignature;
import com.renmetia.cryptotoken.sign.cades.params.CadesParams;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.TimestampParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlertError;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.cades.signature.CMSSignedDocument;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DigestDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.spi.DSSASN1Utils;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cms.CMSSignedData;

public class CadesSignatureImpl extends AbstractSignature implements CadesSignature {

	private static final Logger log = LogManager.getLogger(CadesSignatureImpl.class);


	public CadesSignatureImpl() {
		super();
	}

	public CadesSignatureImpl(CredentialsController credentialsController, CertificateSource trustedSource) {
		super(credentialsController, trustedSource);
	}

	public CadesSignatureImpl(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus) {
		super(validateIfCertIsQualified, validateCertOCSPStatus);
	}

	@Override
	public void signDetached(CadesParams params, byte[] hash, OutputStream out) {
		try {
			// digesting any input yields the expected hash length for the algorithm
			byte[] hashLength = params.getDigestAlg().getMessageDigest().digest(hash);
			// With SHA-256, a 32-byte hash passes; a 20-byte one throws ERR_WRONG_HASH_LENGTH:20
			// with EXPECTED:32 before anything is signed, and the catch below wraps it in
			// ANFSignatureException.
			if (hash.length != hashLength.length) {
				throw new IOException("ERR_WRONG_HASH_LENGTH:" + hash.length + " " + params.getDigestAlg().getName()
						+ " EXPECTED:" + hashLength.length);
			}
			// Sets DETACHED on the caller's parameters object, so later calls with the same params
			// also produce detached signatures.
			params.getParameters().setSignaturePackaging(SignaturePackaging.DETACHED);
			CAdESService service = service(params);
		    
			// The content is represented only by its Base64-encoded hash, so DSS can sign without
			// the original data.
			DSSDocument toBeSigned = new DigestDocument(params.getDigestAlg(), Base64.getEncoder().encodeToString(hash));
			ToBeSigned dataToSign = getDataToSign(params, service, toBeSigned);
			signData(service, params, toBeSigned, dataToSign, out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	/**
	 * Shares the inherited commonCertificateVerifier across calls; the TSP source comes from these
	 * params.
	 */
	private CAdESService service(CadesParams params) {
		CAdESService service = new CAdESService(commonCertificateVerifier);
		service.setTspSource(params.getTspSource());
		return service;
	}


	@Override
	public void sign(CadesParams params, File src, File dest) {
		// dest is opened, and so created or truncated, before signing starts, so a failure leaves
		// an empty or partial file behind.
		try (OutputStream out = new FileOutputStream(dest)) {
			CAdESService service = service(params);
			DSSDocument toBeSigned = new FileDocument(src);
			ToBeSigned dataToSign = getDataToSign(params, service, toBeSigned);
			signData(service, params, toBeSigned, dataToSign, out);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	@Override
	public void extend(CadesParams params, File src, File dest) {
		try (OutputStream out = new FileOutputStream(dest)) {
		CAdESService service = service(params);
		// The cast assumes DSS returns a CMSSignedDocument; a ClassCastException would be wrapped
		// like any other failure.
		DSSDocument signedDocument = service.extendDocument(new FileDocument(src), params.getParameters());
		CMSSignedData signedData = ((CMSSignedDocument)signedDocument).getCMSSignedData();
		saveCMSSignedData(out, signedData);
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	/**
	 * First step of external signing: returns the bytes to be signed elsewhere, with failures
	 * escaping unwrapped. The signing date stamped into params here is the one the second sign
	 * overload embeds, so that overload must be given the same params.
	 */
	@Override
	public byte[] digest(CadesParams params, File src) {
		CAdESService service = service(params);
		DSSDocument toBeSigned = new FileDocument(src);
		ToBeSigned dataToSign = getDataToSign(params, service, toBeSigned);
		return dataToSign.getBytes();
	}

	/**
	 * Second step of external signing: no new signing date is set, so the signature must cover the
	 * bytes that digest returned for these same params. Output is copied straight from the DSS
	 * document rather than going through saveCMSSignedData.
	 */
	@Override
	public void sign(CadesParams params, byte[] signature, File src, File dest) {
		try (FileOutputStream out = new FileOutputStream(dest)) {
			CAdESService service = service(params);
			service.setTspSource(params.getTspSource());
			DSSDocument toBeSigned = new FileDocument(src);
			
			
			DSSDocument signedDocument = service.signDocument(toBeSigned, params.getParameters(),
					new SignatureValue(params.getParameters().getSignatureAlgorithm(), signature));
			try (InputStream in = signedDocument.openStream()) {
				IOUtils.copy(in, out);
			}
		} catch (SignatureAlertError alertError) {
			throw alertError;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		}
	}

	private void signData(CAdESService service, CadesParams params, DSSDocument toBeSigned, ToBeSigned dataToSign,
			OutputStream out) throws IOException {
		CAdESSignatureParameters parameters = params.getParameters();
		CertificateParams certificateParams = params.getCertificateParams();
		SignatureToken token = certificateParams.getSignatureToken();
		DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
		// Runs before token.sign, so if it throws, the key is never used.
		validateSignCert(certificateParams);
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);
		// Must get the same toBeSigned and parameters used for getDataToSign, because the signing
		// date stored in parameters is part of the signed attributes.
		DSSDocument signedDocument = service.signDocument(toBeSigned, parameters, signatureValue);
		CMSSignedData signedData = ((CMSSignedDocument)signedDocument).getCMSSignedData();
		saveCMSSignedData(out, signedData);
	}


	private ToBeSigned getDataToSign(CadesParams params, CAdESService service, DSSDocument toBeSigned) {
		CAdESSignatureParameters parameters = params.getParameters();
        service.setTspSource(params.getTspSource());
        BLevelParameters bLevel = parameters.bLevel();
        // A new date on every call, written into the parameters that signDocument reads later, so
        // both steps build the same signed attributes.
        bLevel.setSigningDate(new Date());
		return service.getDataToSign(toBeSigned, parameters);
	}

	/**
	 * The second signature is made over the document produced by the first, using the service
	 * built from the first params, so the TSP source comes from params alone. It sets no signing
	 * date for params2, and unlike sign it lets exceptions escape unwrapped.
	 */
	public void signDouble(CadesParams params, CadesParams params2, File src, File dest) throws IOException {
		
// We use try-with-resources to autoclose output stream
		try (FileOutputStream out = new FileOutputStream(dest)) {
			CAdESService service = service(params);
			DSSDocument toBeSigned = new FileDocument(src);
			CAdESSignatureParameters parameters = params.getParameters();
			parameters.bLevel().setSigningDate(new Date());
			ToBeSigned dataToSign = service.getDataToSign(toBeSigned, parameters);
			CertificateParams certificateParams = params.getCertificateParams();
			SignatureToken token = certificateParams.getSignatureToken();
			DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
			validateSignCert(certificateParams);
			SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);
			DSSDocument signedDocument = service.signDocument(toBeSigned, parameters, signatureValue);

			CAdESSignatureParameters parameters2 = params2.getParameters();
			// Passing signedDocument rather than the source file makes the second signature land
			// in the CMS that already carries the first.
			ToBeSigned dataToSign2 = service.getDataToSign(signedDocument, parameters2);
			CertificateParams certificateParams2 = params2.getCertificateParams();
			SignatureToken token2 = certificateParams2.getSignatureToken();
			DSSPrivateKeyEntry keyInfo2 = certificateParams2.getKeyInfo();
			validateSignCert(certificateParams2);
			SignatureValue signatureValue2 = token2.sign(dataToSign2, parameters2.getDigestAlgorithm(), keyInfo2);
			DSSDocument signedDocument2 = service.signDocument(signedDocument, parameters2, signatureValue2);
			CMSSignedData signedData = ((CMSSignedDocument)signedDocument2).getCMSSignedData();
			saveCMSSignedData(out, signedData);
		} 
	}

	/**Save a CMSSignedData object to an OutputStream. This save the data as DER format
	 * @param out the outputstream
	 * @param signedData the signed data (SignedData object as defined in PKCS7)
	 * @throws IOException
	 */
	protected void saveCMSSignedData(OutputStream out, CMSSignedData signedData) throws IOException {
		ASN1OutputStream derOutputStream = ASN1OutputStream.create(out);
		byte[] encoded = signedData.getEncoded();
		log.debug("size of cms encoded {}",encoded.length);
		// The CMS encoding is parsed back into an ASN.1 primitive so the ASN1OutputStream can
		// write it as a single object.
		ASN1Primitive asn1Primitive = DSSASN1Utils.toASN1Primitive(encoded);
		derOutputStream.writeObject(asn1Primitive);
		derOutputStream.close();
	}

	@Override
	public void timestamp(TimestampParams params, File src, File dest) {
		// Every call throws, so callers must not send timestamp requests to this class.
		throw new UnsupportedOperationException("timestamp not supported on Cades");
	}

}
