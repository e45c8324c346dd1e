/*
 * Prints a line when the class is first loaded and a blank line on each construction.
 */
package com.renmetia.firmas.utils;

class TestPrivate {

	static {
		System.out.println("static TestPrivate");
	}

	TestPrivate() {

		Exception e = new Exception();
		e.getStackTrace();
		System.out.println();
	}
}
