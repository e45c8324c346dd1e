/*
 * The only encoding Encoder handles; any other constant reaches its exception branch.
 */
package com.renmetia.centralizados.enums;

public enum EncodeType {
	BASE64
}
