/*
 * Contract for the extension builders: build maps parameters to an ASN.1 value, and oid names the
 * extension that value fills.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.EncodableParams;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface EncodableBuilder<P extends EncodableParams, R extends ASN1Encodable> {

	public R build(P params);
	
	public ASN1ObjectIdentifier oid();

}
