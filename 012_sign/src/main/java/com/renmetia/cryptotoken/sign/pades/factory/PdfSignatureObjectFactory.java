package com.renmetia.cryptotoken.sign.pades.factory;

import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.sign.verifier.error.AlertErrorCode;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlert;

import eu.europa.esig.dss.alert.StatusAlert;
import eu.europa.esig.dss.pdf.AbstractPdfObjFactory;
import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.PdfPermissionsChecker;
import eu.europa.esig.dss.pdf.PdfSignatureFieldPositionChecker;
import eu.europa.esig.dss.pdf.modifications.DefaultPdfDifferencesFinder;
import eu.europa.esig.dss.pdf.modifications.DefaultPdfObjectModificationsFinder;
import eu.europa.esig.dss.signature.resources.DSSResourcesHandlerBuilder;
import eu.europa.esig.dss.signature.resources.InMemoryResourcesHandlerBuilder;
import eu.europa.esig.dss.signature.resources.TempFileResourcesHandlerBuilder;

/**
 * This class creates all objects, needed for PDF signature creation
 *
 */
public abstract class PdfSignatureObjectFactory extends AbstractPdfObjFactory {

    private DSSResourcesHandlerBuilder resourceHandlerBuilder;

    private PDFSignatureService signService;
    private PDFSignatureService contentTimestampService;
    private PDFSignatureService signTimestampService;
    private PDFSignatureService archiveTimestampService;

    /**
     * No-op by default, so overlapping signature fields raise nothing until a handler is set.
     */
    private StatusAlert alertOnSignatureFieldOverlap = status -> {
    };

    /**
     * Creates the factory, keeping resources in memory for small files and in temporary files otherwise
     */
    protected PdfSignatureObjectFactory(boolean smallFile) {
        // Temporary files go under Files.anf() with the "anf-" prefix; clearTempFiles removes them
        // through this builder.
        if (!smallFile) {
            resourceHandlerBuilder = new TempFileResourcesHandlerBuilder().setFileNamePrefix("anf-")
                    .setTempFileDirectory(Files.anf());
        } else {
            resourceHandlerBuilder = new InMemoryResourcesHandlerBuilder();
        }

        PdfSignatureFieldPositionChecker pdfSignatureFieldPositionChecker = new PdfSignatureFieldPositionChecker();
        // The lambda reads the field each time it fires, so a handler set later through
        // setAlertOnSignatureFieldOverlap still reaches this checker.
        pdfSignatureFieldPositionChecker.setAlertOnSignatureFieldOverlap(status -> this.alertOnSignatureFieldOverlap.alert(status));
        setPdfSignatureFieldPositionChecker(pdfSignatureFieldPositionChecker);
        setResourcesHandlerBuilder(resourceHandlerBuilder);
        setPdfObjectModificationsFinder(new DefaultPdfObjectModificationsFinder());
        setPdfDifferencesFinder(new DefaultPdfDifferencesFinder());
        PdfPermissionsChecker pdfPermissionsChecker = new PdfPermissionsChecker();
        // Creating a signature in a document whose permissions forbid it raises a SignatureAlert
        // with FORBIDDEN_SIGNATURE_CREATION.
        pdfPermissionsChecker.setAlertOnForbiddenSignatureCreation(new SignatureAlert(AlertErrorCode.FORBIDDEN_SIGNATURE_CREATION));
        setPdfPermissionsChecker(pdfPermissionsChecker);
    }

    public void setAlertOnSignatureFieldOverlap(StatusAlert alertOnSignatureFieldOverlap) {
        this.alertOnSignatureFieldOverlap = alertOnSignatureFieldOverlap;
    }

    /**
     * Called at most once per mode per factory instance; the result is passed through configure
     * before it is cached.
     */
    protected abstract PDFSignatureService build(PDFServiceMode mode);

    /**
     * This method returns the PDFSignatureService in SIGNATURE mode to digest a document, to add a CMS Signature, etc.
     * The instance is created on the first call and reused afterwards.
     *
     * @return {@link PDFSignatureService}
     */
    public PDFSignatureService newPAdESSignatureService() {
        // Built lazily and cached, so every caller of this factory shares one instance per mode.
        if (signService == null) {
            signService = configure(build(PDFServiceMode.SIGNATURE));
        }
        return signService;
    }

    /**
     * This method returns the PDFSignatureService in CONTENT TIMESTAMP mode to add a Timestamp Signature not linked to any other Signature
     * The instance is created on the first call and reused afterwards.
     *
     * @return {@link PDFSignatureService}
     */
    public PDFSignatureService newContentTimestampService() {
        if (contentTimestampService == null) {
            contentTimestampService = configure(build(PDFServiceMode.CONTENT_TIMESTAMP));
        }
        return contentTimestampService;
    }

    /**
     * This method returns the PDFSignatureService in SIGNATURE TIMESTAMP mode to add an Unsigned Property Timestamp Signature
     * The instance is created on the first call and reused afterwards.
     *
     * @return {@link PDFSignatureService}
     */
    public PDFSignatureService newSignatureTimestampService() {
        if (signTimestampService == null) {
            signTimestampService = configure(build(PDFServiceMode.SIGNATURE_TIMESTAMP));
        }
        return signTimestampService;
    }

    /**
     * This method returns the PDFSignatureService in ARCHIVE TIMESTAMP mode to add a Document Timestamp Signature
     * The instance is created on the first call and reused afterwards.
     *
     * @return {@link PDFSignatureService}
     */
    public PDFSignatureService newArchiveTimestampService() {
        if (archiveTimestampService == null) {
            archiveTimestampService = configure(build(PDFServiceMode.ARCHIVE_TIMESTAMP));
        }
        return archiveTimestampService;
    }

    /**
     * This method is used to clean temporary files and streams
     */
    public void clearTempFiles() {
        // In-memory mode keeps nothing on disk, so this does nothing there.
        if (resourceHandlerBuilder instanceof TempFileResourcesHandlerBuilder) {
            TempFileResourcesHandlerBuilder filesResourceBuilder = (TempFileResourcesHandlerBuilder) resourceHandlerBuilder;
            filesResourceBuilder.clear();
        }
    }

}
