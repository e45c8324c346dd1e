/*
 * Declares a class with no fields, constructors beyond the default, or methods.
 */
package com.renmetia.cryptotoken.tkmanager.token.utils;

public class CriticalAccesUtils {
}
