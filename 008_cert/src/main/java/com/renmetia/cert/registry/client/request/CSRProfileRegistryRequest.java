/*
 * Builds certificate-registry requests that pair a profile name with a CSR and the subject
 * attributes that profile needs, and works in both directions. The generateFromPKCS10 overloads
 * read PKCS#10 text from a file or a string, parse it, and fill the common, seal, PSD2, EV and
 * sede attribute groups from the subject DN and the alternative-name extension. Which groups are
 * filled depends on substrings of the profile name. Going the other way, buildCertProfile maps the
 * exact profile name to a profile object, and buildPKCS10 uses that profile's subject, the stored
 * domains and the seal email to produce and store a new PEM CSR.
 */
package com.renmetia.cert.registry.client.request;

import com.renmetia.cert.generator.pkcs10.PKCS10Generator;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cert.profile.attributes.SedeAttributes;
import com.renmetia.cert.profile.attributes.impl.CertAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.EVAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.PSD2AttributesImpl;
import com.renmetia.cert.profile.attributes.impl.SealAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.SedeAttributesImpl;
import com.renmetia.cert.profile.impl.seal.SealProfileAPAlto;
import com.renmetia.cert.profile.impl.seal.SealProfileAPMedio;
import com.renmetia.cert.profile.impl.seal.SealProfileImpl;
import com.renmetia.cert.profile.impl.seal.SealProfilePSD2;
import com.renmetia.cert.profile.impl.sede.SedeEVAltoProfile;
import com.renmetia.cert.profile.impl.sede.SedeEVMedioProfile;
import com.renmetia.cert.profile.impl.ssl.DVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.EVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.OVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.PSD2SSLProfileImpl;
import com.renmetia.cert.psd2.PSD2CountryNCAService;
import com.renmetia.cert.psd2.Psd2NCAInfo;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.renmetia.oauth.json.BasicRequest;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.utils.ASN1Utils;
import com.renmetia.pkcs10.utils.PKCS10Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CSRProfileRegistryRequest  extends BasicRequest{

	private String profile;
	/**
	 * Holds the Base64 of the CSR text when made by generateFromPKCS10, or the PEM text after
	 * buildPKCS10 replaces it.
	 */
	private String csr;
	private EVAttributes evAttributes;
	private SealAttributes sealAttributes;
	private PSD2Attributes psd2Attributes;
	private SedeAttributes sedeAttributes;
	/**
	 * buildPKCS10() reads its key size, so it must be set before that call.
	 */
	private CertAttributes certAttributes;
	/**
	 * DNS names for the subject alternative names; generateFromPKCS10 stores them sorted and
	 * de-duplicated, or null when the CSR lists none.
	 */
	private String [] domains;
	private boolean test = false;
	private String requester;
	private String policy;

	

	public CSRProfileRegistryRequest(String profile){
		this.profile = profile;
	}
	
	public CSRProfileRegistryRequest(String profile, String csr){
		this.profile = profile;
		this.csr = csr;
	}

	/**
	 * @return the csr
	 */
	public String getCsr() {
		return csr;
	}

	/**
	 * @param csr the csr to set
	 */
	public void setCsr(String csr) {
		this.csr = csr;
	}

	/**
	 * @return the evAttributes
	 */
	public EVAttributes getEvAttributes() {
		return evAttributes;
	}

	/**
	 * @param evAttributes the evAttributes to set
	 */
	public void setEvAttributes(EVAttributes evAttributes) {
		this.evAttributes = evAttributes;
	}

	/**
	 * @return the sealAttributes
	 */
	public SealAttributes getSealAttributes() {
		return sealAttributes;
	}

	/**
	 * @param sealAttributes the sealAttributes to set
	 */
	public void setSealAttributes(SealAttributes sealAttributes) {
		this.sealAttributes = sealAttributes;
	}

	/**
	 * @return the psd2Attributes
	 */
	public PSD2Attributes getPsd2Attributes() {
		return psd2Attributes;
	}

	/**
	 * @param psd2Attributes the psd2Attributes to set
	 */
	public void setPsd2Attributes(PSD2Attributes psd2Attributes) {
		this.psd2Attributes = psd2Attributes;
	}

	/**
	 * @return the profile
	 */
	public String getProfile() {
		return profile;
	}

	/**
	 * @param profile the profile to set
	 */
	public void setProfile(String profile) {
		this.profile = profile;
	}

	/**
	 * @param domains the domains to set
	 */
	public void setDomains(String[] domains) {
		this.domains = domains;
	}

	/**
	 * @return the domains
	 */
	public String[] getDomains() {
		return domains;
	}

	/**
	 * @return the sedeAttributes
	 */
	public SedeAttributes getSedeAttributes() {
		return sedeAttributes;
	}

	/**
	 * @param sedeAttributes the sedeAttributes to set
	 */
	public void setSedeAttributes(SedeAttributes sedeAttributes) {
		this.sedeAttributes = sedeAttributes;
	}


	public void setTest(boolean test) {
		this.test = test;
	}

	public boolean isTest() {
		return test;
	}
	
	/**
	 * @return the requester
	 */
	public String getRequester() {
		return requester;
	}

	/**
	 * @param requester the requester to set
	 */
	public void setRequester(String requester) {
		this.requester = requester;
	}

	/**
	 * @return the policy
	 */
	public String getPolicy() {
		return policy;
	}

	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public void setCertAttributes(CertAttributes attr){
		this.certAttributes = attr;
	}

	public CertAttributes getCertAttributes() {
		return certAttributes;
	}

	/**
	 * Reads the whole file as text in the platform default charset and delegates to the string
	 * overload; the stream is closed even when reading fails.
	 */
	public static CSRProfileRegistryRequest generateFromPKCS10(String profile, File pkcs10File) throws Exception{
		String csr = null;
		try (FileInputStream in = new FileInputStream(pkcs10File)){
			csr = new String(IOUtils.toByteArray(in));
		}
		return CSRProfileRegistryRequest.generateFromPKCS10(profile, csr);
	}
	
	public static CSRProfileRegistryRequest generateFromPKCS10(String profile, String csr) throws IOException, Exception{
		PKCS10Request pkcs10 = PKCS10Utils.loadPKCS10(csr);
		return generateFromPKCS10(profile, csr, pkcs10);
	}
	
	/**
	 * The original text is kept Base64-encoded as the request's csr, taken from its bytes in the
	 * platform default charset.
	 */
	public static CSRProfileRegistryRequest generateFromPKCS10(String profile, String csr, PKCS10Request pkcs10) throws Exception{
		CSRProfileRegistryRequest request = new CSRProfileRegistryRequest(profile, Base64.getEncoder().encodeToString(csr.getBytes()));
		
		X500Name subject = pkcs10.getSubject();
		// Returns the value text of a subject RDN whose OID equals the given one, as found by
		// ASN1Utils.matchRDNValue; the matcher yields null for every other OID.
		Function<String,String> getValue = oid -> (String)ASN1Utils.matchRDNValue(subject.getRDNs(),  (cur, enc) -> {
			return cur.getId().equals(oid)?enc.toString():null;
		});
		
		DatosPersonales dp = new DatosPersonales(subject);
		// The key must be RSA; any other key type fails at this cast with a ClassCastException.
		RSAPublicKey publicKey = (RSAPublicKey)PKCS10Utils.extractPublicKey(pkcs10);
		
		// The key size is the modulus bit length, so a 2048-bit modulus gives 2048, and
		// buildPKCS10() later generates a key of that size.
		int keySize = publicKey.getModulus().bitLength();
		
		String orgId = null;
		String psd2AuthNumber = null;
		String nif = dp.getSERIALNUMBER();
		// The text after the last hyphen becomes the NIF when the identifier starts with VAT, or
		// the PSD2 authorization number when it starts with PSD. For example, VATES-B12345678
		// gives the NIF B12345678. A value ending in a hyphen is skipped, and a value with no
		// hyphen yields the whole string, because lastIndexOf returns -1.
		if ( (orgId = getValue.apply("2.5.4.97")) != null){
			int sepInd = orgId.lastIndexOf("-");
			if (sepInd < orgId.length() -1 ){
				String substr = orgId.substring(sepInd + 1);
				if (orgId.startsWith("VAT"))
					nif = substr;
				else if (orgId.startsWith("PSD"))
					psd2AuthNumber = substr;
			}
		}
			
		CertAttributes attr = new CertAttributesImpl(nif, dp.getCN(), dp.getO(), dp.getOU(), dp.getL(), dp.getST(), dp.getC(), keySize);
		request.setCertAttributes(attr);
		
		// The subject e-mail is the default; an rfc822 alternative name overrides it, and the last
		// one listed wins.
		String email = dp.getEMAILADDRESS();
		Extensions exts = getExtensions(pkcs10);
		
		if (exts!= null){
			GeneralNames names = GeneralNames.fromExtensions(exts, Extension.subjectAlternativeName);
			if (names != null){
				Set<String> domainsSet = new TreeSet<String>();
				if (request.getDomains()!= null){
					for (String domain : request.getDomains()){
						domainsSet.add(domain);
					}
				}
				
				GeneralName[] namesArray = names.getNames();
				
				for (GeneralName name : namesArray){
					if (name.getTagNo() == GeneralName.dNSName){
						domainsSet.add(name.getName().toString().trim());
					}else if (name.getTagNo() == GeneralName.rfc822Name){
						email = name.getName().toString();
					}
				}
				// An empty set stores null rather than an empty array, and buildPKCS10 then adds
				// no DNS names.
				if (!domainsSet.isEmpty()){
					String [] domains = new String[domainsSet.size()];
					request.setDomains(domainsSet.toArray(domains));
				}else{
					request.setDomains(null);
				}
			}
		}
		
		// Groups are picked by substring, so one profile can fill several of them; QSEAL_PSD2
		// fills both the seal and the PSD2 groups. An existing seal, PSD2 or sede group is kept,
		// but a fresh request has none.
		if (profile.contains("SEAL")){
			
			SealAttributes sealAttributes = request.getSealAttributes();
			if (sealAttributes == null){
				// The e-mail here is the one chosen above, and buildPKCS10 later writes it back as
				// an rfc822 alternative name.
				request.setSealAttributes( sealAttributes = new SealAttributesImpl(null, dp.getT(), dp.getGIVENNAME(), dp.getSURNAME(), email, dp.getCN()));
			}
			
		}
		
		if (profile.contains("PSD2")){
			
			PSD2Attributes psd2Attributes = request.getPsd2Attributes();
			if (psd2Attributes == null){
				request.setPsd2Attributes(psd2Attributes = new PSD2AttributesImpl());
			}
			
			// The NCA data is looked up by subject country. When the service returns no NCA, the
			// PSD2 group stays empty and the authorization number parsed above is not stored.
			Psd2NCAInfo nca = PSD2CountryNCAService.get().getNCA(dp.getC());
			if (nca != null){
				psd2Attributes.setCountryCode(nca.getCountry());
				psd2Attributes.setIdNCA(nca.getIdNCA());
				psd2Attributes.setNameNCA(nca.getNameNCA());
				psd2Attributes.setAuthNumber(psd2AuthNumber);
			}
			
		}
		
		// For these profiles the EV group is always built fresh. Each jurisdiction value is read
		// from its own subject attribute and falls back to the subject locality, state or country
		// when missing. The business category has no fallback and may be null.
		if (profile.equals("SSL_EV") || profile.equals("QWAC") || profile.equals("QWAC_PSD2") || profile.equals("SSL_PSD2") || profile.startsWith("SEDE_EV")){
			
			EVAttributes evAttributes = request.getEvAttributes();
			request.setEvAttributes( evAttributes = new EVAttributesImpl(null, null));
			
			String businessCategory = getValue.apply("2.5.4.15");
			evAttributes.setBusinessCategory(businessCategory);
			
			String jurisdictionLocalityName =  getValue.apply("1.3.6.1.4.1.311.60.2.1.1");
			if (jurisdictionLocalityName == null)
				jurisdictionLocalityName = dp.getL();
			evAttributes.setJurisdictionLocalityName(jurisdictionLocalityName);
			
			String jurisdictionStateOrProvinceName =  getValue.apply("1.3.6.1.4.1.311.60.2.1.2");
			if (jurisdictionStateOrProvinceName == null)
				jurisdictionStateOrProvinceName = dp.getST();
			evAttributes.setJurisdictionStateOrProvinceName(jurisdictionStateOrProvinceName);
			
			String jurisdictionCountryName =  getValue.apply("1.3.6.1.4.1.311.60.2.1.3");
			if (jurisdictionCountryName == null)
				jurisdictionCountryName = dp.getC();
			evAttributes.setJurisdictionCountryName(jurisdictionCountryName);
			}

		
		// Profiles starting with SEDE_EV reach this branch after also taking the EV branch above.
		if (profile.contains("SEDE")){
			
			SedeAttributes sedeAttributes = request.getSedeAttributes();
			if (sedeAttributes == null){
				request.setSedeAttributes( sedeAttributes = new SedeAttributesImpl(dp.getCN(), dp.getGIVENNAME(), dp.getSURNAME()));
			}
			
		}
		
		return request;
	}

	/**
	 * Walks the CSR attributes by hand. Only the first attribute is checked: its OID must equal
	 * the one compared below, and the first element of its value set is parsed as Extensions. Any
	 * other shape returns null, and a parse failure is printed and also gives null, so callers
	 * treat both cases as having no extensions.
	 */
	private static Extensions getExtensions(PKCS10Request pkcs10) {
		ASN1Set attributesSet = pkcs10.getAttributesSet();
		if (attributesSet != null && attributesSet.getObjects().hasMoreElements()){
			ASN1Sequence attrSeq = (ASN1Sequence)attributesSet.getObjectAt(0);
			Enumeration<ASN1Encodable> seqObjects = attrSeq.getObjects();
			if (seqObjects.hasMoreElements()){
				ASN1Encodable oid = seqObjects.nextElement();
				if (oid instanceof ASN1ObjectIdentifier){
					if (((ASN1ObjectIdentifier)oid).getId().equals("1.2.840.113549.1.9.14")){
						if (seqObjects.hasMoreElements()){
							ASN1Encodable encodableSet = seqObjects.nextElement();
							if (encodableSet instanceof ASN1Set){
								
								if (((ASN1Set)encodableSet).getObjects().hasMoreElements()){
									ASN1Encodable encSeq = (ASN1Encodable)((ASN1Set)encodableSet).getObjectAt(0);
									Extensions exts;
									try {
										exts = Extensions.getInstance(encSeq);
										return exts;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps the exact profile name to a profile class, with aliases sharing a case; for example,
	 * QWAC and SSL_EV both build an EV SSL profile. Sede profiles get an empty domain array
	 * instead of the stored domains.
	 */
	public CertProfile buildCertProfile(){
			CertProfile o = null;
			switch(this.profile){
			case "QWAC":
			case "SSL_EV":
				o = new EVSSLProfileImpl(certAttributes, evAttributes, domains);
				break;
			case "SSL_DV":
				o = new DVSSLProfileImpl(domains);
				break;
			case "SSL_OV":
				o = new OVSSLProfileImpl(certAttributes, domains);
				break;
			case "QWAC_PSD2":
			case "SSL_PSD2":
				o = new PSD2SSLProfileImpl(certAttributes, evAttributes, psd2Attributes, domains);
				break;
			case "QSEALC":
				o = new SealProfileImpl(certAttributes, sealAttributes);
				break;
			case "QSEAL_PSD2":
			case "QSEALC_PSD2":
			case "SEAL_PSD2":
				o = new SealProfilePSD2(certAttributes, sealAttributes, psd2Attributes);
				break;
			case "QSEAL_AP_MEDIO":
				o = new SealProfileAPMedio(certAttributes, sealAttributes);
				break;
			case "QSEAL_AP_ALTO":
				o = new SealProfileAPAlto(certAttributes, sealAttributes);
				break;
			case "SEDE_EV":
			case "SEDE_EV_MEDIO":
				o = new SedeEVMedioProfile(certAttributes, sedeAttributes, evAttributes, new String[0]);
				break;
			case "SEDE_EV_ALTO":
				o = new SedeEVAltoProfile(certAttributes, sedeAttributes, evAttributes, new String[0]);
				break;
				
			}
			o.setTestCertificate(test);
			return o;
	}
	
	/**
	 * Generates an RSA key pair sized from certAttributes, using the provider registered as BC,
	 * which must be installed, and then builds the CSR from it.
	 */
	public String buildPKCS10() throws Exception{
		KeyPairGenerator keysGen = KeyPairGenerator.getInstance("RSA", "BC");
		keysGen.initialize(certAttributes.getKeySize());
		KeyPair keyPair = keysGen.generateKeyPair();
		return buildPKCS10(keyPair);
	}
	
	/**
	 * Signs with SHA256withRSA, so the key pair must be RSA. The subject comes from
	 * buildCertProfile, so the profile and the attributes it needs must be set first. The
	 * alternative names are one DNS entry per stored domain, plus the seal e-mail when present.
	 */
	public String buildPKCS10(KeyPair keyPair) throws Exception{
		
		JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
		ContentSigner contentSigner = contentSignerBuilder.build(keyPair.getPrivate());
		X500Name subject = buildCertProfile().createSubject();
		List<GeneralName> alternativeNames = new ArrayList<GeneralName>();
		if (domains != null){
			for (String domain : domains){
				alternativeNames.add(new GeneralName(GeneralName.dNSName, domain));
			}
		}
		if (sealAttributes != null && sealAttributes.getEmail() != null){
			alternativeNames.add(new GeneralName(GeneralName.rfc822Name, sealAttributes.getEmail()));
		}
		
		ASN1Sequence qcStatements = null;
		
		PKCS10Request pkcs10 = PKCS10Generator.generatePKCS10(keyPair.getPublic(), subject, alternativeNames, qcStatements, contentSigner);
		// The generated request is re-parsed from its DER encoding into Bouncy Castle's type so
		// that the PEM writer can write it.
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(pkcs10.getEncoded());
		
		StringWriter writer = new StringWriter();
		
		try(JcaPEMWriter csrwriter = new JcaPEMWriter(writer)){
			csrwriter.writeObject(req);
		}
		
		// Stores the PEM text as csr, replacing any earlier value, and returns it.
		this.csr =  writer.getBuffer().toString();
		return this.csr;
	}
	
}
