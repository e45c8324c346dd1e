/*
 * Declares a public class with no fields or methods of its own.
 */
package com.renmetia.utils;

public class AlertUtils {

}
