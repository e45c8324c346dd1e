/*
 * Builds the extendedKeyUsage value from the first XML usage list whose certificate type equals
 * the requested type. The entries are sorted and de-duplicated through a TreeSet, mapped to
 * integer codes and then to KeyPurposeIds. Null is returned when no list matches or no codes
 * result, so the extension is left out.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.ExtKeyUsagesParams;
import com.renmetia.cryptotoken.oid.ExtendedKeyUsagesUtils;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class ExtKeyUsagesBuilder implements EncodableBuilder<ExtKeyUsagesParams, ASN1Encodable> {

    @Override
	public ExtendedKeyUsage build(ExtKeyUsagesParams params) {
		// findFirst means any later list with the same type is ignored.
		ApplicationForm.Applicant.ExtendedKeyUsagesnode.ExtendedKeyUsages extUsageList = params.getExtendedKeyUsagesnode().getExtendedKeyUsages().stream()
	    	.filter(k -> k.getExtendedKeyUsageTypeCert().equals(params.getType()))
	    	.findFirst()
	    	.orElse(null);
		
	   if(extUsageList != null) {
		   Set<Integer> extKeyUsage = ExtendedKeyUsagesUtils.getExtendedKeyUsagesValues(new TreeSet<>(extUsageList.getExtendedKeyUsage()));
		   
		   // Without this check an ExtendedKeyUsage with no purposes could be built; returning
		   // null omits the extension instead.
		   if(!extKeyUsage.isEmpty()) {
			   KeyPurposeId[] extendedKeyUsageIDs = ExtendedKeyUsagesUtils.getExtendedKeyUsageIDs(extKeyUsage);
			   
			   return new ExtendedKeyUsage(extendedKeyUsageIDs);
		   }
	   }
	   
	   return null;
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return Extension.extendedKeyUsage;
	}
	
}
