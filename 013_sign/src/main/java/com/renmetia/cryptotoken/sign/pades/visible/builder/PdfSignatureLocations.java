/*
 * Collects the boxes of signature fields placed on a given page as percent of the page size, with
 * y measured from the top edge. Only the first widget of each field is read, and only fields in
 * the given list itself are checked.
 */
package com.renmetia.cryptotoken.sign.pades.visible.builder;

import com.renmetia.cryptotoken.sign.pades.params.PadesSignaturePosition;

import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PdfSignatureLocations {
	public List<PadesSignaturePosition> getRectanglesOfVisibleSignaturesInPades(final PDRectangle pageSize,
			final List<PDField> fields, final PDPage page) {
		final List<PadesSignaturePosition> signaturesPosition = new LinkedList<>();
		double pageW = pageSize.getWidth();
		double pageH = pageSize.getHeight();
		for (final PDField field : fields) {
			if (field instanceof PDSignatureField) {
				final PDSignatureField sigField = (PDSignatureField) field;
				PDRectangle rectangle = sigField.getWidgets().get(0).getRectangle();
				float[] pos = rectangle.getCOSArray().toFloatArray();
				// Fields whose first widget belongs to another page are ignored.
				if (page.equals(sigField.getWidgets().get(0).getPage())) {
					double left = pos[0];
					double bottom = pos[1];
					double right = pos[2];
					double top = pos[3];
					double width = right - left;
					double height = top - bottom;
					// Example: rectangle [100, 700, 300, 760] on a 595 x 842 page gives top 82 and
					// then x≈16.81, y≈9.74, w≈33.61, h≈7.13.
					top = pageSize.getHeight() - top;
					double x = (left * 100.0) / pageW;
					double y = (top * 100.0) / pageH;
					double widthInt = (width * 100.0) / pageW;
					double heightInt = (height * 100.0) / pageH;
					// Zero-width or zero-height fields are skipped.
					if (width != 0 && height != 0) {
						final PadesSignaturePosition position = new PadesSignaturePosition(x, y, widthInt, heightInt);
						signaturesPosition.add(position);
					}
				}
			}
		}
		return signaturesPosition;
	}
}
