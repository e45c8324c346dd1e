package com.renmetia.cryptotoken.sign.pades.params;

/**
 * Posicion de una firma visible en porcentaje de la pagina, origen arriba a la izquierda.
 */
public class PadesSignaturePosition {

	private double x;
	private double y;
	private double width;
	private double height;

	public PadesSignaturePosition(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public boolean isInsideAPage() {
		return x >= 0 && y >= 0 && x + width <= 100 && y + height <= 100;
	}

	/**
	 * Las cajas se solapan; tocarse por un borde no es colision.
	 */
	public boolean hasCollisionWith(PadesSignaturePosition other) {
		return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
	}
}
