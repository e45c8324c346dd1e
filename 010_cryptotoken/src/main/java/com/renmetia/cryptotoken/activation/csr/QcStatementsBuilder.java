/*
 * Builds the qcStatements extension value from the XML QcStatements block. It gathers compliance,
 * retention, limit value, the SSCD flag and PSD2 data into a QcStatementsInfo. Encoding is
 * delegated to QcStatementsUtils, together with the profile, QSCD and centralized flags. Null is
 * returned when the XML has no block.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.QcStatementsParams;
import com.renmetia.cryptotoken.oid.QcPSD2Info;
import com.renmetia.cryptotoken.oid.QcStatementsInfo;
import com.renmetia.cryptotoken.oid.QcStatementsUtils;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;

public class QcStatementsBuilder implements EncodableBuilder<QcStatementsParams, ASN1Encodable> {
    
	@Override
	public ASN1Sequence build(QcStatementsParams params) throws NumberFormatException {
		ApplicationForm.Applicant.QcStatements qcStatements = params.getQcStatements();
		
		if(qcStatements == null) {
			return null;
		}
		
		// This overwrites the XML's QcSSCD on the params object with "true" or "false" from
		// isQscd, so the getQcSSCD read below always reflects that flag.
		qcStatements.setQcSSCD("" + params.isQscd());
        
		// Any text other than a case-insensitive "true", including null, gives false.
		boolean qcCompliance = Boolean.parseBoolean(qcStatements.getQcCompliance());
		ApplicationForm.Applicant.QcStatements.QcLimitValue qcLimitValue = qcStatements.getQcLimitValue();
		
		QcStatementsInfo qcInfo = new QcStatementsInfo(
				qcCompliance, 
				qcStatements.getQcRetentionPeriod() > 0 ? String.valueOf(qcStatements.getQcRetentionPeriod()) : null,
				qcLimitValue != null ? String.valueOf(qcLimitValue.getQcBase()) : null,
				qcLimitValue != null ? String.valueOf(qcLimitValue.getQcExp()) : null,
				qcStatements.getQcSSCD(), 
				qcLimitValue != null ? qcLimitValue.getMoney() : null
		);
        
        ApplicationForm.Applicant.QcStatements.QcPSD2 qcPSD2 = qcStatements.getQcPSD2();
        if(qcPSD2 != null) {
			Map<String, String> rolesMap = new TreeMap<>();
			// Only roles of the form PSP_X are kept, keyed by X: "PSP_AS" gives the key AS, while
			// "PSP_A_B" splits into three parts and is dropped. The TreeMap sorts by key, and a
			// repeated key keeps the last role.
			qcPSD2.getRoles().forEach(role -> {
				String[] split = role.split("_");
				if(split.length == 2 && split[0].equals("PSP")) {
					rolesMap.put(split[1], role);
				}
			});
			qcInfo.setPsd2Info(new QcPSD2Info(
				rolesMap,
				qcPSD2.getNameNCA(),
				qcPSD2.getIdNCA(),
				qcPSD2.getAuthNumber(),
				qcPSD2.getCountryCode()
			));
        }
         
        
		return QcStatementsUtils.getQcStatementsValue(params.getProfile(), params.isQscd(), qcInfo, params.isCentralized());
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return Extension.qCStatements;
	}

}
