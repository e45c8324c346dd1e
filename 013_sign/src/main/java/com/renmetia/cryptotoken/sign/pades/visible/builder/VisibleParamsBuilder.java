/*
 * Starts the fluent setup of a visible signature. of() resolves the rotation, position type and
 * page, computes the box in page units and hands the result to a configurer for further settings.
 * Defaults are type "Pixels" and page 1.
 */
package com.renmetia.cryptotoken.sign.pades.visible.builder;

import com.renmetia.cryptotoken.sign.pades.params.PadesSignaturePosition;
import com.renmetia.cryptotoken.sign.pades.params.SignPosition;
import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;

import eu.europa.esig.dss.enumerations.VisualSignatureRotation;

import java.io.File;
import java.io.IOException;

public class VisibleParamsBuilder {
	
	/**
	 * A single calculator is shared by every builder instance.
	 */
	private static PdfPositionCalculator pdfPositionCalculator=new PdfPositionCalculator(new PdfSignatureLocations(),new PdfFreeSignPositionCalculator(),new PdfSignPositionRotator());
	
	/*1. add position*/	
	public VisibleParamsConfigurer of(final File signedFile,SignPosition position) throws IOException {
		return new VisibleParamsConfigurer(this.buildPositionParams(position, signedFile) );
	}
	
	private VisibleSignatureParams buildPositionParams(final SignPosition position, final File fileToSignPath) throws IOException {
		VisualSignatureRotation rotation = null;
		if (position.getRotation() != null ) {
			rotation = position.getRotation();
		}		
		String positionType = "Pixels";  //defecto
		if (position.getType() != null ) {
			positionType = position.getType();
		}		
		int pagina = 1; //defecto
		if(position.getPage() != null ) {
			pagina = position.getPage();
			// Zero or negative pages fall back to page 1.
			if(pagina <= 0) 
				pagina = 1;			
		}		
		final PadesSignaturePosition pixelPos = VisibleParamsBuilder.pdfPositionCalculator.calculateFreePositionInPixels(fileToSignPath, pagina, position, positionType, rotation);
		// Width and height are truncated to int, so 59.9 becomes 59; x and y are kept as float.
		final VisibleSignatureParams visibleParams = new VisibleSignatureParams( pagina, (float)pixelPos.getX(), (float)pixelPos.getY(),(int)pixelPos.getWidth(), (int)pixelPos.getHeight());		
		if(rotation != null) {
			visibleParams.setRotation(rotation);
		}		
		return visibleParams;
	}
}
