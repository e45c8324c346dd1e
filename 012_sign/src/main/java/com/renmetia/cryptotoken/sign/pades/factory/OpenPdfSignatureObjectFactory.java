/*
 * Supplies the OpenPDF-based PDF signature service to the shared factory. The factory calls build
 * once per service mode and keeps the result, and the smallFile flag goes straight to the
 * superclass.
 */
package com.renmetia.cryptotoken.sign.pades.factory;

import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.openpdf.ITextPDFSignatureService;
import eu.europa.esig.dss.pdf.openpdf.visible.ITextDefaultSignatureDrawerFactory;

public class OpenPdfSignatureObjectFactory extends PdfSignatureObjectFactory {

    public OpenPdfSignatureObjectFactory(boolean smallFile) {
        super(smallFile);
    }

    @Override
    protected PDFSignatureService build(PDFServiceMode mode) {
        return new ITextPDFSignatureService(mode, new ITextDefaultSignatureDrawerFactory());
    }
}
