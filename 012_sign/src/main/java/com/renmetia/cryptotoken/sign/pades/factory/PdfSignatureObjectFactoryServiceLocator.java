/*
 * Chooses which concrete factory subclass to create from a static setting that defaults to PDFBOX.
 */
package com.renmetia.cryptotoken.sign.pades.factory;

/**
 * A simple service locator class to instantiate the PdfObjFactory
 */
public class PdfSignatureObjectFactoryServiceLocator {

    private static PdfSignatureObjectFactoryImplementation implementation = PdfSignatureObjectFactoryImplementation.PDFBOX;

    private PdfSignatureObjectFactoryServiceLocator() {
    }

    /**
     * Returns a new factory on every call, so services cached by one factory are not shared
     * between calls. Any value other than OPENPDF, including null, gives PDFBox.
     */
    public static PdfSignatureObjectFactory getSignatureObjectFactory(boolean smallFile) {
        if (implementation == PdfSignatureObjectFactoryImplementation.OPENPDF) {
            return new OpenPdfSignatureObjectFactory(smallFile);
        } else {
            return new PdfBoxSignatureObjectFactory(smallFile);
        }
    }

    public static void setImplementation(PdfSignatureObjectFactoryImplementation pImplementation) {
        implementation = pImplementation;
    }
}
