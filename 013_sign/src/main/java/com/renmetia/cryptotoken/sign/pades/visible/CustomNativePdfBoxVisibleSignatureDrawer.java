package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.sign.pades.params.ImageRectangle;
import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;

import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pdf.pdfbox.visible.nativedrawer.NativePdfBoxVisibleSignatureDrawer;
import eu.europa.esig.dss.pdf.visible.DPIUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Dibujo nativo (texto PDF) de la firma visible: las cajas de imagen de los parametros se
 * funden en una sola imagen del tamaño del campo y el texto lo dibuja PDFBox.
 */
public class CustomNativePdfBoxVisibleSignatureDrawer extends NativePdfBoxVisibleSignatureDrawer {

	private final VisibleSignatureParams params;

	public CustomNativePdfBoxVisibleSignatureDrawer(VisibleSignatureParams params) {
		this.params = params;
	}

	@Override
	public void draw() throws IOException {
		List<ImageRectangle> imageBoxes = params.getImageBoxes();
		if (!imageBoxes.isEmpty()) {
			BufferedImage merged = params.getImageMergeTool().mergeImageBoxes(parameters.getFieldParameters().getRotation(),
					buildSignatureFieldBox(), imageBoxes, DPIUtils.getDpi(parameters.getDpi()));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(merged, "png", png);
			parameters.setImage(new InMemoryDocument(png.toByteArray(), "visible-signature.png", MimeTypeEnum.PNG));
		}
		super.draw();
	}
}
