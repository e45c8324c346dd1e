/*
 * Lists the PDF libraries the service locator can choose between.
 */
package com.renmetia.cryptotoken.sign.pades.factory;

public enum PdfSignatureObjectFactoryImplementation {
 OPENPDF, PDFBOX
}
