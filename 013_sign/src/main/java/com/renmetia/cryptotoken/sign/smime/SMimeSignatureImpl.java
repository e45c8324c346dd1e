/*
 * Signs an S/MIME file in one step: MIMEHandler parses the source, createContentFile prepares its
 * content as a base64 file, and the DSS CAdESService builds a CMS signature whose value comes from
 * the SignatureToken in the parameters. saveCMSSignedData then writes a multipart MIME message to
 * the destination. When the source already has signature parts, the original is parsed again at
 * save time and those parts are copied ahead of the new one, so signatures accumulate. SMimeParams
 * is kept in a field by sign and read back by saveCMSSignedData, so sign must run first. Temporary
 * files are created under Files.anf() and deleted in finally blocks.
 */
package com.renmetia.cryptotoken.sign.smime;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.SMimeSignature;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.smime.params.SMimeParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.utils.FileBase64;
import com.renmetia.cryptotoken.sign.validation.smime.MIMEHandler;
import com.renmetia.cryptotoken.utils.DatosPersonales;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.cades.signature.CMSSignedDocument;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.jvnet.mimepull.MIMEPart;

/**
 * Clase para firma SMIME (SMimeSignature).
 */
public class SMimeSignatureImpl extends AbstractSignature implements SMimeSignature {

    private static final Logger log = Logger.getLogger(SMimeSignatureImpl.class);
    /**
     * Set at the start of each sign call and read later by saveCMSSignedData for the token serial,
     * token name and mention, instead of being passed as an argument.
     */
    private SMimeParams params;

    public SMimeSignatureImpl(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus) {
        super(validateIfCertIsQualified, validateCertOCSPStatus);
    }

    public SMimeSignatureImpl(CredentialsController credentialsController, CertificateSource certificateSource) {
        super(credentialsController, certificateSource);
    }

    public SMimeSignatureImpl() {
    }

    @Override
    public void sign(SMimeParams params, File src, File dest) {
        this.params = params;
        // Declared outside the try so that the finally block can remove the prepared content file
        // and its directory even when signing fails.
        File contentFile = null;
        try (MIMEHandler handler = new MIMEHandler(src);
                FileOutputStream out = new FileOutputStream(dest);) {
            // PREPARACION DEL ARCHIVO DE CONTENIDO
            String originalName = src.getName();
            // The untouched source is kept because src may be replaced by the prepared content
            // file, while an already signed message must be rebuilt from its original MIME
            // structure.
            File original = src;
            contentFile = createContentFile(handler, originalName);
            // A null result means the handler found signature parts but no separate content file,
            // so the original source file itself is what gets signed.
            if (contentFile != null) {
                src = contentFile;
            }
            // BUILD SIGNATURE
            CAdESService service = new CAdESService(commonCertificateVerifier);
            DSSDocument toBeSigned = new FileDocument(src);

            CAdESSignatureParameters parameters = params.getParameters();

            service.setTspSource(params.getTspSource());

            // The parameters object from params is mutated: every call stamps it with the current
            // time as signing date, before the data to sign is computed from it.
            parameters.bLevel().setSigningDate(new Date());

            @SuppressWarnings("deprecation")
            ToBeSigned dataToSign = service.getDataToSign(toBeSigned, parameters);

            CertificateParams certificateParams = params.getCertificateParams();

            SignatureToken token = certificateParams.getSignatureToken();
            DSSPrivateKeyEntry keyInfo = certificateParams.getKeyInfo();
            // The inherited certificate check runs before the token computes the signature value
            // with the parameters' digest algorithm and the key entry from the same
            // CertificateParams.
            validateSignCert(certificateParams);
            SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyInfo);

            // The same document and parameters that produced dataToSign are passed again so DSS
            // can combine them with the externally computed signature value.
            DSSDocument signedDocument = service.signDocument(toBeSigned, parameters, signatureValue);

            // The cast relies on CAdESService returning a CMSSignedDocument. For saving, the
            // original file is passed when the source already had signature parts, so they are
            // copied into the output; otherwise the prepared content file is passed.
            CMSSignedData signedData = ((CMSSignedDocument) signedDocument).getCMSSignedData();

            // SAVE
            saveCMSSignedData(handler.getSignatures() != null && !handler.getSignatures().isEmpty() ? original : src,
                    out, signedData);
        } catch (Throwable e) {
            // Every Throwable, errors included, leaves as an ANFSignatureException wrapping the
            // cause.
            throw new ANFSignatureException(e);
        } finally {
            // Removes whichever file createContentFile returned, the handler's own content file
            // included, then its parent directory; File.delete on a directory only succeeds when
            // it is empty.
            if (contentFile != null) {
                contentFile.delete();
                contentFile.getParentFile().delete();
            }
        }
    }

    @Override
    public byte[] digest(SMimeParams params, File src) {
        // Only the one-step sign(params, src, dest) is implemented; this method and the
        // external-signature overload below always throw.
        throw new UnsupportedOperationException("digest not supported");
    }

    @Override
    public void sign(SMimeParams params, byte[] signature, File src, File dest) {
        throw new UnsupportedOperationException("signature build not supported");
    }

    /**
     * Si el SMIME tiene firmas el contenido descargado puede no estar encodado64,
     * asi que copiamos los bytes descargados a un archivo encodado64 para firma.
     * En otro caso, si no hay archivo de contenido, se encoda el contenido a un
     * archivo temporal.
     */
    private File createContentFile(MIMEHandler handler, String originalName) throws IOException {
        File contentFile = handler.getContentFile();
        List<MIMEPart> signatures = handler.getSignatures();
        // Beyond the cases described above, a signed source without a content file yields null,
        // and an unsigned source whose handler already has a content file returns that file
        // unchanged.
        if (signatures != null && signatures.size() > 0) {
            if (contentFile != null
                    && !exportContentToFile(handler.getContentStream(), contentFile, originalName)) {
                throw new IOException("error copiando el contenido del archivo");
            }
        } else {
            if (contentFile == null) {
                // encode
                contentFile = new File(Files.anf(), "" + System.nanoTime());
                contentFile.mkdirs();
                contentFile = new File(contentFile, originalName);
                try (FileOutputStream outContent = new FileOutputStream(contentFile)) {
                    FileBase64.encodeStreamBase64(handler.getContentStream(), outContent);
                }
            }
        }
        return contentFile;
    }

    protected void saveCMSSignedData(File src, FileOutputStream out, CMSSignedData signedData) throws Throwable {
        // Named by System.nanoTime() with a -smime.p7s suffix; attachFile takes the signature
        // part's file name from it, and the finally block deletes it whatever happens.
        File temporalFirma = new File(Files.anf(), System.nanoTime() + "-smime.p7s");
        // src is parsed again here; in the already signed case it is the original message, so its
        // existing signature parts are available to copy.
        try (MIMEHandler handler = new MIMEHandler(src);) {
            temporalFirma.createNewFile();
            FileOutputStream fos = new FileOutputStream(temporalFirma);
            fos.write(signedData.getEncoded());
            fos.close();
            // A MimeMultipart built this way has subtype mixed; parts go in a fixed order: the
            // content, then each existing signature part in source order, then the new signature.
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart documento = new MimeBodyPart();
            File contentFile = handler.getContentFile();
            // When the parsed file has no separate content part, the file itself is the content,
            // as with the base64 file written by createContentFile.
            if (contentFile == null) {
                contentFile = src;
            }
            documento.attachFile(contentFile);
            mp.addBodyPart(documento);
            List<MIMEPart> signatures = handler.getSignatures();
            if (signatures != null) {
                for (int x = 0; x < signatures.size(); x++) {
                    MIMEPart signx = signatures.get(x);
                    MimeBodyPart part = MIMEHandler.convertToBodyPart(signx);
                    mp.addBodyPart(part);
                }
            }
            MimeBodyPart fir = new MimeBodyPart();
            fir.attachFile(temporalFirma);
            CertificateParams certificateParams = params.getCertificateParams();
            SignatureToken signatureToken = certificateParams.getSignatureToken();
            // The OCSP response is passed as null, so getAdditionalInformation takes its short
            // form; the token serial fills both the serial and origen arguments. For serial A1,
            // name X and mention m the description is A1|X|m.
            String additionalInfo = getAdditionalInformation(null, signatureToken.getSerial(),
                signatureToken.getSerial(), signatureToken.getName(), params.getMention());
            fir.setDescription(additionalInfo);
            mp.addBodyPart(fir);
            // Uses the JavaMail default session built from the system properties; the message is
            // only a container that serializes the multipart with its headers into out.
            MimeMessage m = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
            MimeMessage mm = m;
            mm.addHeader("protocol", "application/pkcs7-signature");
            mm.setContent(mp);
            mm.writeTo(out);
        } catch (Exception ex) {
            // Logged here and rethrown, so sign still wraps it in an ANFSignatureException.
            log.error(ex);
            throw ex;
        } finally {
            temporalFirma.delete();
        }
    }

    /**
     * Builds a pipe-separated description. With an OCSP response it emits fourteen fields: serial,
     * subject country, state, issuer organization, subject unit, issuer serial number, subject CN,
     * issuer CN, certificate serial as uppercase hex, validity start and end, current time, device
     * type and mention; without one, only serial, device type and mention.
     */
    private String getAdditionalInformation(BasicOCSPResp respuesta, String serial, String origen, String deviceType,
            String mention) {
        String result = "";
        String deviceTypeParam = "";
        // A null device type becomes an empty field, so serial A1 with mention m gives A1||m; a
        // null serial or mention is written as the text null by string concatenation.
        if (deviceType != null) {
            deviceTypeParam = deviceType;
        }
        try {
            if (respuesta != null) {
                // Only the first certificate carried in the response is used, converted through
                // the BC provider.
                X509CertificateHolder holder = respuesta.getCerts()[0];
                X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC")
                        .getCertificate(holder);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DatosPersonales datosOCSP = new DatosPersonales(cert.getSubjectX500Principal());
                DatosPersonales datosOCSPI = new DatosPersonales(cert.getIssuerX500Principal());
                Date hora = new Date();
                String pais = datosOCSP.getC();
                String localidad = datosOCSP.getST();
                String organizacionOCSP = datosOCSPI.getO();
                String nombreComunOCSP = datosOCSP.getCN();
                String cifOCSP = datosOCSPI.getSERIALNUMBER();
                String numeroSerieOCSP = cert.getSerialNumber().toString(16).toUpperCase();
                Date inicioValidezOCSP = cert.getNotBefore();
                Date finValidezOCSP = cert.getNotAfter();
                String entidadEmisoraOCSP = datosOCSPI.getCN();
                String departamentoOCSP = datosOCSP.getOU();
                result = serial + "|"
                        + pais + "|"
                        + localidad + "|"
                        + organizacionOCSP + "|"
                        + departamentoOCSP + "|"
                        + cifOCSP + "|"
                        + nombreComunOCSP + "|"
                        + entidadEmisoraOCSP + "|"
                        + numeroSerieOCSP + "|"
                        + dateFormat.format(inicioValidezOCSP) + "|"
                        + dateFormat.format(finValidezOCSP) + "|"
                        + dateFormat.format(hora) + "|"
                        + deviceTypeParam + "|"
                        + mention;
            } else {
                result = serial + "|"
                        + deviceTypeParam + "|" + mention;
            }
        } catch (CertificateException ex) {
            // On any exception the method logs it and returns an empty string, because result is
            // only assigned after every field has been read.
            log.error(ex);
        } catch (Exception ex) {
            log.error(ex);
        }
        return result;
    }

    private boolean exportContentToFile(InputStream contentStream, File contentFile, String srcName)
            throws IOException {
        // The raw copy is written next to contentFile, in its directory, under the source's name.
        File temp = new File(contentFile.getParent(), srcName);
        try {
            try (FileOutputStream contentOut = new FileOutputStream(temp)) {
                IOUtils.copy(contentStream, contentOut);
            }
            // CHECK IF ENCODED
            try (FileInputStream in = new FileInputStream(temp);) {
                // Content that is already base64 is kept as copied; other content is encoded into
                // contentFile and the raw copy is removed.
                if (!FileBase64.isEncodedStreamBase64(in)) {
                    try (FileInputStream inEnc = new FileInputStream(temp);
                            FileOutputStream out = new FileOutputStream(contentFile);) {
                        FileBase64.encodeStreamBase64(inEnc, out);
                    } finally {
                        FileUtils.deleteQuietly(temp);
                    }
                }
            } finally {
                // temp no longer exists once its content has been encoded into contentFile
                if (temp.exists()) {
                    // FileUtils.moveFile refuses an existing destination, so the old content file
                    // is removed first; this runs whenever temp still exists, normally because it
                    // was already base64.
                    FileUtils.deleteQuietly(contentFile);
                    FileUtils.moveFile(temp, contentFile);
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure removes the raw copy and reports false, which createContentFile turns
            // into an IOException.
            FileUtils.deleteQuietly(temp);
            log.error(e);
        }
        return false;
    }
}
