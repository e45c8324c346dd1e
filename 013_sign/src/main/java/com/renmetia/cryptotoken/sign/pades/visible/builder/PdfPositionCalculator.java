/*
 * Turns a requested signature placement into a rectangle in page units for one page of a PDF file.
 * The document is opened only for the duration of the call. The request is first normalised to
 * percent of the page by its position type, then optionally moved away from existing signature
 * fields, and finally scaled by the page size. The three collaborators are injected once and
 * reused on every call.
 */
package com.renmetia.cryptotoken.sign.pades.visible.builder;

import com.renmetia.cryptotoken.sign.pades.params.PadesAutoPosition;
import com.renmetia.cryptotoken.sign.pades.params.PadesSignaturePosition;
import com.renmetia.cryptotoken.sign.pades.params.SignPosition;

import eu.europa.esig.dss.enumerations.VisualSignatureRotation;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class PdfPositionCalculator {
	private PdfSignatureLocations pdfSignaturesService;
	private PdfFreeSignPositionCalculator pdfFreeSignPositionCalculator;
	private PdfSignPositionRotator pdfSignPositionRotator;

	public PdfPositionCalculator(final PdfSignatureLocations pdfSignaturesService,
			final PdfFreeSignPositionCalculator pdfFreeSignPositionCalculator,
			final PdfSignPositionRotator pdfSignPositionRotator) {
		this.pdfSignaturesService = pdfSignaturesService;
		this.pdfFreeSignPositionCalculator = pdfFreeSignPositionCalculator;
		this.pdfSignPositionRotator = pdfSignPositionRotator;
	}

	public PadesSignaturePosition calculateFreePositionInPixels(final File pdf, int page, SignPosition position,
			String positionType, final VisualSignatureRotation rotation) throws IOException {
		try (PDDocument document = Loader.loadPDF(pdf);) {
			// The page argument is 1-based, while PDFBox indexes pages from 0.
			PDPage pdPage = document.getPage(page - 1);
			PDRectangle pageSize = pdPage.getMediaBox();
			// For a quarter turn the page is measured as it appears rotated, so a 595 x 842 media
			// box is treated as 842 x 595 for both percent conversion and scaling.
			if (rotation != null && (rotation == VisualSignatureRotation.ROTATE_90
					|| rotation == VisualSignatureRotation.ROTATE_270)) {
				pageSize = new PDRectangle(pageSize.getHeight(), pageSize.getWidth());
			}

			// calcula la posición de acuerdo al tipo, obtendrá valores en porcentaje
			PadesSignaturePosition percentPosition = this.calculatePosition(position, positionType, pageSize);
			System.out.println("\n\n[[[[[[[[[[transformed position]]]]]]]]] => \n x: " + percentPosition.getX()
					+ "\n y: " + percentPosition.getY());

			// Auto placement runs only when a non-FIX direction is set and the document has a
			// form.
			if (position.getAutoPosition() != null) {
				PadesAutoPosition autoPosition = position.getAutoPosition();
				if (autoPosition != PadesAutoPosition.FIX) {
					final PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
					if (acroForm != null) {
						// Signed boxes are measured on the unrotated media box, so the request is
						// rotated into that frame for the collision search and the result is
						// rotated back before scaling.
						final List<PadesSignaturePosition> signedPositions = pdfSignaturesService
								.getRectanglesOfVisibleSignaturesInPades(pdPage.getMediaBox(), acroForm.getFields(), pdPage);
						if (!signedPositions.isEmpty()) {
							PadesSignaturePosition nextPos = pdfFreeSignPositionCalculator.getAutoPositionOfNextSignature(
									pdfSignPositionRotator.rotate(percentPosition, rotation), signedPositions,
									autoPosition);
							if (nextPos != null) {
								percentPosition = pdfSignPositionRotator.rotateBack(nextPos, rotation);
							}
						}
					}
				}
			}
			PadesSignaturePosition pixelPos = this.toPixel(percentPosition, pageSize);
			System.out.println(
					"\n\n[[[[[[[[[[pixelPos]]]]]]]]] => \n x: " + pixelPos.getX() + "\n y: " + pixelPos.getY()
							+ "\n w: " + pixelPos.getWidth() + "\n h: " + pixelPos.getHeight());

			return pixelPos;
		}
	}

	/**
	 * Scales a percent box by the page size, for example x=10 on a page 595 wide gives 59.5.
	 */
	public PadesSignaturePosition toPixel(final PadesSignaturePosition fixedPosition, final PDRectangle pageSize) {
		final double pageW = pageSize.getWidth();
		final double pageH = pageSize.getHeight();
		double x = (fixedPosition.getX() / 100.0) * pageW;
		double y = (fixedPosition.getY() / 100.0) * pageH;
		double width = (fixedPosition.getWidth() / 100.0) * pageW;
		double height = (fixedPosition.getHeight() / 100.0) * pageH;
		return new PadesSignaturePosition(x, y, width, height);
	}

	private PadesSignaturePosition calculatePosition(final SignPosition position, final String positionType,
			final PDRectangle pageSize) {

		// "Percent" reads the values as percent, "Fixed" and "Fixed-Percent" anchor a box sized in
		// percent, "Fixed-Pixels" anchors a box sized in page units, and any other type, including
		// the default "Pixels", reads plain page units.
		switch (positionType) {
		case "Percent":
			return this.percentPosition(position);
		case "Fixed":
		case "Fixed-Percent":
			return this.fixedPosition(position, pageSize, false);
		case "Fixed-Pixels":
			return this.fixedPosition(position, pageSize, true);
		default:
			return this.pixelsPosition(position, pageSize);
		}
	}

	private PadesSignaturePosition pixelsPosition(final SignPosition position, final PDRectangle pageSize) {

		// Out-of-range values are replaced by the default rather than clamped, so x=700 on a page
		// 595 wide becomes 0 and a missing width becomes 40 page units.
		double xpos = checkRange(position.getX(), 0, pageSize.getWidth(), 0);
		double ypos = checkRange(position.getY(), 0, pageSize.getHeight(), 0);
		double width = checkRange(position.getW(), 1, pageSize.getWidth(), 40);
		double heigth = checkRange(position.getH(), 1, pageSize.getHeight(), 20);

		return this.percentPosition(xpos, ypos, width, heigth, pageSize.getWidth(), pageSize.getHeight());
	}

	private PadesSignaturePosition percentPosition(final SignPosition position) {
		// Defaults here are percent, giving a 40 x 20 percent box at the top-left corner.
		double xpos = checkRange(position.getX(), 0, 100, 0);
		double ypos = checkRange(position.getY(), 0, 100, 0);
		double width = checkRange(position.getW(), 1, 100, 40);
		double heigth = checkRange(position.getH(), 1, 100, 20);
		return this.checkedPosition(xpos, ypos, width, heigth);
	}

	private PadesSignaturePosition percentPosition(double xpos, double ypos, double width, double heigth,
			double pageWidth, double pageHeight) {
		// Example: a width of 200 on a page 595 wide becomes about 33.61 percent.
		xpos = xpos * 100 / pageWidth;
		ypos = ypos * 100 / pageHeight;
		width = width * 100 / pageWidth;
		heigth = heigth * 100 / pageHeight;
		return this.checkedPosition(xpos, ypos, width, heigth);
	}

	private PadesSignaturePosition checkedPosition(double xpos, double ypos, double width, double heigth) {
		// Each value is clamped on its own, so x plus width can still exceed 100.
		xpos = Math.min(100.0, Math.max(0, xpos));
		ypos = Math.min(100.0, Math.max(0, ypos));
		width = Math.min(100.0, Math.max(1, width));
		heigth = Math.min(100.0, Math.max(1, heigth));
		return new PadesSignaturePosition(xpos, ypos, width, heigth);
	}

	private PadesSignaturePosition fixedPosition(final SignPosition position, final PDRectangle pageSize,
			final boolean pixels) {
		String fixedValue = "TL";
		if (position.getValue() != null) {
			fixedValue = position.getValue();
		}
		double xpos = -1;
		double ypos = -1;
		// In fixed mode, x and y act as margins from the anchored edges rather than as
		// coordinates.
		double xMargin = position.getX() != null ? position.getX() : 0;
		double yMargin = position.getY() != null ? position.getY() : 0;
		double pageWidth;
		double pageHeight;
		double width;
		double heigth;
		if (pixels) {
			pageWidth = pageSize.getWidth();
			pageHeight = pageSize.getHeight();
			width = position.getW() != null ? position.getW() : 200;
			heigth = position.getH() != null ? position.getH() : 100;
		} else {
			pageWidth = 100;
			pageHeight = 100;
			width = position.getW() != null ? position.getW() : 40;
			heigth = position.getH() != null ? position.getH() : 20;
		}

		// The value is a two-letter code, vertical then horizontal: M is middle, B is bottom and R
		// is right, and anything else means top or left. A value shorter than two characters makes
		// charAt throw.
		switch (fixedValue.charAt(0)) {
		case 'M':
			ypos = pageHeight * 0.5;
			// Middle puts the box's top edge at half height and caps the height so that it stops
			// yMargin short of that half.
			heigth = Math.max(1, Math.min(heigth, pageHeight * 0.5 - yMargin));
			break;
		case 'B':
			heigth = Math.min(heigth, pageHeight - yMargin);
			// Example in percent: height 20 and yMargin 5 give ypos 75, so the box ends 5 above
			// the bottom.
			ypos = Math.max(0, (pageHeight - yMargin - heigth));
			break;
		default:
			ypos = yMargin;
			heigth = Math.min(heigth, pageHeight - ypos);
		}
		switch (fixedValue.charAt(1)) {
		case 'M':
			xpos = pageWidth * 0.5;
			width = Math.max(0, Math.min(width, pageWidth * 0.5 - xMargin));
			break;
		case 'R':
			width = Math.min(width, pageWidth - xMargin);
			// Example in percent: width 40 and xMargin 5 give xpos 55.
			xpos = Math.max(0, (pageWidth - xMargin - width));
			break;
		default:
			xpos = xMargin;
			width = Math.min(width, pageWidth - xpos);
			break;
		}
		// With percent input the page size is 100, so this scaling leaves the values unchanged.
		return this.percentPosition(xpos, ypos, width, heigth, pageWidth, pageHeight);
	}

	public static double checkRange(Double value, double min, double max, double defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// Null or out-of-range input yields the default; both bounds are inclusive.
		if (value < min || value > max) {
			return defaultValue;
		}
		return value;
	}

}
