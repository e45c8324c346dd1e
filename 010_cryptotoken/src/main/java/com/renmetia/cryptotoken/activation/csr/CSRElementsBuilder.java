/*
 * Builds a PKCS#10 request for a token key from the activation parameters and sends it through the
 * activation client. The subject is built and checked for a country first, then handed to the
 * subject-alternative-name parameters. Each extension builder, then each custom XML extension and,
 * when needed, the device serial number adds an (OID, value) sequence to one vector. That vector
 * becomes the attribute set passed to the token's generateRequest, together with a validity window
 * and a random serial. One instance of each builder is held in a field and reused on every build
 * call.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.client.ActivationRequestResult;
import com.renmetia.cryptotoken.activation.csr.params.CSRBuildParams;
import com.renmetia.cryptotoken.activation.csr.params.EncodableParams;
import com.renmetia.cryptotoken.activation.csr.params.ExtensionsParams;
import com.renmetia.cryptotoken.activation.exception.XmlDataError;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.pkcs10.utils.ASN1Utils;

import java.math.BigInteger;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class CSRElementsBuilder {
	private final static Logger log = LogManager.getLogger(CSRElementsBuilder.class);

	private SubjectBuilder subjectBuilder = new SubjectBuilder();
	
	private ElementBuilder elementBuilder = new ElementBuilder();
	
	private PoliciesBuilder policiesBuilder = new PoliciesBuilder();
	
	private DirectoriesBuilder directoriesBuilder = new DirectoriesBuilder();
	
	private SubjAltNameBuilder subjAltNameBuilder = new SubjAltNameBuilder();
	
	private KeyUsagesBuilder keyUsagesBuilder = new KeyUsagesBuilder();
	
	private ExtKeyUsagesBuilder extKeyUsagesBuilder = new ExtKeyUsagesBuilder();
	
	private QcStatementsBuilder qcStatementsBuilder = new QcStatementsBuilder();
	
    /**
     * Throws XmlDataError when the subject lacks a country attribute; otherwise returns whatever
     * the activation client answers for the generated request.
     */
    public ActivationRequestResult build(String alias, CSRBuildParams params) {
    	X500Name subject = subjectBuilder.build(params.getSubjectParams());
		
        // A null from ASN1Utils.getValue means the built subject has no C attribute, and nothing
        // is generated in that case.
        String country = ASN1Utils.getValue(BCStyle.C, subject);
    	if(country == null) {
    		throw new XmlDataError("ERR_NO_COUNTRY_FIELD_XML");
    	}
    	
    	// This must happen before the SubjectAlternativeName step below, because the
    	// alternative-name parameters need the finished subject.
    	params.getSubjAltNamesParams().setX500Name(subject);
		
		// Each addElement call appends one (OID, value) sequence here; builders that return null
		// add nothing.
		ASN1EncodableVector attribsVector = new ASN1EncodableVector();
		
		// policies
		addElement(attribsVector, policiesBuilder, params.getPoliciesParams());
		
		// subjectDirectoryAttributes (atributos adicionales del titular)
		addElement(attribsVector, directoriesBuilder, params.getDirectoriesParams());
		
		// SubjectAlternativeName
		addElement(attribsVector, subjAltNameBuilder, params.getSubjAltNamesParams());
		
		// KeyUsage
		addElement(attribsVector, keyUsagesBuilder, params.getKeyUsageParams());
		
		// ExtendedKeyUsage
		addElement(attribsVector, extKeyUsagesBuilder, params.getExtKeyUsagesParams());
		
		// qcStatements
		addElement(attribsVector, qcStatementsBuilder, params.getQcStatementsParams());
		
		// An AtomicBoolean is used because the lambda below cannot assign a local variable; it
		// records whether an XML extension already carried the serial-number OID.
		AtomicBoolean serialOidAdded = new AtomicBoolean(false);
		
		ExtensionsParams extensionsParams = params.getExtensionsParams();
		// extensions custom del cliente (se mete lo que venga marcado en el xml sin mas)
		extensionsParams.getExtensions().getExtension().forEach(ext -> {
	    	String extOID = ext.getExtensionOID();
	    	String extValue = ext.getExtensionValue();
	    	
	    	// When the XML names the serial-number OID, its own value is ignored and the token's
	    	// serial number is used instead.
	    	if (OIDUtils.isSerialNumerOID(extOID))
	    	{
	    		addElement(
	    			attribsVector,
	    			new ASN1ObjectIdentifier(extOID),
	    			new DERUTF8String(extensionsParams.getSerialNumberToken())
				);
		    	serialOidAdded.set(true);
	    	}
	    	else
	    	{
	    		addElement(attribsVector, new ASN1ObjectIdentifier(extOID), new DERUTF8String(extValue));
	    	}
	    });
		
    	// ponemos automaticamente el SerialNumber de dispositivo, si no lo contiene el xml y no es QSeal
	    if(!serialOidAdded.get() 
	    		&& !ProfilePolicy.isQSeal(extensionsParams.getProfile()))
	    {
	    	log.info("el xml de .sig no puso el OID de numero de serie del dispositivo");
	    	ASN1ObjectIdentifier snOID = OIDUtils.getSerialNumberOID(extensionsParams.getPolicyRoot());	    	
	    	log.info("poniendo como OID de numero de serie del dispositivo: {}", snOID);
	    	// The OID depends on the policy root; when none is found, the serial is added as a
	    	// bare UTF8String without an OID wrapper, through the single-argument addElement.
	    	if(snOID != null) {
	    		addElement(attribsVector, snOID, new DERUTF8String(extensionsParams.getSerialNumberToken()));
	    	} else {
	    		addElement(attribsVector, new DERUTF8String(extensionsParams.getSerialNumberToken()));
	    	}
		}
	    
	    // notBefore is 30 days back (2,592,000,000 ms), and notAfter is 365 days ahead
	    // (31,536,000,000 ms); the long literal keeps the first product from overflowing int.
	    Date notBefore = new Date(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30));
		Date notAfter = new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365L));
	    
 		// The serial is uniform in 0 to 2^20 - 1 (1,048,575), and it can be zero.
 		BigInteger serial = new BigInteger(20, new Random());
 		
 	    // In a DER SET the elements are ordered by their encodings, so the order of the calls
 	    // above does not fix the encoded order.
 	    DERSet csrElements = new DERSet(attribsVector);
 	
        log.info("informacion de OID cargada, se va a generar el PKCS10 para enviarlo");
        
        // generation
        CsrGenerationParams csrParams = params.getCsrGenerationParams();
        
        byte[] request = csrParams.getToken().generateRequest(
        		alias,
        		subject,
        		serial,
        		notBefore,
        		notAfter,
        		csrParams.getKeySize(),
        		csrElements,
        		csrParams.getSignAlg());
        
        // sending
        return params.getActivationClient().sendCertificateRequest(
    		extensionsParams.getLocalizator(),
    		request
        );
    }
    
    /**
     * The builder supplies both the OID and the value; a null value from build is skipped by the
     * next overload.
     */
    private <P extends EncodableParams, R extends ASN1Encodable> void addElement(ASN1EncodableVector attribsVector, EncodableBuilder<P, R> builder, P params) {
		addElement(attribsVector, builder.oid(), builder.build(params));
    }
    
    /**
     * A null encodable is dropped here, before ElementBuilder wraps it in a sequence.
     */
    private void addElement(ASN1EncodableVector attribsVector, ASN1ObjectIdentifier oid, ASN1Encodable encodable) {
    	if(encodable != null) {
    		ASN1Sequence sequence = elementBuilder.buildElement(oid, encodable);
    		addElement(attribsVector, sequence);
    	}
    }
    
    /**
     * This overload adds the value as it is, without an OID wrapper; null is ignored.
     */
    private void addElement(ASN1EncodableVector attribsVector, ASN1Encodable sequence) {
    	if(sequence != null) {
			attribsVector.add(sequence);
    	}
    }
}
