/*
 * Mutable pair with public fields; the empty constructor leaves both null.
 */
package com.renmetia.centralizados.enums;

public class Tuple2<A, B> {

	public A a;
	public B b;

	public Tuple2() {
	}

	public Tuple2(A a, B b) {
		this.a = a;
		this.b = b;
	}
}
