/*
 * Converts a percent box between the frame seen after a visual rotation and the page's own frame,
 * with each coordinate running from 0 to 100. rotate works on a copy, and rotateBack applies the
 * opposite turn.
 */
package com.renmetia.cryptotoken.sign.pades.visible.builder;

import com.renmetia.cryptotoken.sign.pades.params.PadesSignaturePosition;

import eu.europa.esig.dss.enumerations.VisualSignatureRotation;

public class PdfSignPositionRotator {
	public PadesSignaturePosition rotate(final PadesSignaturePosition percentPosition, VisualSignatureRotation rotation) {
		PadesSignaturePosition rotated = new PadesSignaturePosition(percentPosition.getX(), percentPosition.getY(),
				percentPosition.getWidth(), percentPosition.getHeight());
		if (rotation == null) {
			return rotated;
		}
		switch (rotation) {
		case ROTATE_90: {
			double tmp = rotated.getX();
			// Example with ROTATE_90: x=10, y=20, w=30, h=5 becomes x=75, y=10, w=5, h=30.
			rotated.setX(100 - rotated.getY() - rotated.getHeight());
			rotated.setY(tmp);
			tmp = rotated.getWidth();
			rotated.setWidth(rotated.getHeight());
			rotated.setHeight(tmp);
			break;
		}
		case ROTATE_270: {
			double tmp = rotated.getX();
			rotated.setX(rotated.getY());
			rotated.setY(100 - tmp - rotated.getWidth());
			tmp = rotated.getWidth();
			rotated.setWidth(rotated.getHeight());
			rotated.setHeight(tmp);
			break;
		}
		case ROTATE_180:
			// Mirrors both axes, so x=10, w=30 becomes x=60.
			rotated.setX(100 - rotated.getX() - rotated.getWidth());
			rotated.setY(100 - rotated.getY() - rotated.getHeight());
			break;
		default:
			break;
		}
		return rotated;
	}

	public PadesSignaturePosition rotateBack(final PadesSignaturePosition percentPosition, VisualSignatureRotation rotation) {
		if (rotation == null) {
			return percentPosition;
		}
		// A quarter turn is undone by the opposite quarter; 180 is its own inverse, and any other
		// value leaves the box as it is.
		switch (rotation) {
		case ROTATE_90:
			rotation = VisualSignatureRotation.ROTATE_270;
			break;
		case ROTATE_270:
			rotation = VisualSignatureRotation.ROTATE_90;
			break;
		case ROTATE_180:
			rotation = VisualSignatureRotation.ROTATE_180;
			break;
		default:
			rotation = null;
			break;
		}
		return rotate(percentPosition, rotation);
	}
}
