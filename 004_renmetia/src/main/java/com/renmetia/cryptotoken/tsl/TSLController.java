/*
 * Decides whether a signing certificate chain counts as qualified, using a validation result
 * fetched from a remote TSL validation service through TSLValidationCertClient. Callers first get
 * a TSLCertificateValidation from validateSignCertificateChain, then pass it with the same chain
 * to isQualified. isQualified checks the service status flags, derives the certificate type
 * through checkCertType when none is given, and then checks the qualifier info or the end
 * certificate's QC statements. The class holds only the client, so no other state is shared
 * between calls.
 */
package com.renmetia.cryptotoken.tsl;

import com.renmetia.cert.utils.CertType;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.clients.TSLValidationCertClient;
import com.renmetia.cryptotoken.json.QualifierInfo;
import com.renmetia.cryptotoken.json.ServiceStatus;
import com.renmetia.cryptotoken.json.TSLCertificateValidation;
import com.renmetia.cryptotoken.oid.QcStatementsUtils;
import com.renmetia.cryptotoken.qc.QcStatementsOID;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class TSLController
{
	private TSLValidationCertClient validationClient;

	public TSLController()
	{
		// The service URL comes from the tsl.service.url system property when it is set; the
		// timeout of 60000 is passed straight to the client.
		this(System.getProperty("tsl.service.url", "https://tsl-service.example"), 60000);
	}

	public TSLController(String url, int timeout)
	{
		validationClient = new TSLValidationCertClient(url, timeout);
	}

	public TSLCertificateValidation validateSignCertificateChain(X509Certificate[] chain) throws Exception
	{
		return validationClient.validateSignCertificateChain(chain);
	}

	public String generateTSLPassword()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 16; i++)
		{
			// Each character depends only on i, so every call returns the same 16-character
			// string. The left operand of % stays non-negative for i from 0 to 15, so the
			// remainder is in 0..25 and each character is a lowercase letter.
			sb.append((char) ('a' + (789 - 26 * i) / 2 * ((i * 98) / 3) % 26));
		}
		return sb.toString();
	}

	public boolean isQualified(TSLCertificateValidation result, X509Certificate[] chain, CertType type) throws CertificateEncodingException, IOException
	{
		boolean qualified = false;

		// All four service checks must pass before the type is considered; otherwise false is
		// returned without looking at the chain.
		if (result.getCurrentServiceStatus() != null && result.getCurrentServiceStatus().getStatus().endsWith("granted") && result.isQualifiedService()
				&& result.isIssuedQualified())
		{
			if (type == null)
			{
				// checkCertType can throw CertificateEncodingException for a seal-only service
				// whose certificate declares the esign QC type.
				type = checkCertType(result, chain);
			}

			// A type other than signature or seal, such as unknokn, leaves qualified false.
			if (type == CertType.signature)
			{
				if (result.isServiceSignatureQualified())
				{
					qualified = checkSpecificQualified(result, chain);
				}
			} else if (type == CertType.seal)
			{
				if (result.isServiceSealQualified())
				{
					qualified = checkSpecificQualified(result, chain);
				}
			}

		}

		return qualified;
	}

	/**
	 * The current service's qualifier info decides first: an explicit not-qualified qualifier with
	 * its URI gives false, and QC statement plus QC-for-eSig URIs with the condition flag give
	 * true. Otherwise the end certificate's QC compliance statement decides, and when getFinalCert
	 * finds no index (-1) the initial true is returned.
	 */
	private boolean checkSpecificQualified(TSLCertificateValidation result, X509Certificate[] chain) throws IOException
	{
		boolean qualified = true;
		if (null != result.getCurrentServiceStatus() && result.getCurrentServiceStatus().getQualifierInfo().isNotQualified()
				&& null != result.getCurrentServiceStatus().getQualifierInfo().getNotQualifiedURI())
		{
			qualified = false;
		} else if (null != result.getCurrentServiceStatus() && null != result.getCurrentServiceStatus().getQualifierInfo().getQcStatementURI()
				&& null != result.getCurrentServiceStatus().getQualifierInfo().getQcForESigURI()
				&& result.getCurrentServiceStatus().getQualifierInfo().isConditionChequed())
		{
			qualified = true;
		} else
		{
			int finalCert = CertUtils.getFinalCert(chain);
			if (finalCert != -1)
			{
				X509Certificate cert = chain[finalCert];
				qualified = QcStatementsUtils.checkQcCompliance(cert) != null;
			}
		}
		return qualified;
	}

	/**
	 * Example: a service qualified for both signature and seal, with a certificate QC type of
	 * eseal, returns seal from the early branch, and the same service with no QC type returns
	 * signature. A seal-only service whose certificate carries the esign QC type throws
	 * ERR_QCTYPE_WRONG_VALUE.
	 */
	public CertType checkCertType(TSLCertificateValidation result, X509Certificate[] chain) throws CertificateEncodingException, IOException
	{
		CertType type;
		boolean isSignTsl;
		boolean isSealTsl;
		int finalCert = CertUtils.getFinalCert(chain);
		if (finalCert == -1)
		{
			type = CertType.unknokn;
		} else
		{
			X509Certificate cert = chain[finalCert];
			ServiceStatus certIssued = result.getCertIssueDateStatus();
			QualifierInfo qualifierInfo = certIssued != null ? certIssued.getQualifierInfo() : null;
			// The TSL side counts either the current service flags or the QC-for-eSig or
			// QC-for-Seal qualifier URIs of the status valid at the certificate's issue date.
			isSignTsl = result.isServiceSignatureQualified() || qualifierInfo != null && qualifierInfo.getQcForESigURI() != null;
			isSealTsl = result.isServiceSealQualified() || qualifierInfo != null && qualifierInfo.getQcForSealURI() != null;
			ASN1ObjectIdentifier qcType = QcStatementsUtils.checkQcType(cert);
			boolean signByOid = qcType != null && qcType.equals(QcStatementsOID.id_etsi_qct_esign);
			boolean signBySeal = qcType != null && qcType.equals(QcStatementsOID.id_etsi_qct_eseal);
			if (isSealTsl)
			{
				if (!isSignTsl && signByOid)
				{
					throw new CertificateEncodingException("ERR_QCTYPE_WRONG_VALUE:" + qcType);
				} else
				{
					if (signBySeal)
					{
						return CertType.seal;
					}
				}
			}
			if (isSignTsl || signByOid)
			{
				type = CertType.signature;
			} else if (signBySeal)
			{
				type = CertType.seal;
			} else
			{
				type = CertType.unknokn;
			}
		}
		return type;
	}

}
