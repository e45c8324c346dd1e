package com.renmetia.ws.ar.xml.ekusages.impl;

import com.renmetia.ws.ar.enums.ProfileType;
import com.renmetia.ws.ar.enums.TypeCert;
import com.renmetia.ws.ar.xml.ekusages.ExtKeyUsagesProfile;
import com.renmetia.ws.ar.xml.model.ExtendedKeyUsage;
import com.renmetia.ws.ar.xml.types.CertificateType;

import java.util.Collections;
import java.util.List;

/**
 * Perfil estándar: los usos pedidos se asignan al tipo de certificado (TypeCert) que corresponde
 * al tipo de la solicitud y al uso de la clave (firma, autenticación o cifrado).
 */
public class StandardExtendedKeyUsagesProfile implements ExtKeyUsagesProfile {

	private final CertificateType type;

	public StandardExtendedKeyUsagesProfile(CertificateType type) {
		this.type = type;
	}

	@Override
	public List<ExtendedKeyUsage> getExtKeyUsages(ProfileType profileType, List<String> usages) {
		return Collections.singletonList(new ExtendedKeyUsage(typeCert(profileType).name(), usages));
	}

	private TypeCert typeCert(ProfileType profileType) {
		if (type == CertificateType.QSEALC_PSD2) {
			return TypeCert.selloelecpsd2;
		}
		if (type.isSeal()) {
			return TypeCert.selloelec;
		}
		String prefix;
		switch (type) {
		case REP_LEGAL_PJ:
			prefix = "replegalpj";
			break;
		case REP_LEGAL_SIN_PJ:
			prefix = "replegalentsinpj";
			break;
		case REP_LEGAL_ADMIN_UNICOS:
			prefix = "replegaladmin";
			break;
		default:
			prefix = "pfis";
		}
		String suffix = profileType == ProfileType.Auth ? "aut" : profileType == ProfileType.Cipher ? "cifrado" : "firma";
		return TypeCert.valueOf(prefix + suffix);
	}
}
