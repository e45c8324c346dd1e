/*
 * Builds the certificatePolicies extension value as a SEQUENCE of PolicyInformation, one for each
 * XML policy in input order. For QSCD the policy OIDs can be remapped first. Known policies with a
 * URL get a CPS qualifier and, outside QSeal, a user notice. When qcCompliance is set, matching
 * QCP policies are added without duplicates. The result is never null, and a malformed URL is
 * rethrown as CSRBuildException.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.PoliciesParams;
import com.renmetia.cryptotoken.activation.exception.CSRBuildException;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.oid.QcStatementsUtils;
import com.renmetia.ra.xml.ApplicationForm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;

public class PoliciesBuilder implements EncodableBuilder<PoliciesParams, ASN1Sequence> {
	
	@Override
	public ASN1Sequence build(PoliciesParams params) {
		try {
	    	ASN1EncodableVector policiesVector = new ASN1EncodableVector();
	    	// TreeSet.add returns false on a duplicate, so each QCP OID is added once even when
	    	// several policies map to it; for two policies that share one QCP OID the order is
	    	// policy1, QCP, policy2.
	    	TreeSet<String> oidSet = new TreeSet<String>();
	    	
	    	for (ApplicationForm.Applicant.Policyinfos.PolicyInfo policyInfo : params.getPolicies()) {
	    		/*
				 * en el caso de ser QSCD cambiamos el OID por su equivalente
				 * mediante el mapeador de OIDs
				 */
	    		
	    		String policyOID = policyInfo.getOid();
	    		// Remapping happens only when the QSCD flag is set and a mapper is present;
	    		// otherwise the XML OID is used as it is.
	    		if(params.isQscd() && params.getPolicyOidMapper() != null) {
	    			policyOID = params.getPolicyOidMapper().apply(policyOID);
	    		}

	    		PolicyInformation pi;
	    		
	    		// Qualifiers are attached only when PolicyOID recognizes the (possibly remapped)
	    		// OID and the XML gives a URL; otherwise the policy carries only its OID.
	    		if(PolicyOID.fromOid(policyOID) != null && policyInfo.getUrl() != null) { // instancia con PO

	    			// The URL constructor checks the syntax and throws MalformedURLException,
	    			// which the catch below converts.
	    			URL policyURL = new URL(policyInfo.getUrl());
	    			
	    			ASN1EncodableVector derQualifier = new ASN1EncodableVector();

	    			// PolicyQualifierInfo 1 (CPS)
	    			PolicyQualifierInfo qualifierInfoCPS = new PolicyQualifierInfo(policyURL.toString());
	    			derQualifier.add(qualifierInfoCPS);
	    			
	    			// The profile is derived from the possibly remapped OID, and the user notice
	    			// is skipped for QSeal profiles.
	    			if (!ProfilePolicy.isQSeal(PolicyOID.getProfilePolicy(policyOID)))
					{
		    			// PolicyQualifierInfo 2 (UserNotice), no se pone en qseal
		    			DisplayText displayText = new DisplayText(policyInfo.getUsernotice());
		    			// A null notice reference gives a UserNotice that holds only the explicit
		    			// text.
		    			UserNotice userNotice = new UserNotice(null, displayText); // null => el displayText solo
		    			PolicyQualifierInfo qualifierInfoUN = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, userNotice);
		    			derQualifier.add(qualifierInfoUN);
	    			}
	    			
	    			ASN1ObjectIdentifier qualifierInfoOID = new ASN1ObjectIdentifier(policyOID);
	    			pi = new PolicyInformation(qualifierInfoOID, new DERSequence(derQualifier));
	    		
	    		} else { // instancia sin PO
	    			pi = new PolicyInformation(new ASN1ObjectIdentifier(policyOID));
	    		}
	    		
                policiesVector.add(pi);
	    		
	    		if (params.isQcCompliance()) {
	    			/*
					 * we add the QCP policy statement if we have not already added it
					 */
	    			String oid = QcStatementsUtils.getQcpOid(policyOID);
	                // A null result means this policy has no QCP counterpart.
	                if(oid != null && oidSet.add(oid)) {
	                	pi = new PolicyInformation(new ASN1ObjectIdentifier(oid));
						policiesVector.add(pi);
	                }
	            }
			}
	    	
	    	// An empty policy list still produces an empty SEQUENCE rather than null, so the
	    	// extension is always added.
	    	return new DERSequence(policiesVector);
    	} catch (MalformedURLException e) {
			throw new CSRBuildException(e);
		}
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return Extension.certificatePolicies;
	}
}
