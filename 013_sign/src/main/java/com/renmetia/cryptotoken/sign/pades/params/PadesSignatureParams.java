/*
 * Holds PAdES signing settings on top of AbstractSignatureParams. It creates the DSS parameters
 * with an 18944-byte reserved content size, copies image parameters, reason and location into
 * them, and composes the standard visible text. A signature policy or a non-empty commitment list
 * clears the reason. PadesSignatureImpl reads these parameters and the visible parameters when
 * signing and timestamping.
 */
package com.renmetia.cryptotoken.sign.pades.params;

import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.pades.visible.PadesText;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.impl.AbstractSignatureParams;

import eu.europa.esig.dss.cades.signature.CAdESTimestampParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.PAdESTimestampParameters;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class PadesSignatureParams extends AbstractSignatureParams<PAdESSignatureParameters, CAdESTimestampParameters> implements PadesParams {

	/**
	 * Pattern is year.month.day hour:minute:second, set to GMT in the constructor; each params
	 * object has its own formatter.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

	private VisibleSignatureParams visibleParams;
	private PadesText padesText;

	/**
	 * Main constructor, to which the other constructors delegate with a null policy, null visible
	 * parameters, or both. Location is always stored, even when null.
	 */
	public PadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level,
			SignaturePackaging packaging, String reason, String location, Policy signaturePolicy, VisibleSignatureParams visibleParams) {
		super(certificateParams, digestAlg, level, packaging, signaturePolicy);
		this.visibleParams = visibleParams;
		this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));


		if (visibleParams != null) {
			getParameters().setImageParameters(visibleParams.getImageParameters());
		}

		// With a policy, the reason is not stored at all.
		if(signaturePolicy == null) {
			getParameters().setReason(reason);
		}
		getParameters().setLocation(location);

		this.padesText = new PadesText();

	}

	public PadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level,
			SignaturePackaging packaging, String reason, String location, final VisibleSignatureParams visibleParams) {
		this(certificateParams, digestAlg, level, packaging, reason, location, (Policy)null, visibleParams);
	}

	public PadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level,
			SignaturePackaging packaging, String reason, String location, Policy signaturePolicy) {
		this(certificateParams, digestAlg, level, packaging, reason, location, signaturePolicy, null);
	}

	public PadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level,
			SignaturePackaging packaging, String reason, String location) {
		this(certificateParams, digestAlg, level, packaging, reason, location, (Policy)null);
	}

	public PadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level,
			SignaturePackaging packaging) {
		this(certificateParams, digestAlg, level, packaging, null, null, (Policy)null);
	}

	@Override
	protected PAdESSignatureParameters createParameters() {
		PAdESSignatureParameters pAdESSignatureParameters = new PAdESSignatureParameters();
		final int defaultSignatureSize = 18944;
		pAdESSignatureParameters.setContentSize(defaultSignatureSize);
		PAdESTimestampParameters timestampParameters = new PAdESTimestampParameters(digestAlg);
		timestampParameters.setContentSize(defaultSignatureSize);
		pAdESSignatureParameters.setArchiveTimestampParameters(timestampParameters);
		pAdESSignatureParameters.setContentTimestampParameters(timestampParameters);
		pAdESSignatureParameters.setSignatureTimestampParameters(timestampParameters);
		return pAdESSignatureParameters;
	}

	@Override
	public PAdESSignatureParameters getParameters() {
		return this.parameters;
	}

	@Override
	public VisibleSignatureParams getVisibleParams() {
		return this.visibleParams;
	}

	@Override
	public void setVisibleParams(VisibleSignatureParams visibleParams) {
		this.visibleParams = visibleParams;
	}

	@Override
	public void setStandardVisibleText(Date signDate, X509Certificate signCert) {
		String text = "";
		try {
			X500Name x500name = new JcaX509CertificateHolder(signCert).getSubject();
			// Uses the first CN in the subject, so the subject must contain one.
			RDN cn = x500name.getRDNs(BCStyle.CN)[0];
			text += padesText.getText("signed.by", "Digitally signed by") + ": " + IETFUtils.valueToString(cn.getFirst().getValue()) + "\n";
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		text += padesText.getText("date","Date") + ": " + formatter.format(signDate) + " GMT\n";
		if (getParameters().getReason() != null) {
			text += padesText.getText("reason", "Reason") + ": " + getParameters().getReason() + "\n";
		}
		if (getParameters().getLocation() != null) {
			text += padesText.getText("location", "Location") + ": " + getParameters().getLocation() + "\n";
		}
		this.visibleParams.setText(text);
	}

	@Override
	public String getReason() {
		return getParameters().getReason();
	}

	@Override
	public String getLocation() {
		return getParameters().getLocation();
	}

	@Override
	public PadesText getPadesText() {
		return padesText;
	}

	/**
	 * A non-null policy clears the reason; setting the policy back to null does not restore it.
	 */
	@Override
	public void setSignaturePolicy(Policy signaturePolicy) {
		super.setSignaturePolicy(signaturePolicy);
		if (signaturePolicy != null) {
			getParameters().setReason(null);
		}

	}

	@Override
	public void setCommitments(List<ANFCommitmentType> commitments) {
		super.setCommitments(commitments);
		if (commitments != null && !commitments.isEmpty()) {
			getParameters().setReason(null);
		}
	}

}
