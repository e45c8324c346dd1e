/*
 * Builds the keyUsage value from the first XML usage list matching the requested certificate type.
 * Its sorted, de-duplicated values are combined by KeyUsagesUtils into one int mask and wrapped in
 * a KeyUsage. Null is returned only when no list matches.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.KeyUsageParams;
import com.renmetia.cryptotoken.oid.KeyUsagesUtils;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;

public class KeyUsagesBuilder implements EncodableBuilder<KeyUsageParams, KeyUsage> {

	@Override
	public KeyUsage build(KeyUsageParams params) {
		List<ApplicationForm.Applicant.Keyusagesnode.Keyusages> keyusages = params.getKeyusagesnode().getKeyusages();
	    
	    ApplicationForm.Applicant.Keyusagesnode.Keyusages usageList = keyusages.stream()
	    	.filter(k -> k.getKeyusagestypecert().equals(params.getType()))
	    	.findFirst()
	    	.orElse(null);
	    
	    // There is no empty check: a matching list with no usages still yields a KeyUsage built
	    // from the mask returned for an empty set.
	    if(usageList != null) {
	    	Set<Integer> keyUsagesValues = KeyUsagesUtils.getKeyUsagesValues(new TreeSet<>(usageList.getKeyusage()));
		    int keyUsages = KeyUsagesUtils.getKeyUsageIDs(keyUsagesValues);
	    	
		    // KeyUsage encodes the int mask as an ASN.1 BIT STRING.
		    return new KeyUsage(keyUsages);
	    }
	    
		return null;
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return Extension.keyUsage;
	}

}
