package com.renmetia.cryptotoken.sign.pades.params;

/**
 * Caja dentro de la imagen de la firma visible, en porcentaje de la caja que la contiene
 * (ancho o alto 0 = tamaño completo).
 */
public class Rectangle {

	private double x;
	private double y;
	private double width;
	private double height;

	public Rectangle() {
	}

	public Rectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rectangle(Rectangle other) {
		this(other.x, other.y, other.width, other.height);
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
}
