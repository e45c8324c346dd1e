/*
 * Signs, extends and timestamps PDFs with the DSS PAdESService and writes each result to a
 * destination file. One-step signing has a PadesDataToSignService prepare the document and the
 * bytes to sign, and the token from the parameters signs them. Two-step signing splits this up:
 * digest writes the prepared document to a stream and returns the bytes to sign, and the
 * byte-array sign method later embeds an externally computed signature into that document. Each
 * public operation makes its own PadesDataToSignService and clears it in a finally block.
 * SignatureAlertError is rethrown as it is, and any other exception is wrapped in
 * ANFSignatureException.
 */
package com.renmetia.cryptotoken.sign.pades;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.PadesSignature;
import com.renmetia.cryptotoken.sign.pades.factory.PdfBoxSignatureObjectFactory;
import com.renmetia.cryptotoken.sign.pades.factory.PdfSignatureObjectFactory;
import com.renmetia.cryptotoken.sign.pades.params.PadesParams;
import com.renmetia.cryptotoken.sign.pades.params.PadesTimestampParams;
import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;
import com.renmetia.cryptotoken.sign.pades.visible.PdfBoxCustomNativeSignatureDrawerFactory;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlertError;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.DSSMessageDigest;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.PAdESTimestampParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory;
import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.PdfBoxDefaultSignatureDrawerFactory;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSAttributes;

public class PadesSignatureImpl extends AbstractSignature implements PadesSignature {

	private static final Logger log = LogManager.getLogger(PadesSignatureImpl.class);

	public PadesSignatureImpl(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus) {
		super(validateIfCertIsQualified, validateCertOCSPStatus);
	}

	public PadesSignatureImpl(CredentialsController credentialsController, CertificateSource certificateSource) {
		super(credentialsController, certificateSource);
	}

	public PadesSignatureImpl() {}

	/**
	 * One-step signing: build prepares the document and returns the bytes to sign, and it also
	 * fills the service and the toBeSigned fields that the next line reads, so build must run
	 * first.
	 */
	@Override
	public void sign(PadesParams params, File src, File dest) {
		PadesDataToSignService dataToSignService = new PadesDataToSignService(this);
		DSSDocument signedDocument = null;
		try {
			ToBeSigned dataToSign = dataToSignService.build(params, src);
			signedDocument = sign(params, dataToSignService.toBeSigned, dataToSignService.service, dataToSign);

			write(signedDocument, dest);
		} catch (SignatureAlertError err) {
			throw err;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		} finally {
			// Runs whether signing succeeded or failed.
			dataToSignService.clear();
		}

	}

	/**
	 * Extends an existing signature to the level held in the configured parameters without
	 * creating a new signature; configure sets up both the service and the parameters from params.
	 */
	@Override
	public void extend(PadesParams params, File src, File dest) {
		PadesDataToSignService dataToSignService = new PadesDataToSignService(this);
		try {
			PAdESSignatureParameters parameters = dataToSignService.configure(params);

			DSSDocument extendedDocument = dataToSignService.service.extendDocument(new FileDocument(src), parameters);
			write(extendedDocument, dest);
		} catch (SignatureAlertError err) {
			throw err;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		} finally {
			dataToSignService.clear();
		}
	}

	/**
	 * Copies the result to dest through streams that try-with-resources closes; when DSS returned
	 * a file-backed document, that file is then deleted quietly and the outcome is only logged.
	 */
	private void write(DSSDocument signedDocument, File dest) throws IOException {
		try (InputStream in = signedDocument.openStream(); FileOutputStream out = new FileOutputStream(dest)) {
			Utils.copy(in, out);
		}
		// Deletion comes after the copy, because the input stream reads from that file.
		if(signedDocument instanceof FileDocument doc) {
			final boolean delete = FileUtils.deleteQuietly(doc.getFile());
			log.debug("delete temp file {} {}", doc.getFile(), delete);
		}
	}

	/**
	 * Second step of a two-step signature: dataToSign is what digest returned (the DER-encoded CMS
	 * signed attributes), signature is the externally computed value, and computed holds the
	 * prepared document that digest wrote out.
	 */
	@Override
	public void sign(PadesParams params, byte[] dataToSign, byte[] signature, File computed, File dest) {
		PadesDataToSignService dataToSignService = new PadesDataToSignService(this);
		// The signer certificate is not validated in this step.
		dataToSignService.setValidateSignCert(false);

		try {
			// This changes the caller's params, which no longer have visible parameters after the
			// call.
			params.setVisibleParams(null);

			PAdESSignatureParameters parameters = dataToSignService.configure(params, computed);

			// The document digest is taken from the messageDigest attribute inside the signed
			// attributes, not recomputed from the prepared file.
			byte[] digest = getDigest(dataToSign);

			// Both the digest and the prepared document go into the to-be-signed cache before
			// signDocument runs, so signing works from the first step's results.
			params.getParameters().getContext().getPdfToBeSignedCache().setMessageDigest(new DSSMessageDigest(params.getDigestAlg(), digest));
			params.getParameters().getContext().getPdfToBeSignedCache().setToBeSignedDocument(dataToSignService.toBeSigned);

			// The external bytes are labelled with the algorithm that the configured parameters
			// report, so they must come from a matching key and digest.
			DSSDocument signedDocument = dataToSignService.service.signDocument(dataToSignService.toBeSigned, parameters, new SignatureValue(parameters.getSignatureAlgorithm(), signature));

			write(signedDocument, dest);
		} catch (SignatureAlertError err) {
			throw err;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		} finally {
			dataToSignService.clear();
		}

	}

	/**
	 * Scans the signed-attribute set for an Attribute sequence whose type OID is the CMS
	 * messageDigest and returns the octets of its first value; the first match wins. For example,
	 * a set that holds contentType and messageDigest attributes yields the bytes of the
	 * messageDigest value. Input that is not a DER set fails in getInstance, and a set without a
	 * well-formed messageDigest ends in DigestException.
	 */
	private byte[] getDigest(byte[] dataToSign) throws DigestException {
		ASN1Set set = ASN1Set.getInstance(dataToSign);

		for (int i = 0; i < set.size(); i++) {
			Object obj = set.getObjectAt(i);
			if (obj instanceof ASN1Sequence) {
				ASN1Sequence seq = (ASN1Sequence) obj;
				// An Attribute is a sequence of a type OID and a value set, so shorter sequences
				// are skipped.
				if (seq.size() >= 2) {
					Object first = seq.getObjectAt(0);
					if (first instanceof ASN1ObjectIdentifier) {
						final ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) first;
						if (oid.equals(CMSAttributes.messageDigest)) {
							final Object second = seq.getObjectAt(1);
							if (second instanceof ASN1Set) {
								ASN1Set hashSet = (ASN1Set) second;
								if (hashSet.size() >= 1) {
									Object hashObj = hashSet.getObjectAt(0);
									if (hashObj instanceof ASN1OctetString) {
										ASN1OctetString hashString = (ASN1OctetString) hashObj;
										return hashString.getOctets();
									}
								}
							}
						}
					}
				}
			}
		}
		throw new DigestException("ERR_GET DIGEST");
	}

	/**
	 * A signature alone is rejected, because this flow needs the signed attributes to recover the
	 * digest.
	 */
	@Override
	public void sign(final PadesParams params, byte[] signature, File src, File dest) {
		throw new UnsupportedOperationException("pades signature requires dataToSign");
	}

	/**
	 * The token signs dataToSign with the digest algorithm and key entry from the parameters, and
	 * the signature value is then embedded. The logged time runs from before the token call to the
	 * end of embedding, retries included.
	 */
	private DSSDocument sign(PadesParams params, DSSDocument toBeSigned, final PAdESService service, ToBeSigned dataToSign) {
		final CertificateParams certificateParams = params.getCertificateParams();
		final SignatureToken token = certificateParams.getSignatureToken();
		// Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example 2,500,000 ns is
		// logged as 2.5 ms.
		final double t1 = System.nanoTime();
		final DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
		final PAdESSignatureParameters parameters = params.getParameters();
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);

		try {
			return signDocument(service, parameters, toBeSigned, signatureValue);
		} finally {
			log.debug("main sign in {} ms", (System.nanoTime() - t1) / 1000000d);
		}
	}

	/**
	 * An exception whose message mentions SignatureOptions.setPreferredSignatureSize is treated as
	 * a reserved signature space that is too small and goes to the retry path; every other
	 * exception propagates unchanged.
	 */
	private DSSDocument signDocument(final PAdESService service, final PAdESSignatureParameters parameters, DSSDocument toBeSigned, SignatureValue signatureValue) {


    try {
        return service.signDocument(toBeSigned, parameters, signatureValue);
    } catch (Exception e) {
        if (e.getMessage() != null && e.getMessage()
            .contains("SignatureOptions.setPreferredSignatureSize")) {
            return handleSignatureSizeError(service, parameters, toBeSigned, signatureValue,
                e);
        }
        throw e;
    }
	}

	/**
	 * Doubles the reserved content size, keeps the signature-timestamp size equal to it and signs
	 * again through signDocument. From the 18944-byte default set in PadesSignatureParams, the
	 * retries use 37888 bytes, then 75776, and doubling repeats for as long as the same message
	 * comes back.
	 */
	private DSSDocument handleSignatureSizeError(final PAdESService service,
		final PAdESSignatureParameters parameters, DSSDocument toBeSigned,
		SignatureValue signatureValue, Exception e) {
		parameters.setContentSize(2 * parameters.getContentSize());
		// In PadesSignatureParams one object fills all three timestamp slots, so resizing it also
		// resizes the archive and content timestamps.
		final PAdESTimestampParameters signatureTimestampParameters = parameters.getSignatureTimestampParameters();
		if(signatureTimestampParameters != null) {
			signatureTimestampParameters.setContentSize(parameters.getContentSize());
		}
		log.info("aumentado el SignatureOptions.preferredSignatureSize a {} y volviendo a firmar porque ha ocurrido el error {}",
			parameters.getContentSize(), e.getMessage());
		return signDocument(service, parameters, toBeSigned, signatureValue);
	}

	@Override
	public byte[] digest(PadesParams params, File src) {
		return null;
	}

	/**
	 * First step of a two-step signature: prepares the PDF without validating the signer
	 * certificate, writes the prepared document to computed and returns the bytes to sign
	 * externally. The caller later passes those bytes, the signature and computed's contents to
	 * the byte-array sign method.
	 */
	@Override
	public byte[] digest(PadesParams params, File src, OutputStream computed) {
		PadesDataToSignService dataToSignService = new PadesDataToSignService(this);
		dataToSignService.setValidateSignCert(false);

		try {
			ToBeSigned dataToSign = dataToSignService.build(params, src);

			// The prepared document comes from the cache that build filled, and the second step
			// builds the signed PDF from it.
			params.getParameters().getContext().getPdfToBeSignedCache().getToBeSignedDocument().writeTo(computed);

			return dataToSign.getBytes();
		} catch (SignatureAlertError err) {
			throw err;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		} finally {
			dataToSignService.clear();
		}
	}

	/**
	 * Adds a document timestamp from the params' TSP source, with an optional visible appearance,
	 * using a PAdESService of its own instead of PadesDataToSignService.
	 */
	@Override
	public void timestamp(final PadesTimestampParams params, final File src, File dest) {
		VisibleSignatureParams visibleParams = params.getVisibleSignatureParams();
		if (visibleParams != null) {
			visibleParams.init();
		}
		PdfBoxSignatureDrawerFactory drawerFactory = null;
		// The native drawer is used only for visible parameters that are not image-text;
		// image-text or no visible parameters use the DSS default drawer.
		if (visibleParams != null && !visibleParams.isImageText()) {
			drawerFactory = new PdfBoxCustomNativeSignatureDrawerFactory(visibleParams);
		} else {
			drawerFactory = new PdfBoxDefaultSignatureDrawerFactory();
		}
		// The flag is true for sources under 1,048,576 bytes; for example a 900 KB file passes
		// true and a 2 MB file passes false.
		PdfSignatureObjectFactory pdfObjFactory = new PdfBoxSignatureObjectFactory(drawerFactory, src.length() < (1024l * 1024));

		try (FileOutputStream out = new FileOutputStream(dest)) {
			PAdESService service = new PAdESService(commonCertificateVerifier);
			service.setPdfObjFactory(pdfObjFactory);

			service.setTspSource(params.getTspSource());

			DSSDocument toBeSigned = new FileDocument(src);

			PAdESTimestampParameters parameters = new PAdESTimestampParameters();

			parameters.setDigestAlgorithm(params.getDigestAlg());

			DSSDocument signedDocument = null;

			// serializes timestamping that shares the same visible parameters
			synchronized (visibleParams != null ? visibleParams : new Object()) {

				if (visibleParams != null) {
					parameters.setImageParameters(visibleParams.getImageParameters());
					// Null text becomes an empty string, so later steps always get a string.
					if (visibleParams.getText() == null) {
						visibleParams.setText("");
					}
					// Image-text mode needs an image, and it fails here before any timestamp is
					// requested.
					if (visibleParams.isImageText()) {
						DSSDocument image = visibleParams.getImageParameters().getImage();
						if (image == null) {
							throw new ANFSignatureException(new DSSException("ERR_NO_VISIBLE_IMAGE"));
						}
					}
				}

				final double t1 = System.nanoTime();
				signedDocument = service.timestamp(toBeSigned, parameters);
				log.debug("timestamp in {} ms", (System.nanoTime() - t1) / 1000000d);
			}
			// The copy runs after the synchronized block, so only building the timestamp is
			// serialized.
			Utils.copy(signedDocument.openStream(), out);

		} catch (SignatureAlertError err) {
			throw err;
		} catch (Exception e) {
			throw new ANFSignatureException(e);
		} finally {
			// The factory's temporary files are cleared on both success and failure.
			pdfObjFactory.clearTempFiles();
		}

	}



}
