/*
 * Identity policy OID mapper: returns every OID unchanged.
 */
package com.renmetia.cryptotoken.activation.csr.mapper;

import java.util.function.UnaryOperator;

public class NoMapper implements UnaryOperator<String> {
	@Override
	public String apply(String oid) {
		return oid;
	}
}
