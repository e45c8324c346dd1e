package com.renmetia.cryptotoken.sign.pades.params;

/**
 * Posicion de una firma visible en porcentaje de la pagina, origen arriba a la izquierda.
 */
public class PadesSignaturePosition extends Rectangle {

	public PadesSignaturePosition(double x, double y, double width, double height) {
		super(x, y, width, height);
	}

	public boolean isInsideAPage() {
		return getX() >= 0 && getY() >= 0 && getX() + getWidth() <= 100 && getY() + getHeight() <= 100;
	}

	/**
	 * Las cajas se solapan; tocarse por un borde no es colision.
	 */
	public boolean hasCollisionWith(PadesSignaturePosition other) {
		return getX() < other.getX() + other.getWidth() && other.getX() < getX() + getWidth()
				&& getY() < other.getY() + other.getHeight() && other.getY() < getY() + getHeight();
	}
}
