/*
 * Opens a PDF with PDFBox and turns each of its signature fields into a PdfSignatureField. A field
 * is marked signed when a signature dictionary is present, and its page and position come from the
 * field's first widget. Load and read failures are rethrown as DSS exceptions.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.sign.pades.params.Rectangle;

import eu.europa.esig.dss.model.DSSException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PdfSignatureFieldsDetector {

    private PdfSignatureFieldsDetector() {
    }

    public static List<PdfSignatureField> detectSignatureFields(File src) {
        List<PdfSignatureField> fields = new ArrayList<PdfSignatureField>();
        try (PDDocument doc = Loader.loadPDF(src)) {

            List<PDSignatureField> signatureFields = doc.getSignatureFields();

            for (PDSignatureField pdSignatureField : signatureFields) {
                List<PDAnnotationWidget> widgets = pdSignatureField.getWidgets();
                PDSignature pdSignature = pdSignatureField.getSignature();
                PdfSignatureField field = new PdfSignatureField();

                field.setSigned(pdSignature != null);
                field.setFieldId(pdSignatureField.getPartialName());

                // A field with no widget, or whose widget has no page, is still listed, with page
                // 0 and no rectangle.
                if (!widgets.isEmpty()) {
                    PDAnnotationWidget mainWidget = widgets.get(0);
                    PDPage page = mainWidget.getPage();
                    if (page != null) {
                      // PDFBox pages are indexed from 0, so one is added.
                      field.setPage(doc.getPages().indexOf(page)+1);
                         PDRectangle rect=mainWidget.getRectangle();
                          // PDF coordinates grow upward from the lower-left corner; flipping gives
                          // the top edge: page height 842, lower-left y 100 and height 50 give y
                          // 692.
                          field.setRect(new Rectangle(rect.getLowerLeftX(), page.getBBox().getHeight() - rect.getLowerLeftY() - rect.getHeight(), rect.getWidth(), rect.getHeight()));
                    }
                }

                fields.add(field);
            }

            return fields;
        } catch (final InvalidPasswordException e) {
            // Password failures become DSS's own InvalidPasswordException; everything else is
            // wrapped in a DSSException with the cause kept.
            throw new eu.europa.esig.dss.pades.exception.InvalidPasswordException(e.getMessage());
        } catch (Exception e) {
            throw new DSSException(String.format("Unable to retrieve signature fields. Reason : %s", e.getMessage()), e);
        }
    }

}
