/*
 * Supplies PDFBox-based signature services to the shared factory, drawing visible signatures with
 * a drawer factory fixed at construction. The superclass calls build lazily, once per service
 * mode, so every service from one instance shares that drawer factory.
 */
package com.renmetia.cryptotoken.sign.pades.factory;

import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory;
import eu.europa.esig.dss.pdf.pdfbox.visible.nativedrawer.PdfBoxNativeSignatureDrawerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfBoxSignatureObjectFactory extends PdfSignatureObjectFactory {
    private static final Logger log = LogManager.getLogger(PdfBoxSignatureObjectFactory.class);
    private final PdfBoxSignatureDrawerFactory signatureDrawerFactory;

    public PdfBoxSignatureObjectFactory(PdfBoxSignatureDrawerFactory signatureDrawerFactory, boolean smallFile) {
        super(smallFile);
        this.signatureDrawerFactory = signatureDrawerFactory;
    }

    /**
     * Uses the native PDFBox drawer when the caller gives none.
     */
    public PdfBoxSignatureObjectFactory(boolean smallFile) {
        this(new PdfBoxNativeSignatureDrawerFactory(), smallFile);
    }

    @Override
    protected PDFSignatureService build(PDFServiceMode mode) {
        return new PdfBoxSignatureService(mode, signatureDrawerFactory) {
        };
    }
}
