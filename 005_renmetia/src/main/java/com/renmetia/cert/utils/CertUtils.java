/*
 * Parses X.509 certificates from DER, PEM and PKCS#7 input and orders them into chains that run
 * from the end-entity certificate up toward a self-signed root. Issuers are looked up in three
 * places, in this order: the supplied array, then CertResourceHandler, then a download from the
 * certificate's CA Issuers URL. Results are stored in a shared synchronized map keyed by the
 * Base64 of each certificate's signature. getFinalCert, getCACert and getRootCert choose array
 * indexes from basic constraints, key usage and signature checks, and sortChain, fillChain and
 * buildChain walk upward from the chosen leaf. Smaller helpers read SAN entries, policy OIDs and
 * CRL URLs.
 */
package com.renmetia.cert.utils;

import com.renmetia.trust.certs.CertResourceHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class CertUtils {

	private static final Logger log = LogManager.getLogger(CertUtils.class);
	
	static {
		// Runs once when the class loads, before any method here asks for the "BC" provider by
		// name.
		AgregarProveedor.agregarBouncyCastleProvider();
	}
	
	/**
	 * Signature-keyed cache of issuers found by the external lookups; only non-null issuers are
	 * put, and nothing in this class removes entries.
	 */
	private static Map<String, X509Certificate> issuerCache = Collections.synchronizedMap(new TreeMap<>());
	
	/**
	 * Parses one certificate with the BC provider; a parse failure or missing provider is logged
	 * and yields null instead of an exception.
	 */
	public static X509Certificate getCert(InputStream ci) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(ci);
			return cert;
		} catch (CertificateException | NoSuchProviderException e) {
			log.error("error cert inputstream", e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Converts every holder in the CMS SignedData store (a null selector matches all) and returns
	 * them ordered leaf-first by sortChain.
	 */
	public static X509Certificate[] getCertificates(InputStream pkcs7Response) throws CMSException, CertificateException{
		CMSSignedData data = new CMSSignedData(pkcs7Response);
		Store<X509CertificateHolder> store = data.getCertificates();
		Collection<X509CertificateHolder> hold = store.getMatches(null);
		Iterator<X509CertificateHolder> it = hold.iterator();
		X509Certificate[] chain = new X509Certificate[hold.size()];
		int x = 0;
		while (it.hasNext()) {
			X509CertificateHolder hold1 = (X509CertificateHolder) it.next();
			chain[x] = new JcaX509CertificateConverter().setProvider("BC").getCertificate(hold1);
			x++;
		}

		return sortChain(chain);
	}
	
	/**
	 * Starts at the leaf that getFinalCert picks and follows issuers, including external lookups,
	 * until none is found or a self-signed certificate is added; returns an empty array when no
	 * leaf is found.
	 */
	public static X509Certificate[] fillChain(X509Certificate... chain){
		List<X509Certificate> certList = new ArrayList<>();
		int finalCert = getFinalCert(chain);
		if(finalCert != -1) {
			X509Certificate cursor = chain[finalCert];
			certList.add(cursor);
			do {
				cursor = getIssuerCertificate(chain, cursor);
				if(cursor != null)
					certList.add(cursor);
			}while (cursor != null && !isSelfSigned(cursor)) ;
		}
		return certList.toArray(new X509Certificate[certList.size()]);
	}
	
	/**
	 * Only a single-certificate input is extended, through external issuer lookups, until a
	 * self-signed issuer is added or none is found; any other length, or a failed first lookup,
	 * returns the input array unchanged.
	 */
	public static X509Certificate[] buildChain(X509Certificate... chain){
		if(chain.length == 1) {
			X509Certificate finalCert = chain[0];
			ArrayList<X509Certificate> certs = new ArrayList<>();
			certs.add(finalCert);
			boolean findRoot = false;
			int c;
			X509Certificate issuerCertificate = null;
			X509Certificate cursor = finalCert;
			c = 0;
			do {
				issuerCertificate = getIssuerCertificate(chain, cursor);
				if(issuerCertificate != null) {
					c = 0;
					certs.add(issuerCertificate);
					cursor = issuerCertificate;
					findRoot = isSelfSigned(cursor);
				}else
					c++;
			}while(c < 10 && !findRoot && issuerCertificate != null);
			if(certs.size() > 1) {
				chain = new X509Certificate[certs.size()];
				certs.toArray(chain);
			}
		}
		return chain;
	}
	
	public static X509Certificate getIssuerCertificate(X509Certificate[] chain, X509Certificate certificate) {
		return getIssuerCertificate(chain, certificate, false);
	}
		
	/**
	 * The in-array search runs only for arrays longer than one and returns the first element that
	 * verifies as issuer. A self-signed certificate matches itself, which is why callers test
	 * isSelfSigned first. With findInChain true a miss yields null instead of falling back to the
	 * external lookup.
	 */
	public static X509Certificate getIssuerCertificate(X509Certificate[] chain, X509Certificate certificate, boolean findInChain) {
		if(chain.length > 1) {
		for (int i = 0; i < chain.length; i++) {
			X509Certificate result = chain[i];
				if (isIssuer(certificate, result))
					return result;
			}
		}
		return findInChain ? null : getIssuerCertificate(certificate);
	}

	public static X509Certificate convertCertToX509CertImpl(X509Certificate cert) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		} catch (CertificateException | NoSuchProviderException e) {
			e.printStackTrace();
		}
		return cert;
	}

	/**
	 * Both the issuer-name match and a signature check with the issuer's public key must pass; any
	 * verification exception counts as not issued.
	 */
	public static boolean checkIssuer(X509Certificate issuer, X509Certificate uploaded) {
		X500Principal subjectDN = issuer.getSubjectX500Principal();
		X500Principal issuerDN = uploaded.getIssuerX500Principal();
		if (!subjectDN.equals(issuerDN)) {
			return false;
		}
		PublicKey pubKey = issuer.getPublicKey();
		try {
			uploaded.verify(pubKey);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same test as checkIssuer with the arguments in the opposite order: the subject certificate
	 * first, then the candidate issuer.
	 */
	public static boolean isIssuer(X509Certificate certificate, X509Certificate issuer) {
		return checkIssuer(issuer, certificate);
	}
	
	/**
	 * Self-signed and recognised root certificates have no issuer to fetch. Otherwise the lookup
	 * tries the cache, then the handler, then the certificate's URL, and caches whatever non-null
	 * result it gets.
	 */
	public static X509Certificate getIssuerCertificate(X509Certificate certificate) {
		if(isSelfSigned(certificate) || isRootCert(certificate))
			return null;
		log.info("getIssuerCertificate: subject: {} issuer: {}", certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal());
		String cacheKey =Base64.getEncoder().encodeToString(certificate.getSignature());
		X509Certificate issuer = issuerCache.get(cacheKey);
		
		if(issuer == null)
			issuer = CertResourceHandler.getHandler().findIssuerCert(certificate);
		
		if(issuer == null)
			issuer =getIssuerFromCertUrl(certificate);
		if(issuer != null) {
			issuerCache.put(cacheKey, issuer);
		}
		return issuer;
	}

	/**
	 * Returns the first caIssuers access location in the Authority Information Access extension
	 * that is a URI. Returns null if the extension is absent, has no such entry, or fails to
	 * parse.
	 */
	public static String getIssuerUrl(X509Certificate certificate) {
		try {
			byte[] extVal = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
			if (extVal != null) {
				AuthorityInformationAccess aia = AuthorityInformationAccess
						.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extVal));
				AccessDescription[] descriptions = aia.getAccessDescriptions();
				for (AccessDescription ad : descriptions) {
					if (ad.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
						GeneralName location = ad.getAccessLocation();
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

	public static X509Certificate getIssuerFromCertUrl(X509Certificate certificate) {
		try {
			String issuerUrl = getIssuerUrl(certificate);
			if (issuerUrl == null)
				return null;
			URL url = new URL(issuerUrl);
			// Redirects are followed and non-200 responses throw; both cases go to the outer
			// catch, which logs and returns null.
			byte[] content = read(url);
			X509Certificate bestIssuer = null;
			try {
				X509Certificate[] certs = null;
				try {
					certs = loadCertificatesCMS(content);
				} catch (Exception e) {
					// Fallback for PEM text. For a bare DER certificate the PEM read finds no
					// object and the getType call throws, so control moves to the
					// single-certificate parse at the inner catch.
					PemReader pemReader = new PemReader(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content))));
					PemObject readPemObject = pemReader.readPemObject();
					if (readPemObject.getType().equals("PKCS7"))
						certs = loadCertificatesCMS(readPemObject.getContent());
				}
				// Among the downloaded certificates that verify as issuer, the one with the latest
				// notAfter wins; with no match the result is null.
				for (X509Certificate issuer : certs) {
					if (isIssuer(certificate, issuer))
						if(bestIssuer == null || issuer.getNotAfter().after(bestIssuer.getNotAfter()))
							bestIssuer = issuer;
				}
				return bestIssuer;
			} catch (Exception e) {
				return getCert(new ByteArrayInputStream(content));
			}
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Certificates that fail conversion are logged and dropped, so the result can be shorter than
	 * the store, and it is not reordered.
	 */
	public static X509Certificate[] loadCertificatesCMS(byte[] cms) throws CMSException {
		return new CMSSignedData(new ByteArrayInputStream(cms)).getCertificates().getMatches(null).stream().map(hold1 -> {
			try {
				return new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) hold1);
			} catch (CertificateException e) {
				log.error("error al cargar certificado de pkcs7 {}", hold1, e);
				return null;
			}
		}).filter(Objects::nonNull).toList().toArray(new X509Certificate[0]);
		
	}

	/**
	 * Downloads with the same redirect handling as read and returns null if the body is not a
	 * parseable certificate.
	 */
	public static X509Certificate readCert(URL url) throws IOException {

		byte[] content = read(url);

		return getCert(new ByteArrayInputStream(content));
	}

	/**
	 * Redirects are disabled on the connection so they can be followed by hand. A 301 or 302 with
	 * a Location header recurses on that URL; any other code throws, for example a 404 becomes
	 * "ERR_HTTP_RESPONSE:404 URL: ...".
	 */
	private static byte[] read(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setInstanceFollowRedirects(false);
		con.setDoInput(true);
		int responseCode = con.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
			String location = con.getHeaderField("Location");
			log.debug("response code for url {} is {}, location: {}", url.toExternalForm(), responseCode, location);
			if (location != null)
				return read(new URL(location));
		} else if (responseCode == HttpURLConnection.HTTP_OK) {
			byte[] content = IOUtils.toByteArray(con.getInputStream());
			log.debug("response code for url {} is 200 OK, content length: {}", url.toExternalForm(), content.length);
			return content;
		}
		throw new IOException("ERR_HTTP_RESPONSE:" + responseCode + " URL: " + url);
	}

	/**
	 * Returns the index of the leaf, or -1 for null or empty input. Preference goes to the first
	 * non-CA certificate whose issuer can be found, which may trigger external lookups. After that
	 * come a certificate signed by the CA index, then one whose issuer name matches the root's
	 * subject. For example, [selfSignedRoot] gives ca -1 and s 0, so the last line returns 0.
	 */
	public static int getFinalCert(X509Certificate[] chain) {
		if (chain == null || chain.length == 0) {
			return -1;
		}

		if(chain.length > 1){
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				if (cert.getBasicConstraints() == -1 && getIssuerCertificate(chain, cert) != null)
					return i;
			}
		} else if(chain.length == 1){
			if(chain[0].getBasicConstraints() == -1)
				return 0;
		}
		// The fallbacks below are reached for multi-element arrays with no resolvable non-CA
		// certificate, and for a single CA certificate.
		int ca = getCACert(chain);
		int s = getRootCert(chain);
		
		if (ca != -1) {
			for (int i = 0; i < chain.length; i++) {
				if (i != ca && i != s && isIssuer(chain[i], chain[ca])) {
					return i;
				}
			}
		}
		if (s != -1) {
			for (int i = 0; i < chain.length; i++) {
				if (i != ca && i != s && chain[i].getIssuerX500Principal().equals(chain[s].getSubjectX500Principal())) {
					return i;
				}
			}
		}

		// Returns 0 when either the CA or the root index is missing; it returns -1 only when both
		// exist and no other certificate links to them.
		return chain.length > 0 ? ((ca == -1 || s == -1) ? 0 : -1) : -1;
	}

	/**
	 * Prefers a CA certificate directly signed by the root. Otherwise it takes the first CA
	 * certificate that is not self-signed, or -1 if there is none; getBasicConstraints returns -1
	 * for non-CA certificates.
	 */
	public static int getCACert(X509Certificate[] chain) {
		int s = getRootCert(chain);
		if (s != -1) {
			for (int i = 0; i < chain.length; i++) {
				if (i != s && chain[i].getBasicConstraints() != -1 && isIssuer(chain[i], chain[s]))
					return i;
			}
		}
		for (int i = 0; i < chain.length; i++) {
			if (!isSelfSigned(chain[i]) && chain[i].getBasicConstraints() != -1)
				return i;
		}
		return -1;
	}

	
	
	/**
	 * First looks for a root the handler recognises. Failing that, any self-signed CA certificate
	 * counts.
	 */
	public static int getRootCert(X509Certificate[] chain) {
		for (int i = 0; i < chain.length; i++) {
			if (isRootCert(chain[i]))
				return i;
		}
		for (int i = 0; i < chain.length; i++) {
			if (isSelfSigned(chain[i]) && chain[i].getBasicConstraints() != -1)
				return i;
		}
		return -1;
	}

	/**
	 * Key usage bit 5 is keyCertSign, and getKeyUsage is null when the extension is absent. A root
	 * must be a CA, allow keyCertSign, have a subject CN, be self-signed and be recognised by the
	 * handler.
	 */
	public static boolean isRootCert(X509Certificate cur) {
		boolean keyCertSignUsage = cur.getKeyUsage() != null && cur.getKeyUsage().length >= 6 ? cur.getKeyUsage()[5] : false;
		if (cur.getBasicConstraints() != -1 && keyCertSignUsage) {
			String cn = getSubjectCN(cur);
			if (cn != null)
				return isSelfSigned(cur) && CertResourceHandler.getHandler().isRootCert(cur);
		}
		return false;
	}

	public static String getSubjectCN(X509Certificate cert) {
		return getSubjectValue(cert.getSubjectX500Principal().toString(), "CN");
	}
	
	/**
	 * Splits the principal string on ", " and then on "=", matching the attribute name exactly;
	 * for example "CN=Foo, O=Bar" with "O" gives "Bar". Returns null if the name is not found.
	 */
	public static String getSubjectValue(String subject, String value) {
		if (subject != null) {
			String[] split = subject.split(", ");
			for (int i = 0; i < split.length; i++) {
				String[] s = split[i].split("=");
				if (s[0].equals(value))
					return s[1];
			}
		}
		return null;
	}

	/**
	 * Compares names only; no signature is checked.
	 */
	public static boolean isSelfSigned(X509Certificate cur) {
		return cur.getSubjectX500Principal().equals(cur.getIssuerX500Principal());
	}
	
	/**
	 * Returns the first element the predicate accepts, or null if it accepts none.
	 */
	public static X509Certificate getFirstCertificate(X509Certificate[] chain, Function<X509Certificate, Boolean> op) {
		for (int i = 0; i < chain.length; i++) {
			if(op.apply(chain[i])) {
				return chain[i];
			}
		}
		return null;
	}

	public static boolean isCertIssuedByANF(X509Certificate[] chain) {
		// True if the array holds a root, or if a single certificate's issuer can be resolved
		// through the cache, the handler or its URL.
		return getRootCert(chain) != -1 ||  (chain.length == 1 && getIssuerCertificate(chain[0]) != null);
	}

	/**
	 * Rebuilds the order from the leaf using only in-array issuers, stopping at a self-signed
	 * certificate or a missing link. Certificates the walk never reaches are dropped. When the
	 * walk covers every element, the result is written back into the caller's array. Without a
	 * leaf, or for length 0 or 1, the input comes back unchanged.
	 */
	public static X509Certificate[] sortChain(X509Certificate[] certificateChain) {
		int length = certificateChain.length;
		if(length == 1)
			return certificateChain;
		final int finalCert = getFinalCert(certificateChain);
		if (finalCert != -1) {
			List<X509Certificate> certs = new ArrayList<>();
			X509Certificate issuerCertificate, cert = certificateChain[finalCert];
			do {
				certs.add(cert);
				if (isSelfSigned(cert)) {
					break;
				}
				issuerCertificate = getIssuerCertificate(certificateChain, cert, true);
				if ((cert = issuerCertificate) == null)
					break;
			} while (true);
			if (certs.size() != certificateChain.length)
				certificateChain = new X509Certificate[certs.size()];
			certs.toArray(certificateChain);
			
			return certificateChain;
		}
		return certificateChain;
	}	
	
	/**
	 * Returns null as soon as any element is not an X509Certificate.
	 */
	public static X509Certificate[] toX509(Certificate[] chain) {
		X509Certificate[] chain2 = new X509Certificate[chain.length];
		for (int i = 0; i < chain2.length; i++) {
			if (!(chain[i] instanceof X509Certificate)) {
				return null;
			} else {
				chain2[i] = (X509Certificate) chain[i];
			}
		}
		return chain2;
	}
	
	public static Certificate[] toCert(X509Certificate[] chain) {
		Certificate[] chain2 = new Certificate[chain.length];
		for (int i = 0; i < chain2.length; i++) {
			chain2[i] = (Certificate) chain[i];
		}
		return chain2;
	}

	/**
	 * Uses the "SUN" provider, unlike the "BC" conversions elsewhere; any single failure makes the
	 * whole result null.
	 */
	public static X509Certificate[] convertCertificateHoldersToCertificates(X509CertificateHolder[] holders) {
		X509Certificate[] result = new X509Certificate[holders.length];
		for (int i = 0; i < holders.length; i++) {
			try {
				result[i] = new JcaX509CertificateConverter().setProvider( "SUN" ).getCertificate(holders[ i ]);
			} catch (CertificateException ex) {
				return null;
			}
		}
		return result;
		
	}
	
	/**
	 * SAN type 1 is rfc822Name. The first value that passes the regex after trimming is returned
	 * in its untrimmed form.
	 */
	public static String getSANMailAddress(X509Certificate certificate) throws CertificateParsingException {
		Collection<List<?>> san = certificate.getSubjectAlternativeNames();
		if (san == null)
			return null;
		for (List<?> list : san) {
			if (list.size() == 2 && list.get(0) instanceof Integer) {
				int type = (Integer) list.get(0);
				if (type == 1 && list.get(1) instanceof String) {
					String mail = (String) list.get(1);
					if (mail == null || mail.isBlank() || !isValidEmailAddress(mail.trim()))
						continue;
					else
						return mail;
				}
			}
		}
		return null;
	}
	
	public static boolean isValidEmailAddress(String email) {
        // Accepts letters, digits and + _ . - before the @ and any non-empty text after it; for
        // example "a.b@x" matches and "a b@x" does not.
        String ePattern = "^[A-Za-z0-9+_.-]+@(.+)$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }
	
	/**
	 * Handles SAN types 0 (otherName) and 2 (dNSName). String values are added as they are. Byte
	 * values are decoded from DER, taking sequence element 1 and unwrapping two tagged layers down
	 * to a UTF8String. Decoding errors are logged and that entry is skipped.
	 */
	public static List<String> getSubjectAlternativeNames(X509Certificate certificate) {
		List<String> identities = new ArrayList<>();
		try {
			Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
			if (altNames == null) {
				return Collections.emptyList();
			}
			for (List<?> item : altNames) {
				Integer type = (Integer) item.get(0);
				if (type == 0 || type == 2) {
					try {
						ASN1InputStream decoder = null;
						if (item.toArray()[1] instanceof byte[])
							decoder = new ASN1InputStream( (byte[]) item.toArray()[1] );
						else if (item.toArray()[1] instanceof String)
							identities.add( (String) item.toArray()[1]);
						if (decoder == null)
							continue;
						ASN1Encodable encoded = decoder.readObject();
						encoded = ( (ASN1Sequence) encoded).getObjectAt( 1 );
						encoded = ( (ASN1TaggedObject) encoded).getLoadedObject();
						encoded = ( (ASN1TaggedObject) encoded).getLoadedObject();
						String identity = ( (DERUTF8String) encoded).getString();
						identities.add( identity );
					}
					catch (UnsupportedEncodingException e) {
						log.error( "Error decoding subjectAltName" + e.getLocalizedMessage(), e );
					}
					catch (Exception e) {
						log.error( "Error decoding subjectAltName" + e.getLocalizedMessage(), e );
					}
				}
				else {
					log.error("SubjectAltName of invalid type found: " + certificate);
				}
			}
		} catch (CertificateParsingException e) {
			e.printStackTrace();
			log.error( "Error parsing SubjectAltName in certificate: " +
					certificate +
					"\r\nerror:" + e.getLocalizedMessage(), e );
		}
		return identities;
	}
	
	/**
	 * The raw extension value is an OCTET STRING wrapping the certificatePolicies sequence;
	 * without the extension the list is empty.
	 */
	public static List<String> getPolicyOids(X509Certificate cert) {
		List<String> policyOids = new ArrayList<String>();
		byte[] value = cert.getExtensionValue(Extension.certificatePolicies.getId());
		if(value != null) {
			byte[] octets = ((ASN1OctetString) ASN1OctetString.getInstance(value)).getOctets();
			ASN1Sequence seq = ASN1Sequence.getInstance(octets);
			fillPoliciesOids(seq, policyOids);
		}
		return policyOids;
	}

	/**
	 * Collects the policyIdentifier that leads each PolicyInformation sequence, and also accepts
	 * bare OIDs at the top level.
	 */
	private static void fillPoliciesOids(ASN1Sequence seq, List<String> policyOids) {
		Enumeration objects = seq.getObjects();
		while(objects.hasMoreElements()) {
			Object object = objects.nextElement();
			if(object instanceof ASN1Sequence) {
				ASN1Sequence policyInfo = (ASN1Sequence) object;
				if(policyInfo.size() > 0 && policyInfo.getObjectAt(0) instanceof ASN1ObjectIdentifier)
					policyOids.add(((ASN1ObjectIdentifier) policyInfo.getObjectAt(0)).getId());
			}else if(object instanceof ASN1ObjectIdentifier) {
				policyOids.add(((ASN1ObjectIdentifier) object).getId());
			}
		}
	}

	/**
	 * Reads every PEM object in the stream and ignores types other than certificates and PKCS7. A
	 * PKCS7 block overrides any separate certificates, and a later PKCS7 block replaces an earlier
	 * one. A stream with neither returns null.
	 */
	public static X509Certificate[] getCertificatesPEM(InputStream in) throws IOException, CertificateException, CMSException {
		X509Certificate[] chain = null;
		try(PemReader r = new PemReader(new InputStreamReader(in))){
			ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
			PemObject pemObj = null;
			while((pemObj = r.readPemObject()) != null) {
				if(pemObj.getType().equals("CERTIFICATE") || pemObj.getType().equals("X509 CERTIFICATE")) {
					byte[] content = pemObj.getContent();
					X509CertificateHolder certHolder = new X509CertificateHolder(content);
					X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
					certs.add(cert);
				} else if(pemObj.getType().equals("PKCS7")) {
					byte[] content = pemObj.getContent();
					chain = getCertificates(new ByteArrayInputStream(content));
					chain = sortChain(chain);
					chain = buildChain(chain);
				}
					
			}
			if(certs.isEmpty() || chain != null)
				return chain;
			chain = new X509Certificate[certs.size()];
			certs.toArray(chain);
			chain = sortChain(chain);
			chain = buildChain(chain);
		}
		return chain;
	}
	
	/**
	 * Returns the first URI in the first full-name distribution point. Returns null if the
	 * extension is absent, cannot be read, or contains no URI.
	 */
	public static String getCRLURL(X509Certificate certificate) throws CertificateParsingException {
		
		String url = null;
		ASN1Primitive obj = null;
		try {
			obj = getExtensionValue(certificate, Extension.cRLDistributionPoints.getId());
		} catch (IOException e) {
		}
		if(obj == null)
			return null;
		CRLDistPoint dist = CRLDistPoint.getInstance(obj);
		DistributionPoint[] dists = dist.getDistributionPoints();
		for (DistributionPoint p : dists) {
			DistributionPointName distributionPointName = p . getDistributionPoint (); // Check the type of the distribution point name .
			// Should be of type FullName.
			if (DistributionPointName.FULL_NAME == distributionPointName.getType()) {
				// A full name is a GeneralNames list, so the cast holds for this type.
				GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
				// Look for a URI.
				GeneralName[] names = generalNames.getNames();
				for (GeneralName name : names) {
					if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
						// A URI GeneralName is an implicitly tagged IA5String, hence explicit is
						// false.
						ASN1IA5String derStr = ASN1IA5String.getInstance((ASN1TaggedObject) name.toASN1Primitive(), false);
						url = derStr.getString();
						return url;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * getExtensionValue returns a DER OCTET STRING that wraps the extension's own encoding, so two
	 * decode passes are needed to reach the inner object.
	 */
	public static ASN1Primitive getExtensionValue(X509Certificate certificate, String oid) throws IOException {
		
		byte[] bytes = certificate.getExtensionValue(oid);
		if (bytes == null) {
			return null;
		}
		try (ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes))) {
			ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
			try (ASN1InputStream aIn2 = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()))) {
				return aIn2.readObject();
			}
		}
	}
}
