/*
 * Mutable triple with public fields; the empty constructor leaves all three null.
 */
package com.renmetia.centralizados.enums;

public class Tuple3<A, B, C> {

	public A a;
	public B b;
	public C c;

	public Tuple3() {
	}

	public Tuple3(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
