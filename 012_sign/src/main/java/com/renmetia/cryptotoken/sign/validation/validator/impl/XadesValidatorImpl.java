/*
 * Validates XML signatures through the DSS library and works out how a signed XML file packages
 * its signed content. verifySignatures gives the DSS validator this class's certificate verifier
 * and policy provider, then validates the document once. When the signatures look like plain
 * XMLDSig, it uses a relaxed default policy. It then wraps each signature with the shared Reports
 * in a XadesSignatureResult and adds it to the caller's VerificationResult. getSignaturePackaging
 * reads only the first signature's references and returns ENVELOPED, DETACHED or ENVELOPING, or
 * null when there is no signature.
 */
package com.renmetia.cryptotoken.sign.validation.validator.impl;

import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.result.XadesSignatureResult;
import com.renmetia.cryptotoken.sign.validation.validator.AbstractValidator;
import com.renmetia.cryptotoken.sign.validation.validator.XadesValidator;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.policy.ValidationPolicy;
import eu.europa.esig.dss.policy.ValidationPolicyFacade;
import eu.europa.esig.dss.policy.jaxb.Level;
import eu.europa.esig.dss.policy.jaxb.LevelConstraint;
import eu.europa.esig.dss.spi.exception.IllegalInputException;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.DSSXMLUtils;
import eu.europa.esig.dss.xades.validation.XAdESSignature;
import eu.europa.esig.dss.xades.validation.XMLDocumentValidator;
import eu.europa.esig.dss.xml.common.definition.xmldsig.XMLDSigNamespace;
import eu.europa.esig.dss.xml.utils.DomUtils;
import eu.europa.esig.xmldsig.XmlDSigUtils;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XadesValidatorImpl extends AbstractValidator<XadesSignatureResult> implements XadesValidator {

	private static final Logger log = LogManager.getLogger(XadesValidatorImpl.class);

	/**
	 * Shared IGNORE constraint that the relaxed XMLDSig policy attaches to several
	 * signed-attribute checks; both constructors set its level before any policy is built.
	 */
	private final LevelConstraint ignore = new LevelConstraint();

	public XadesValidatorImpl(ANFCertificateVerifier verifier) {
		super(verifier);
			ignore.setLevel(Level.IGNORE);
	}
	
	public XadesValidatorImpl(ANFCertificateVerifier verifier, SignedDocumentValidator validator) {
		super(verifier, validator);
		ignore.setLevel(Level.IGNORE);
	}
	

	@Override
	public void verifySignatures(final SignedDocumentValidator validator,VerificationResult pvr) {
		
		
		// The verifier and policy provider must be set before validateDocument runs, because
		// validation resolves certificates, revocation data and signature policies through them.
		validator.setCertificateVerifier(verifier);
		validator.setSignaturePolicyProvider(verifier.getSignaturePolicyProvider());

		ValidationPolicy validationPolicy = validationPolicy(validator);

		// A null policy means no relaxed policy applies, so validation falls back to DSS's own
		// default policy.
		Reports validateWithXSLT = (validationPolicy == null) ? validator.validateDocument()
				: validator.validateDocument(validationPolicy);
		pvr.setReportGenerator(validateWithXSLT);
		validator.getSignatures().forEach(signature -> {
			// Each signature must be a DefaultAdvancedSignature; any other type throws here and
			// stops the loop.
			DefaultAdvancedSignature sign = (DefaultAdvancedSignature) signature;
			// Every result shares the same Reports object, so each one reads its verdict from a
			// single validation run.
			XadesSignatureResult result = new XadesSignatureResult(verifier, validateWithXSLT, sign, isOCSPValidation());
			List<DSSDocument> originalDocuments = validator.getOriginalDocuments(signature);
			// Only the first original document is kept as the signed content; when none is
			// resolved, the result keeps no original content.
			if (!originalDocuments.isEmpty()) {
				result.setOriginalContent(originalDocuments.get(0));
			}
			pvr.addSignatureResult(result);
		});
	}

	/**
	 * Loads a new default policy on each call and only when the signatures pass the XMLDSig test;
	 * otherwise it returns null.
	 */
	private ValidationPolicy validationPolicy(SignedDocumentValidator validator) {
		boolean xmldsig = isXmlDSig(validator);
		ValidationPolicy validationPolicy = null;
		if (xmldsig) {
			try {
				validationPolicy = ValidationPolicyFacade.newFacade().getDefaultValidationPolicy();
				// Plain XMLDSig has no XAdES signed properties, so signing time, the
				// message-digest or signed-properties check, and signing-certificate presence are
				// set to IGNORE rather than failing validation.
				validationPolicy.getSignatureConstraints().getSignedAttributes().setSigningTime(ignore);
				validationPolicy.getSignatureConstraints().getSignedAttributes()
						.setMessageDigestOrSignedPropertiesPresent(ignore);
				validationPolicy.getSignatureConstraints().getSignedAttributes().setSigningCertificatePresent(ignore);
				log.info("validando firma xmldsig con politica de validacion personalizada");
			} catch (JAXBException | XMLStreamException | IOException | SAXException e) {
				// Any policy loading or parsing failure is turned into an unchecked
				// IllegalInputException, which aborts verifySignatures.
				throw new IllegalInputException("Unable to load the policy", e);
			}
		}
		return validationPolicy;
	}

	/**
	 * The flag is recomputed for each XAdES signature whose element passes the XMLDSig XSD check,
	 * so the last such signature decides the result; signatures that fail the XSD check leave the
	 * flag unchanged.
	 */
	private boolean isXmlDSig(SignedDocumentValidator validator) {
		List<AdvancedSignature> signatures = validator.getSignatures();

		// check is xmldsig encoded
		boolean xmldsig = false;

		for (AdvancedSignature sig : signatures) {
			if (sig instanceof XAdESSignature) {
				XAdESSignature xades = (XAdESSignature) sig;
				Element signatureElement = xades.getSignatureElement();
				List<String> messages = XmlDSigUtils.getInstance()
						.validateAgainstXSD(new DOMSource(signatureElement));
				if (messages.isEmpty()) {
					NodeList childs = signatureElement.getChildNodes();
					// every child must be SignedInfo, SignatureValue or KeyInfo
					Set<String> mustContains = new TreeSet<>(List.of("SignedInfo", "SignatureValue", "KeyInfo"));
					// Only a default-namespace xmlns attribute on the Signature element itself
					// counts, so a prefixed or inherited namespace declaration makes the test
					// false.
					String xmlns = signatureElement.getAttribute("xmlns");
					xmldsig = xmlns != null && xmlns.equals(XMLDSigNamespace.NS.getUri());
					for (int i = 0; xmldsig && i < childs.getLength(); i++) {
						Node child = childs.item(i);
						// Non-element children such as whitespace text pass. One element child
						// outside the three names, for example a ds:Object holding XAdES
						// qualifying properties, makes the result false and ends the loop.
						xmldsig = child.getNodeType() != Node.ELEMENT_NODE || mustContains.contains(child.getLocalName());
					}
				}
			}
		}
		return xmldsig;
	}

	@Override
	public SignaturePackaging getSignaturePackaging(File file) throws IOException {   

		// Only the first signature found by the DSS validator is examined.
		SignedDocumentValidator validator = createDSSValidator(file);	
		
		Document rootElement= null;
		if (validator instanceof XMLDocumentValidator xmlValidator) {
			rootElement = xmlValidator.getRootElement();
			System.out.println(rootElement.getNodeName());
		}
		
		List<AdvancedSignature> signatures = validator.getSignatures();
		Iterator iterator = signatures.iterator();
		if (iterator.hasNext()) {

			AdvancedSignature sign = (AdvancedSignature) iterator.next();
			if (sign instanceof XAdESSignature) {

				XAdESSignature xades = (XAdESSignature) sign;
				List<Reference> references = xades.getReferences();
				if (!references.isEmpty()) {
					for (Reference reference : references) {
						try {
                            try {
								Transforms transforms = reference.getTransforms();
								if (transforms != null) {
									int total = transforms.getLength();
									for (int i = 0; i < total; i++) {
										Transform transform = transforms.item(i);
										// These are the W3C enveloped-signature and XPath Filter
										// 2.0 transform URIs, and either one on any reference
										// marks the signature as enveloped. This check runs before
										// the detached check for that reference.
										if (transform != null && transform.getURI() != null && (
												transform.getURI().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")
												|| transform.getURI().equals("http://www.w3.org/2002/06/xmldsig-filter2")
												)
												) {
											return SignaturePackaging.ENVELOPED;
										}
									}

								}
							} catch (XMLSecurityException xe) {
								// A reference whose transforms can't be read is logged and still
								// goes through the detached check below.
								log.warn("error verificando transformaciones del xml",xe);
							}

							
							// The reference to the XAdES SignedProperties points inside the
							// signature, so it is skipped when looking for content held outside
							// it.
							if (!DSSXMLUtils.isSignedProperties(reference, xades.getXAdESPaths())) {
								String objectId = DomUtils.getId(reference.getURI());
								Node objectById = xades.getObjectById(objectId);
								// A non-empty id with no matching object inside the signature
								// means the signed data lives elsewhere, giving DETACHED. An empty
								// URI gives an empty id and is never counted as detached.
								if (objectById == null && objectId != null && !objectId.isEmpty()) {
									return SignaturePackaging.DETACHED;
								}

							}
						} catch (DSSException e) {
							// A DSS failure on one reference is printed, and the loop moves on to
							// the next reference.
							e.printStackTrace();
						}
					}

				}

			}

			// Reached when no reference matched either rule, or when the first signature isn't a
			// XAdESSignature.
			return SignaturePackaging.ENVELOPING;

		}
		
		return null;
	}

}
