/*
 * Reads a certificate's Authority Information Access extension and returns the first OCSP access
 * location given as a URI. A missing extension and no usable OCSP entry both give null, and so
 * does a parse error, which is also logged.
 */
package com.renmetia.cryptotoken.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class CertURLUtils {

	private static final Logger log = Logger.getLogger(CertURLUtils.class);

	/**
	 * @return la URI id-ad-ocsp de la extension AIA del certificado, o null si no la tiene
	 */
	public static String getOCSPURL(X509Certificate certificate) {
		try {
			// getExtensionValue returns the DER OCTET STRING wrapper, which parseExtensionValue
			// removes before the AIA structure is read.
			byte[] extVal = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
			if (extVal != null) {
				AuthorityInformationAccess aia = AuthorityInformationAccess
						.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extVal));
				for (AccessDescription ad : aia.getAccessDescriptions()) {
					if (ad.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_ocsp)) {
						GeneralName location = ad.getAccessLocation();
						// OCSP entries whose location is not a URI, such as a directory name, are
						// skipped and the search continues.
						if (location.getTagNo() == GeneralName.uniformResourceIdentifier) {
							return location.getName().toString();
						}
					}
				}
			}
		} catch (IOException e) {
			log.error(e);
		}
		return null;
	}
}
