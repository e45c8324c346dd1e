/*
 * Supplies DSS with a PDFBox signature drawer built once from the visible signature parameters.
 * getSignatureDrawer ignores the image parameters it receives and returns that same drawer on
 * every call, so one factory serves one set of visible parameters.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawer;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory;

/**
 * Provides a custom native PDFBox signature drawer built from the visible signature parameters
 *
 */
public class PdfBoxCustomNativeSignatureDrawerFactory implements PdfBoxSignatureDrawerFactory {

	CustomNativePdfBoxVisibleSignatureDrawer drawer;
    public PdfBoxCustomNativeSignatureDrawerFactory(VisibleSignatureParams params) {
        drawer = new CustomNativePdfBoxVisibleSignatureDrawer(params);
    }
	@Override
	public PdfBoxSignatureDrawer getSignatureDrawer(SignatureImageParameters imageParameters) {
		return drawer;
	}

}
