/*
 * Builds the subjectAlternativeName extension value from the applicant's alternate names in the
 * signed application form. Entries whose OID is in a fixed ignore set are dropped first. Each
 * remaining entry can yield an rfc822Name, a dNSName and, outside QSeal profiles, an RDN added to
 * one shared X500NameBuilder. After the loop that builder, extended with the subject's CN and
 * serial number, becomes a single directoryName appended last, except for QSeal profiles and the
 * profiles ecuadorProfile matches.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.SubjAltNamesParams;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.pkcs10.utils.ASN1Utils;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SubjAltNameBuilder implements EncodableBuilder<SubjAltNamesParams, GeneralNames> {
	@Override
	public GeneralNames build(SubjAltNamesParams params) {
		List<ApplicationForm.Applicant.SubjectAlternateNames.SubjectAlternateName> subjAltNames = params.getSubjectAlternateNames().getSubjectAlternateName();
		List<GeneralName> nombresAlternativos = new ArrayList<>();
		// Collects RDNs from every entry so they end up in one directoryName rather than one per
		// entry.
		X500NameBuilder nameBuilder = new X500NameBuilder(); // Additional information Name
 
		//Filter subAltNames in order to not encode elements with oids that belong to the list of opaque values
		Set<String> ignoreOids = new TreeSet<>(Arrays.asList("1.3.6.1.4.1.18332.20.3", "1.3.6.1.4.1.18332.20.4", "1.3.6.1.4.1.18332.20.5", "1.3.6.1.4.1.18332.20.8"));
		ignoreOids.add("1.3.6.1.4.1.18332.11");
		ignoreOids.add("1.3.6.1.4.1.18332.12");
		ignoreOids.add("1.3.6.1.4.1.18332.13");
		ignoreOids.add("1.3.6.1.4.1.18332.14");
		ignoreOids.add("1.3.6.1.4.1.18332.20.13");
		ignoreOids.add(BCStyle.TELEPHONE_NUMBER.getId());
		ignoreOids.add("2.5.4.23"); //FAX
		ignoreOids.add(BCStyle.STREET.getId());
		ignoreOids.add(BCStyle.POSTAL_ADDRESS.getId());
		ignoreOids.add(BCStyle.POSTAL_CODE.getId());
		// An entry with no OID always passes, since it may still carry an rfc822 or DNS name;
		// toList gives an unmodifiable list, which the loop only reads.
		subjAltNames = subjAltNames.stream()
				.filter(name -> {
					if (name.getAlterNameOID() != null) {
						return !ignoreOids.contains(name.getAlterNameOID());
					} else {
						return true;
					}
				}).toList();

		ProfilePolicy profile = params.getProfile();
		for (ApplicationForm.Applicant.SubjectAlternateNames.SubjectAlternateName name : subjAltNames) {
			if (name.getRfc822Name()!=null) {
				GeneralName generalName = new GeneralName(GeneralName.rfc822Name, name.getRfc822Name());
				nombresAlternativos.add(generalName);
			}
			if (name.getDNSName()!=null) {
				GeneralName generalNameItem = new GeneralName(GeneralName.dNSName, name.getDNSName());
				nombresAlternativos.add(generalNameItem);
			}

			// For a QSeal profile no OID/value pairs are collected; otherwise both OID and value
			// must be present, and a malformed OID string makes the ASN1ObjectIdentifier
			// constructor throw.
			if (!ProfilePolicy.isQSeal(profile)) {
				if (name.getAlterNameOID() != null && name.getAlterNameOIDValue() != null) {
					nameBuilder.addRDN(new ASN1ObjectIdentifier(name.getAlterNameOID()), new DERUTF8String(name.getAlterNameOIDValue()));
				}
			}
		}

		// When either check is true the result holds only rfc822 and DNS names, so for a non-QSeal
		// profile matched by ecuadorProfile the RDNs gathered in the loop are not emitted.
		if (!ProfilePolicy.isQSeal(profile) && !ecuadorProfile(profile)) {
			X500Name x500Name = params.getX500Name();
			// CN and serial number are copied from the subject name and come after the
			// alternate-name RDNs; null values are skipped, and with nothing gathered the
			// directoryName is built from an empty builder.
			String cn = ASN1Utils.getValue(BCStyle.CN, x500Name);
			if (cn != null) {
				nameBuilder.addRDN(BCStyle.CN, cn);
			}
			// Include the serial number in the alt name
			String serial = ASN1Utils.getValue(BCStyle.SERIALNUMBER, x500Name);
			if (serial != null) {
				nameBuilder.addRDN(BCStyle.SERIALNUMBER, serial);
			}
			GeneralName generalNameItem = new GeneralName(GeneralName.directoryName, nameBuilder.build());
			nombresAlternativos.add(generalNameItem);
		}

		GeneralName[] gn = new GeneralName[nombresAlternativos.size()];
		nombresAlternativos.toArray(gn);
		return new GeneralNames(gn);
	}
	
	private boolean ecuadorProfile(ProfilePolicy profile) {
		return profile == ProfilePolicy.PN_Archivo
			|| profile == ProfilePolicy.PN_DSCF
			|| profile == ProfilePolicy.RL_Archivo
			|| profile == ProfilePolicy.RL_DSCF
			|| profile == ProfilePolicy.ME_ERD_Archivo
			|| profile == ProfilePolicy.ME_ERD_DSCF
			|| profile == ProfilePolicy.QSEAL_Archivo
			|| profile == ProfilePolicy.QSEAL_DSCF;
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return Extension.subjectAlternativeName;
	}
}
