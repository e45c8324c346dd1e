package com.renmetia.cryptotoken.sign.pades.params;

import eu.europa.esig.dss.enumerations.VisualSignatureRotation;

/**
 * Posicion pedida para la firma visible (JSON). Tipos: "Percent", "Fixed", "Fixed-Percent",
 * "Fixed-Pixels", otro = pixeles. value: fila T/M/B y columna L/M/R de las posiciones fijas.
 * Pagina desde 1.
 */
public class SignPosition {

	private Double x;
	private Double y;
	private Double w;
	private Double h;
	private String value = "TL";
	private PadesAutoPosition autoPosition;
	private VisualSignatureRotation rotation;
	private String type = "Pixels";
	private Integer page;

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}

	public Double getW() {
		return w;
	}

	public Double getH() {
		return h;
	}

	public String getValue() {
		return value;
	}

	public PadesAutoPosition getAutoPosition() {
		return autoPosition;
	}

	public VisualSignatureRotation getRotation() {
		return rotation;
	}

	public String getType() {
		return type;
	}

	public Integer getPage() {
		return page;
	}
}
