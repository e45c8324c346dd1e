/*
 * Builds detached S/MIME signatures over a file and reads such signatures back. The instance sign
 * method holds the token's locker and checks the signing certificate through the inherited
 * validateSignCert. It then hands the chain, the certificate and an optional provider to
 * generateMultiPartRsa, which builds a detached CMS SignedData. originalMasFirma wraps the
 * original file and that SignedData into a multipart/signed message written to the output file.
 * The static getSignedContent and getSignedFileName overloads parse such a multipart and return
 * the first part's bytes or file name. sortCertificateChain reorders a chain so it starts at a
 * self-signed root.
 */
package com.renmetia.cryptotoken.sign.ar;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.ARSignature;
import com.renmetia.cryptotoken.sign.AbstractSignature;
import com.renmetia.cryptotoken.sign.ar.params.ARParams;
import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.sun.mail.util.BASE64DecoderStream;

import eu.europa.esig.dss.spi.x509.CertificateSource;

import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class ARSignatureImpl extends AbstractSignature implements ARSignature
{ 
    private static final Logger log = Logger.getLogger(ARSignatureImpl.class);

    /**
     * Default validation: qualified-certificate checking off, OCSP status checking on.
     */
    public ARSignatureImpl()
    {
        this(false, true);
    }

    public ARSignatureImpl(CredentialsController credentialsController, CertificateSource certificateSource)
    {
    	super(credentialsController, certificateSource);
    }
    
    public ARSignatureImpl(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus)
    {
        super(validateIfCertIsQualified, validateCertOCSPStatus);
    }

    @Override
    public void sign(ARParams params, File input, File output)
    {
    	SignatureToken signToken = params.getCertificateParams().getSignatureToken();
        ANFSignatureToken tk = signToken.getAnfToken();
        String serialNumberToken = signToken.getSerial();
        String alias = signToken.getAlias();	
		    
        // The locker stays open through validation and signing, and try-with-resources releases it
        // even when either step throws.
        try (Locker locker = tk.getLocker(serialNumberToken))
        {
            SignatureCertValidation signCertValidation = validateSignCert(params.getCertificateParams());
            
            X509Certificate signingCert = signCertValidation.getCertificate(); 
            X509Certificate[] chain = signCertValidation.getChain();
            

            // A provider is passed only for signature devices; null selects the software-key path
            // in generateMultiPartRsa, which fetches the private key itself.
            Provider p = tk.isSignatureDevice(serialNumberToken) ? tk.getSignProvider(serialNumberToken) : null;

            // The current time becomes the signingTime signed attribute, and the algorithm is
            // fixed to SHA256withRSA whatever the token holds.
            generateMultiPartRsa(input, input.getName(), output, tk, serialNumberToken, alias, "SHA256withRSA", new Date(), 
            		SMIMESignedGenerator.RFC3851_MICALGS, chain, signingCert, p);
        }
        catch (Throwable e)
        {
            // Every Throwable, Errors included, reaches callers wrapped in ANFSignatureException.
            throw new ANFSignatureException(e);
        }
    }
    
    @Override
    public byte[] digest(ARParams params, File src)
    {
        // Only whole-file signing is offered; the two-step digest-then-insert flow is rejected.
        throw new UnsupportedOperationException("digest not supported");
    }
    
    @Override
    public void sign(ARParams params, byte[] signature, File src, File dest)
    {
        throw new UnsupportedOperationException("signature build not supported");
    }

    public static MimeMultipart generateMultiPartRsa(File src, String name, File dest, ANFSignatureToken tk, String serial, String alias, String signatureAlg, Date signingDate, Map micalgs, X509Certificate[] sortCertificateChain, X509Certificate signingCert, Provider p)
            throws Exception
    {
        // Certificates are kept in the given order, and every one of them is embedded in the
        // SignedData through the store.
        ArrayList<X509Certificate> certList = new ArrayList();
        for (int i = 0; i < sortCertificateChain.length; i++)
        {
                System.out.println(sortCertificateChain[i].getSubjectX500Principal());
                X509Certificate certEntrada = sortCertificateChain[i];
                certList.add(certEntrada);
        }
        JcaCertStore store = new JcaCertStore(certList);

        // Signed attributes start with the S/MIME capabilities; signingTime is added only when a
        // date is given, so a null date produces a signature without it.
        ASN1EncodableVector signedAttrs = generateSignedAttributes();
        if (signingDate != null)
        {
            signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingDate))));
        }

        SignerInfoGenerator generador;
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates((Store) store);
        generador = null;
        if (p == null)
        {
            // Software key: sign directly with the private key through the BC provider
            PrivateKey privKey = tk.getPrivateKey(serial, alias);
            // Indirect signing (setDirectSignature(false)) makes the RSA signature cover the
            // signed attribute set, which the default table generator completes with content type
            // and message digest.
            JcaSimpleSignerInfoGeneratorBuilder signedAttributeGenerator = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").setDirectSignature(false).setUnsignedAttributeGenerator(null).setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttrs)));
            generador = signedAttributeGenerator.build(signatureAlg, privKey, signingCert);
        }
        else
        {
            // Signature device: delegate the signing operation to the token
            SignerInfoGeneratorBuilder infoGeneratorBuilder = new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            infoGeneratorBuilder.setDirectSignature(false);
            infoGeneratorBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttrs)));
            infoGeneratorBuilder.setUnsignedAttributeGenerator(null);
            ContentSigner signer = new ANFContentSigner(tk, serial, alias, signatureAlg);
            generador = infoGeneratorBuilder.build(signer, new JcaX509CertificateHolder(signingCert));
        }


        gen.addSignerInfoGenerator(generador);

        // The false flag makes the signature detached: the file is read only to compute its
        // digest, so the content must travel beside the SignedData in the MIME message.
        CMSSignedData signed = gen.generate(new CMSProcessableFile(src), false);
        FileOutputStream destino = new FileOutputStream(dest);

        // originalMasFirma writes the message to destino and closes it; its own failures are
        // logged and returned as text rather than thrown.
        originalMasFirma(src, name, signed.getEncoded(), destino, micalgs);
        destino.close();

        return null;
    }

    private static String originalMasFirma(File contentFile, String name, byte[] firma, OutputStream destino, Map<Object, Object> headers)
    {

        try
        {
            // The nanoTime prefix gives each signature a distinct temp file name under Files.temp;
            // the bytes go to disk so attachFile can turn them into a body part.
            File temporalFirma = new File(Files.temp, System.nanoTime() + "-smime.p7s");
            temporalFirma.createNewFile();
            FileOutputStream fos = new FileOutputStream(temporalFirma);
            fos.write(firma);
            fos.close();

            // The multipart subtype is "signed" with the PKCS#7 protocol parameter; micalg is
            // written as sha-256 in this string.
            StringBuffer header = new StringBuffer("signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256");
            MimeMultipart mp = new MimeMultipart(header.toString());
            MimeBodyPart documento = new MimeBodyPart();
            documento.attachFile(contentFile);
            // First part is the original file, sent with base64 transfer encoding;
            // getSignedContent later relies on this part being first.
            documento.setHeader("Content-Transfer-Encoding", "base64");
            mp.addBodyPart(documento);
            MimeBodyPart fir = new MimeBodyPart();
            fir.attachFile(temporalFirma);
            String additionalInfo = "S/MIME Cryptographic Signature";
            fir.setFileName(temporalFirma.getName());
            fir.setDescription(additionalInfo);
            // The headers are set explicitly so the second part is labelled as a PKCS#7
            // signed-data signature named after the temp file.
            fir.setHeader("Content-Type", "application/pkcs7-signature; name=" + temporalFirma.getName() + "; smime-type=signed-data");
            fir.setHeader("Content-Disposition", "attachment; filename=\"" + temporalFirma.getName() + "\"");
            mp.addBodyPart(fir);
            // Wrapping the multipart in a MimeMessage lets writeTo emit the top-level Content-Type
            // with boundary as well as the parts; the session comes from system properties.
            MimeMessage mm = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
            mm.setContent(mp);
            mm.writeTo(destino);
            destino.close();
            return null;
        } catch (Exception ex)
        {
            log.error(ex);
            return ex.getMessage();
        }
    }

    /**
     * Advertises triple-DES, RC2 with a 128-bit key and single DES, in that order of preference,
     * as the capabilities attribute.
     */
    private static ASN1EncodableVector generateSignedAttributes()
    {
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        SMIMECapabilityVector caps = new SMIMECapabilityVector();
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        caps.addCapability(SMIMECapability.dES_CBC);
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        return signedAttrs;
    }

    /**
     * Splits the chain into self-signed certificates (subject equals issuer and unique IDs equal)
     * and the rest, then grows the chain downward from the last self-signed one. Example: [leaf,
     * intermediate, root] gives ordered [root] and rest [leaf, intermediate]; the helper then
     * appends intermediate, whose issuer is root's subject, then leaf, returning [root,
     * intermediate, leaf]. Without any self-signed certificate it throws an Exception with a
     * configured message.
     */
    public ArrayList<X509Certificate> sortCertificateChain(X509Certificate[] CertificateChain) throws Exception
    {
        ArrayList<X509Certificate> certificateChainOrdered = new ArrayList();
        ArrayList<X509Certificate> certificateChainNoCA = new ArrayList();
        X509Certificate[] certificates = CertificateChain;
        int count = certificates.length;
        for (int index = 0; index < count; index++)
        {

            X509Certificate item = certificates[index];
            X500Principal subjectX500Principal = item.getSubjectX500Principal();
            X500Principal suerX500Principal = item.getIssuerX500Principal();
            if (subjectX500Principal.equals(suerX500Principal))
            {
                boolean subjectUniqueID[] = item.getSubjectUniqueID();
                boolean suerUniqueID[] = item.getIssuerUniqueID();
                // Arrays.equals treats two null arrays as equal, so certificates carrying no
                // unique IDs count as self-signed when their names match.
                if (Arrays.equals(suerUniqueID, subjectUniqueID))
                {
                    certificateChainOrdered.add(item);
                } else
                {
                    certificateChainNoCA.add(item);
                }
            } else
            {
                certificateChainNoCA.add(item);
            }
        }

        if (!certificateChainOrdered.isEmpty())
        {
            return sortCertificateChain(certificateChainOrdered, certificateChainNoCA);
        } else
        {
            throw new Exception(Confis.get().getString("1", new Object[0]));
        }
    }

    /**
     * Each call appends one certificate whose issuer name equals the subject of the last appended
     * certificate, removes it from the rest and recurses until the rest is empty, so recursion
     * depth equals the number of non-root certificates. A certificate with no such match aborts
     * with IllegalArgumentException.
     */
    private ArrayList<X509Certificate> sortCertificateChain(ArrayList<X509Certificate> certificateChainOrdered, ArrayList<X509Certificate> certificateChainNoCA)
    {
        X509Certificate toRemove = null;

        X509Certificate lastCert = certificateChainOrdered.get(certificateChainOrdered.size() - 1);
        for (X509Certificate item : certificateChainNoCA)
        {
            X500Principal subjectX500Principal = lastCert.getSubjectX500Principal();
            X500Principal suerX500Principal = item.getIssuerX500Principal();
            if (subjectX500Principal.equals(suerX500Principal))
            {
                boolean subjectUniqueID[] = item.getSubjectUniqueID();
                boolean suerUniqueID[] = item.getIssuerUniqueID();
                // The unique ID check compares the candidate's own issuer and subject IDs, not the
                // IDs of lastCert.
                if (Arrays.equals(suerUniqueID, subjectUniqueID))
                {
                    certificateChainOrdered.add(item);
                    toRemove = item;
                    break;
                }
            }
        }

        if (toRemove == null)
        {
            throw new IllegalArgumentException("Incomplete certificate chain");
        }
        certificateChainNoCA.remove(toRemove);
        if (certificateChainNoCA.isEmpty())
        {
            return certificateChainOrdered;
        } else
        {
            return sortCertificateChain(certificateChainOrdered, certificateChainNoCA);
        }
    }

    public static ByteArrayOutputStream getSignedContent(File file)
    {
        DataSource ds = new FileDataSource(file);
        return getSignedContent(ds);
    }

    public static String getSignedFileName(File file)
    {
        DataSource ds = new FileDataSource(file);
        return getFileName(ds);
    }

    public static String getSignedFileName(byte content[])
    {
        // Raw bytes are wrapped in a data source typed as a PKCS#7 signature and parsed like the
        // file variant.
        DataSource ds = new ByteArrayDataSource(content, "application/pkcs7-signature");
        return getFileName(ds);
    }

    public static ByteArrayOutputStream getSignedContent(byte content[])
    {
        DataSource ds = new ByteArrayDataSource(content, "application/pkcs7-signature");
        return getSignedContent(ds);
    }

    /**
     * Expects the layout written by originalMasFirma: at least two parts, content in the first.
     * Fewer parts, an unrecognised first part or a MessagingException or IOException give null,
     * the exceptions being logged.
     */
    private static ByteArrayOutputStream getSignedContent(DataSource ds)
    {
        try
        {
            MimeMultipart mp = new MimeMultipart(ds);
            if (mp.getCount() < 2)
            {
                return null;
            }

            MimeBodyPart documento = (MimeBodyPart) mp.getBodyPart(0);
            byte content[] = null;
            String encoding = documento.getEncoding();
            // Base64 parts are returned decoded, but only when the activation layer hands the
            // content back as a BASE64DecoderStream.
            if (encoding != null && encoding.equalsIgnoreCase("base64") && documento.getContent() instanceof BASE64DecoderStream)
            {
                BASE64DecoderStream decoder = (BASE64DecoderStream) documento.getContent();
                content = IOUtils.toByteArray(decoder);
            } else
            {
                // Fallback for text content: accepted only when the multipart's content type is
                // exactly application/octet-stream, and the String is turned back into bytes with
                // the platform default charset.
                if (mp.getContentType() != null && mp.getContentType().equals("application/octet-stream") && documento.getContent() instanceof String)
                {
                    content = ((String) documento.getContent()).getBytes();
                } else
                {
                    return null;
                }
            }
            if (content == null)
            {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
            out.write(content);
            return out;
        } catch (MessagingException | IOException e)
        {
            log.error(e);
        }
        return null;
    }

    /**
     * Returns the file name of the first part, which is the signed document; a message with fewer
     * than two parts or a parse failure yields null.
     */
    private static String getFileName(DataSource ds)
    {
        try
        {
            MimeMultipart mp = new MimeMultipart(ds);
            if (mp.getCount() < 2)
            {
                return null;
            }

            return mp.getBodyPart(0).getFileName();
        } catch (MessagingException e)
        {
            log.error(e);
        }
        return null;
    }
}
