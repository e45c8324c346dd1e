/*
 * Wraps an OID and its value in a two-element DER SEQUENCE (OID, value) and logs the pair;
 * CSRElementsBuilder collects these sequences into the request attributes.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.utils.VersionControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class ElementBuilder {
    private final static Logger log = LogManager.getLogger(ElementBuilder.class);
    
    /**
     * Read once when the builder is created.
     */
    private String appVersion = VersionControl.version;
    
	public ASN1Sequence buildElement(ASN1ObjectIdentifier oid, ASN1Encodable value) {
        if(value != null) {
        	// For OIDs whose dotted form ends in 18332.600, the value's text is replaced by a
        	// UTF8String that also carries the application tag and version.
        	if(oid.toString().endsWith("18332.600")) {
        		// se añade al valor el nombre y la version de la aplicacion
				String extValue = value.toString() + " ANFCT " + VersionControl.version;
				
				// The CA part is added only when appVersion is non-null and shorter than 10
				// characters; for example, with value X and version 1.2 the result is "X ANFCT 1.2
				// CA 1.2".
				if(!extValue.isEmpty() && appVersion != null && appVersion.length() < 10) {
					// comprobamos que el valor de CAVERSION tiene menos de 10 caracteres
					extValue = extValue + " CA " + appVersion;
				}
				
				value = new DERUTF8String(extValue.trim());
        	}
        	
            ASN1EncodableVector dataVector = new ASN1EncodableVector();
            dataVector.add(oid);
            dataVector.add(value);
            log.info("OID: {} => \"{}\"", oid, value);

            return new DERSequence(dataVector);
        }
        
        // A null value yields null, and callers skip it.
        return null;
	}

}
