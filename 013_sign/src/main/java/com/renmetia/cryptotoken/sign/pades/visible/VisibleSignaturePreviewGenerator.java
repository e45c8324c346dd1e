/*
 * Renders a picture of how a visible PAdES signature will look by really signing a PDF with a
 * certificate from a PFX file, rasterizing the first page and cutting out the signature box.
 * Either public constructor loads the signing token from the PFX and replaces the
 * signing-certificate check with one that does nothing. generatePreview then signs into a
 * temporary file, crops the image and deletes that file. createEmptyPdf gives a one-page document
 * to sign when no real one is at hand.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.sign.PadesSignature;
import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.factory.SignatureFactory;
import com.renmetia.cryptotoken.sign.pades.params.PadesParams;
import com.renmetia.cryptotoken.sign.pades.params.PadesSignatureParams;
import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.CertificateParamsFactory;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.token.SignatureTokenFactory;
import com.renmetia.cryptotoken.tkmanager.utils.PfxGenerator;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pdf.visible.DPIUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class VisibleSignaturePreviewGenerator {
    /**
     * Marked for deletion at JVM exit once the token is loaded from it.
     */
    private File tempPfx;
    private String pin;
    private PadesSignature padesSignature;
    private CertificateParams certificateParams;

    /**
     * Shared setup for both public constructors, which call it first.
     */
    private VisibleSignaturePreviewGenerator() {
        SignatureFactory builder = new SignatureFactory();
        padesSignature = builder.padesSignature();
        // Disables OCSP status and qualification checks
        padesSignature.setValidateCertOCSPStatus(false);
        padesSignature.setValidateIfCertIsQualified(false);
    }

    /**
     * Makes a fresh key pair and certificate and stores them in a new PFX protected by pin before
     * loading it.
     */
    public VisibleSignaturePreviewGenerator(PfxGenerator pfxGenerator, String pin) throws Exception {
        this();
        KeyPair keyPair = pfxGenerator.generateKeyPair();
        X509Certificate cert = pfxGenerator.generateCert(keyPair);
        tempPfx = pfxGenerator.generateTempPfx(keyPair.getPrivate(), cert, pin);
        this.pin = pin;
        loadToken();
    }

    public VisibleSignaturePreviewGenerator(File tempPfx, String pin) {
        this();
        this.tempPfx = tempPfx;
        this.pin = pin;
        loadToken();
    }

    /**
     * Uses the token's first serial number and the first alias under it; an empty alias list makes
     * nextElement throw.
     */
    private void loadToken() {
        tempPfx.deleteOnExit();
    
        ANFCryptoToken server = ANFControl
				.get().getInstancePFX(tempPfx, pin.toCharArray());
		String serial = server.getSerialNumberToken(0);
		Enumeration<String> aliases = server.getAlias(serial);
		SignatureToken token = SignatureTokenFactory.buildFrom(server, serial, aliases.nextElement());
        certificateParams = CertificateParamsFactory.createCertificateParams(token);
        // Overrides the signing certificate validation
        SignatureCertValidation validateSignCert = new SignatureCertValidation(null, null,
                new X509Certificate[]{certificateParams.getSignCert().getCertificate()}, false, false) {

            @Override
            public void validateSignCert() {

            }

            @Override
            public X509Certificate getCertificate() {
                return VisibleSignaturePreviewGenerator.this.certificateParams.getSignCert().getCertificate();
            }
        };
        certificateParams.setSignCertValidation(validateSignCert);
    }

    public File createEmptyPdf() {
        try {
            // A random name in the temp directory avoids clashes; the file is not deleted here, so
            // the caller owns it.
            final File tempPdf = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString() + ".pdf");
            try  (PDDocument pdfDocument = new PDDocument()) {
                pdfDocument.addPage(new PDPage());
                pdfDocument.save(tempPdf);
            }
            return tempPdf;
        } catch (IOException e) {
            throw new RuntimeException("Error creating empty PDF", e);
        }
    }

    private void sign(File src, File dest, VisibleSignatureParams visible) throws Exception {
        // Baseline-B with SHA-256 and fixed reason and location; the signature texts are taken in
        // Spanish.
        PadesParams params = new PadesSignatureParams(certificateParams, DigestAlgorithm.SHA256,
                SignatureLevel.PAdES_BASELINE_B, SignaturePackaging.ENVELOPING,
                "reason", "loc", visible);
        params.getPadesText().setLocale(new Locale("es"));
        padesSignature.sign(params,src,dest);
    }

    private BufferedImage getVisibleSignatureImage(File dest, VisibleSignatureParams visible) throws IOException {
        PDDocument document = Loader.loadPDF(dest);
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        // Only page index 0 is rendered, so only a signature placed on the first page shows up in
        // the crop.
        int page = 0;
        int pdi = 300;
        BufferedImage bim = pdfRenderer.renderImageWithDPI(page, pdi, ImageType.ARGB);

        SignatureFieldParameters field = visible.getImageParameters().getFieldParameters();

        // Extracts the signature area at the location given in the visible parameters,
        // with a small margin around it
        int margin= 2;
        // Field sizes are converted to pixels at the rendering DPI and grown by the margin on each
        // side. The origin is clamped at 0, so a box starting 1 px from the edge starts at 0.
        // Width and height are capped so the subimage stays inside the rendered page.
        int x = Math.max(0,(int)(DPIUtils.computeProperSize(field.getOriginX(),pdi)) - margin);
        int y = Math.max(0,(int)(DPIUtils.computeProperSize(field.getOriginY(),pdi)) - margin);
        BufferedImage rect = bim.getSubimage(
                x,
                y,
                Math.min((int)(DPIUtils.computeProperSize(field.getWidth(),pdi)) + margin*2, bim.getWidth() - x),
                Math.min((int) (DPIUtils.computeProperSize(field.getHeight(),pdi)) + margin*2, bim.getHeight() - y)
        );
        document.close();
        return rect;
    }

    /**
     * The signed copy goes next to the input under a random name and is removed in the finally
     * block, whether signing and cropping succeed or fail.
     */
    public BufferedImage generatePreview(File pdf, VisibleSignatureParams visible) throws Exception {
        File signed = new File(pdf.getParentFile(),
                FilenameUtils.getBaseName(pdf.getName()) + "-" + UUID.randomUUID().toString() + "-signed.pdf");
        try {
            sign(pdf,signed,visible);
            return getVisibleSignatureImage(signed, visible);
        } finally {
            FileUtils.deleteQuietly(signed);
        }
    }

    public void exportImage(BufferedImage image, File dest) throws IOException {
        // Always writes PNG, whatever extension dest has.
        ImageIO.write(image, "png", dest);
    }
}
