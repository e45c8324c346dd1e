/*
 * Provides commitment types for DSS signatures through the DSS CommitmentType interface. The first
 * six constants copy URI, OID, qualifier and documentation references from the matching standard
 * DSS values. The remaining constants pair the shared documentation URI with their own OID, no
 * qualifier and an empty documentation-reference array. The description reported to DSS is the
 * Java constant name.
 */
package com.renmetia.cryptotoken.sign.commitments;

import eu.europa.esig.dss.enumerations.CommitmentType;
import eu.europa.esig.dss.enumerations.CommitmentTypeEnum;
import eu.europa.esig.dss.enumerations.ObjectIdentifierQualifier;

public enum ANFCommitmentType implements CommitmentType {

	ProofOfOrigin(CommitmentTypeEnum.ProofOfOrigin),
	ProofOfReceipt(CommitmentTypeEnum.ProofOfReceipt),
	ProofOfDelivery(CommitmentTypeEnum.ProofOfDelivery),
	ProofOfSender(CommitmentTypeEnum.ProofOfSender),
	ProofOfApproval(CommitmentTypeEnum.ProofOfApproval),
	ProofOfCreation(CommitmentTypeEnum.ProofOfCreation),
	
	accessCredentialComplete(ANFCommitmentType.ANF_URL_DOC, "1.3.6.1.4.1.18332.27.1.9"),//Certificados Digitales / Credencial de acceso / Completa
	intermediateAuthorizationComplete(ANFCommitmentType.ANF_URL_DOC,"1.3.6.1.4.1.18332.27.1.12"),//Certificados Digitales / Autorización intermedia / Completa
	readMarkComplete(ANFCommitmentType.ANF_URL_DOC,"1.3.6.1.4.1.18332.27.1.14"),//Certificados Digitales / Marca de Lectura / Completa
	certDigitalizationComplete(ANFCommitmentType.ANF_URL_DOC,"1.3.6.1.4.1.18332.27.1.15"),//Certificados Digitales / Digitalización certificado / Completa
	witnessDigitalizationComplete(ANFCommitmentType.ANF_URL_DOC,"1.3.6.1.4.1.18332.27.1.16");
	
	public static final String ANF_URL_DOC = "https://www.signing-docs.example/documentos";

	private final String uri;

	private final String oid;

	private final ObjectIdentifierQualifier qualifier;

	/**
	 * Returned directly by getDocumentationReferences, so callers receive this enum's own array
	 * rather than a copy.
	 */
	private final String[] documentReferences;

	ANFCommitmentType(CommitmentTypeEnum commitmentType){
		// Delegates to the full constructor with every attribute read from the standard DSS value.
		this(commitmentType.getUri(), commitmentType.getOid(), commitmentType.getQualifier(), commitmentType.getDocumentationReferences()); 
	}

	ANFCommitmentType(String uri, String oid){
		// The null fills the qualifier; since no varargs are passed, documentReferences becomes an
		// empty array rather than null.
		this(uri, oid, null);
	}
	
	ANFCommitmentType(String uri, String oid, ObjectIdentifierQualifier qualifier, String ... documentReferences) {
		this.uri = uri;
		this.oid = oid;
		this.qualifier = qualifier;
		this.documentReferences = documentReferences;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public String getOid() {
		return oid;
	}

	@Override
	public ObjectIdentifierQualifier getQualifier() {
		return qualifier;
	}

	@Override
	public String getDescription() {
		// For example, readMarkComplete reports "readMarkComplete".
		return name();
	}

	@Override
	public String[] getDocumentationReferences() {
		return documentReferences;
	}

	
}
