package com.renmetia.cryptotoken.utils;

import com.renmetia.cert.utils.CertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;

public class CMSUtils {

	/**
	 * Lee un CMS: una firma (CMSSignedData, con el contenido separado si se da) o un
	 * estampado de tiempo (CMSTimeStampedData).
	 * @return CMSSignedData, CMSTimeStampedData o null si no es ninguno de los dos
	 */
	public static Object extractCMS(CMSProcessable content, InputStream p7) throws IOException, CMSException {
		byte[] encoded = IOUtils.toByteArray(p7);
		ContentInfo info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
		if (CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
			return content == null ? new CMSSignedData(info) : new CMSSignedData(content, info);
		}
		if (CMSObjectIdentifiers.timestampedData.equals(info.getContentType())) {
			return new CMSTimeStampedData(info);
		}
		return null;
	}

	public static X509Certificate[] getCertificates(CMSSignedData data) throws CertificateException {
		try {
			return CertUtils.loadCertificatesCMS(data.getEncoded());
		} catch (CMSException | IOException e) {
			throw new CertificateException(e);
		}
	}
}
