/*
 * Turns X.509 certificates into XML text built in a StringBuilder. exportToXML adds the XML
 * declaration and passes the stored chain to exportCertificateChainToXML, which writes one
 * numbered element per certificate holding the TBS fields, the signature algorithm name and Base64
 * signature rows. Names, validity, key data and extensions each have their own helper; extension
 * values are decoded with Bouncy Castle and walked recursively by displayObject, which maps each
 * ASN.1 type to an element of that type's name. A second walker, displayValidateObject, produces
 * the same shape but adds a per-type counter to each element name; those counters are instance
 * fields that writeValidateExtension zeroes through resetVariables before each extension, so one
 * instance should not run two such walks at once. doFingerprint stands apart and prints a
 * colon-separated hex digest to standard output.
 */
package com.renmetia.cert.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERExternal;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds the chain to export and the counters for numbered output. The static helpers
 * (displayObject, toASN1Object, toBinary, getStringDate, doFingerprint) use none of this state and
 * can be called without an instance.
 */
public class CertExporter {

    /**
     * Written to only when doFingerprint is given a digest algorithm the platform does not
     * provide.
     */
    private static final Logger log = LogManager.getLogger(CertExporter.class);
    // Per-type counters used to number the element names in displayValidateObject
    private int sequence = 0;
    private int tagObj = 0;
    private int bitStringCount = 0;
    private int universalStringCount = 0;
    private int visibleStringCount = 0;
    private int utcTimeCount = 0;
    private int bmpStringCount = 0;
    private int enumeratedCount = 0;
    private int nullCount = 0;
    private int externalCount = 0;
    private int generalStringCount = 0;
    private int generalizedTimeCount = 0;
    private int ia5StringCount = 0;
    private int numericStringCount = 0;
    private int printableStringCount = 0;
    private int t61StringCount = 0;
    private int utf8StringCount = 0;
    private int stringCount = 0;
    private int integerCount = 0;
    private int booleanCount = 0;
    private int oidCount = 0;
    private int setCount = 0;
    private int octetStringCount = 0;
    private int applicationSpecificCount = 0;
    private int objectCount = 0;
    private int unknownTagCount = 0;
    /**
     * Chain read by exportToXML. The no-argument constructor leaves it null, so that path needs
     * the other constructor or a subclass to set it first; otherwise certChain.length throws
     * NullPointerException.
     */
    protected X509Certificate[] certificateChain;

    public CertExporter() {

    }

    /**
     * Keeps the array reference as given, and the array order decides the CERTIFICATEn numbering
     * in the output.
     */
    public CertExporter(X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    /**
     * Produces a complete document: the XML declaration followed by the CERTIFICATES element for
     * certificateChain. A new builder is created on each call, so repeated calls do not pile up
     * output.
     */
    public StringBuilder exportToXML() throws IOException, NoSuchAlgorithmException, ParseException, IllegalArgumentException {
        StringBuilder xmlData = new StringBuilder();
        xmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        exportCertificateChainToXML(certificateChain, xmlData);
        return xmlData;
    }

    /**
     * Appends to the caller's builder instead of returning text, so the result can be placed
     * inside a larger document. Element names are one-based: the first certificate is wrapped in
     * CERTIFICATE1 and the third in CERTIFICATE3. An empty array yields only the CERTIFICATES
     * wrapper, and a null array throws.
     */
    public void exportCertificateChainToXML(X509Certificate[] certChain, StringBuilder xmlData) throws IOException, NoSuchAlgorithmException, ParseException {
        xmlData.append("<CERTIFICATES>");
        for (int i = 0; i < certChain.length; i++) {
            X509Certificate mainCert = certChain[i];
            xmlData.append("<CERTIFICATE").append(i + 1).append(">");
            xmlData.append("<TBSCertificate>");
            writeTBSCertificate(mainCert, xmlData);
            xmlData.append("</TBSCertificate>");
            xmlData.append("<signatureAlgorithm>");
            xmlData.append(mainCert.getSigAlgName());
            xmlData.append("</signatureAlgorithm>");
            xmlData.append("<signatureValue>");
            // The raw signature bytes go out as Base64 rows of at most 64 characters. A 256-byte
            // signature becomes 344 characters, which is five full rows and one row of 24.
            writeEncoded(mainCert.getSignature(), xmlData);
            xmlData.append("</signatureValue>");
            xmlData.append("</CERTIFICATE").append(i + 1).append(">");
        }
        xmlData.append("</CERTIFICATES>");
    }

    /**
     * Writes the to-be-signed fields in the order the X.509 TBSCertificate structure defines:
     * version, serial, signature algorithm, issuer, validity, subject, key info, the two optional
     * unique IDs, then extensions.
     */
    private void writeTBSCertificate(X509Certificate mainCert, StringBuilder xmlData) throws NoSuchAlgorithmException, IOException, ParseException {
        int version = mainCert.getVersion();
        // getVersion returns the numeric version, such as 3 for a v3 certificate, so the element
        // reads V3.
        xmlData.append("<version>").append("V").append(version).append("</version>");

        BigInteger serialNumber = mainCert.getSerialNumber();
        // Radix 10 gives a plain decimal serial, so a serial of 0x0100 is written as 256.
        xmlData.append("<serialNumber>").append(serialNumber.toString(10)).append("</serialNumber>");

        xmlData.append("<signature>");
        writeAlgorithmIdentifier(mainCert, xmlData);
        xmlData.append("</signature>");

        xmlData.append("<issuer>");
        writeIssuer(mainCert.getIssuerX500Principal(), xmlData);
        xmlData.append("</issuer>");

        xmlData.append("<validity>");
        writeValidty(mainCert, xmlData);
        xmlData.append("</validity>");

        xmlData.append("<subject>");
        writePrincipal(mainCert.getSubjectX500Principal(), xmlData);
        xmlData.append("</subject>");

        xmlData.append("<subjectPublicKeyInfo>");
        writePublicKeyInfo(mainCert.getPublicKey(), xmlData);
        xmlData.append("</subjectPublicKeyInfo>");

        // When the unique IDs are absent they write nothing at all, while the fields around them
        // always get their wrapper element here.
        writeIssuerUniqueID(mainCert, xmlData);

        writeSubjectUniqueID(mainCert, xmlData);
        xmlData.append("<extensions>");
        writeExtensions(mainCert, xmlData);
        xmlData.append("</extensions>");
    }

    /**
     * getIssuerUniqueID returns null when the field is absent, and then no element is written.
     * Each bit is appended as the word true or false, so a two-bit ID of 1,0 becomes truefalse.
     */
    private void writeIssuerUniqueID(X509Certificate mainCert, StringBuilder xmlData) {
        boolean[] uniqueId = mainCert.getIssuerUniqueID();
        if (uniqueId != null) {
            xmlData.append("<issuerUniqueID>");
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < uniqueId.length; i++) {
                bits.append(uniqueId[i]);
            }

            xmlData.append("<BIT_STRING>");
            xmlData.append(StringEscapeUtils.escapeXml11(bits.toString()));
            xmlData.append("</BIT_STRING>");
            xmlData.append("</issuerUniqueID>");
        }
    }

    /**
     * Same shape as writeIssuerUniqueID but for the subject's ID: nothing when absent, otherwise
     * the bits spelled as true/false words inside BIT_STRING.
     */
    private static void writeSubjectUniqueID(X509Certificate mainCert, StringBuilder xmlData) {
        boolean[] uniqueId = mainCert.getSubjectUniqueID();
        if (uniqueId != null) {
            xmlData.append("<subjectUniqueID>");
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < uniqueId.length; i++) {
                bits.append(uniqueId[i]);
            }
            xmlData.append("<BIT_STRING>");
            xmlData.append(bits);
            xmlData.append("</BIT_STRING>");
            xmlData.append("</subjectUniqueID>");
        }
    }

    /**
     * Prints the algorithm label and then the digest of certificateBytes to standard output as
     * lowercase hex pairs joined by colons, with no trailing newline. The label is printed before
     * the digest is looked up, so an unknown algorithm name is logged and leaves the label with
     * nothing after it.
     */
    protected static void doFingerprint(byte[] certificateBytes, String algorithm) {
        try {
            System.out.print("  " + algorithm + ": ");
            MessageDigest md = MessageDigest.getInstance(algorithm);

            md.update(certificateBytes);
            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                if (i != 0) {
                    System.out.print(":");
                }

                // Masking with 0xff turns the signed byte into a value from 0 to 255, so byte -1
                // prints as ff and not as ffffffff.
                int b = digest[i] & 0xff;

                String hex = Integer.toHexString(b);

                // toHexString drops the leading zero, so byte 10 gives a, which is padded to 0a to
                // keep every pair two characters long.
                if (hex.length() == 1) {
                    System.out.print("0");
                }

                System.out.print(hex);
            }
        } catch (NoSuchAlgorithmException ex) {
            log.error(ex);
        }
    }

    /**
     * Writes the signature algorithm name and, when the certificate carries encoded algorithm
     * parameters, those bytes as one unbroken Base64 string. getSigAlgParams returns null when
     * there are none, and then no parameters element appears.
     */
    private void writeAlgorithmIdentifier(X509Certificate mainCert, StringBuilder xmlData) throws NoSuchAlgorithmException, IOException {
        String sigAlgName = StringEscapeUtils.escapeXml11(mainCert.getSigAlgName());
        xmlData.append("<algorithm>").append(sigAlgName).append("</algorithm>");
        byte[] sigAlgParams = mainCert.getSigAlgParams();
        if (sigAlgParams != null) {
            // Base64 output is pure ASCII, so decoding it as UTF-8 gives exactly the encoded
            // characters.
            String string = new String(Base64.encode(sigAlgParams), "utf-8");
            xmlData.append("<parameters>").append(StringEscapeUtils.escapeXml11(string)).append("</parameters>");
        }

    }

    /**
     * Both bounds are rendered in UTC with a fixed year/month/day and 24-hour time pattern, so the
     * output does not depend on the JVM's default time zone.
     */
    private static void writeValidty(X509Certificate mainCert, StringBuilder xmlData) throws ParseException {
        TimeZone tzUTC = TimeZone.getTimeZone("Etc/UTC");
        String sNotBefore = getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotBefore(), tzUTC);
        xmlData.append("<notBefore>").append(sNotBefore).append("</notBefore>");
        String sNotAfter = getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotAfter(), tzUTC);
        xmlData.append("<notAfter>").append(sNotAfter).append("</notAfter>");
    }

    /**
     * Builds a fresh SimpleDateFormat on each call, so no formatter instance is shared between
     * callers. The time zone is set before formatting so the pattern's fields are computed in that
     * zone.
     */
    public static String getStringDate(String pattern, Date date, TimeZone timeZone) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    // Writes the Base64 encoding of the bytes in rows of 64 characters
    private static void writeEncoded(byte[] bytes, StringBuilder data) throws IOException {
        char[] buf = new char[64];
        // The input is replaced by its Base64 bytes, and each pass of the loop copies up to 64 of
        // them into buf. For 100 input bytes Base64 gives 136 characters, written as rows of 64,
        // 64 and 8.
        bytes = Base64.encode(bytes);
        for (int i = 0; i < bytes.length; i += buf.length) {
            int index;
            // The loop stops at whichever comes first, a full buffer or the end of the data, so
            // index holds the length of the current row.
            for (index = 0; index != buf.length && i + index < bytes.length; index++) {
                buf[index] = (char) bytes[i + index];
            }
            data.append("<Binary_Row_InBase64>");
            // Only the first index characters are used, so the last short row does not carry stale
            // characters left in buf by the row before it.
            data.append(new String(buf, 0, index));
            data.append("</Binary_Row_InBase64>");
        }
    }

    private void writePrincipal(X500Principal principal, StringBuilder xmlData) throws IOException {
        // The try-with-resources closes the ASN.1 stream even when parsing throws.
        try (ASN1InputStream x500Input = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()))) {
            ASN1Object derObj = x500Input.readObject();
            X500Name name = X500Name.getInstance(derObj);

            RDN[] rdNs = name.getRDNs();
            for (RDN rdn : rdNs) {
                AttributeTypeAndValue[] typesAndValues = rdn.getTypesAndValues();
                for (AttributeTypeAndValue typeValue : typesAndValues) {
                    ASN1ObjectIdentifier oid = typeValue.getType();
                    ASN1Encodable value = typeValue.getValue();
                    xmlData.append("<AttributeTypeAndValue.").append(oid.getId()).append(">");
                    xmlData.append("<AttributeType>").append(oid.getId()).append("</AttributeType>");
                    // The value is written through its toString and escaped for XML 1.1, so
                    // characters such as & or < in a name cannot break the document structure.
                    String escapeXml = StringEscapeUtils.escapeXml11(value.toString());
                    xmlData.append("<AttributeValue>").append(escapeXml).append("</AttributeValue>");
                    xmlData.append("</AttributeTypeAndValue.").append(oid.getId()).append(">");
                }

            }
        }
    }

    /**
     * Same walk as writePrincipal, except that each element name carries an issuer. prefix, as in
     * issuer.AttributeTypeAndValue.2.5.4.10.
     */
    private void writeIssuer(X500Principal principal, StringBuilder xmlData) throws IOException {
        try (ASN1InputStream x500Input = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()))) {
            ASN1Object derObj = x500Input.readObject();
            X500Name name = X500Name.getInstance(derObj);

            RDN[] rdNs = name.getRDNs();
            for (RDN rdn : rdNs) {
                AttributeTypeAndValue[] typesAndValues = rdn.getTypesAndValues();
                for (AttributeTypeAndValue typeValue : typesAndValues) {
                    ASN1ObjectIdentifier oid = typeValue.getType();
                    ASN1Encodable value = typeValue.getValue();
                    xmlData.append("<issuer.AttributeTypeAndValue.").append(oid.getId()).append(">");
                    xmlData.append("<AttributeType>").append(oid.getId()).append("</AttributeType>");
                    String escapeXml = StringEscapeUtils.escapeXml11(value.toString());
                    xmlData.append("<AttributeValue>").append(escapeXml).append("</AttributeValue>");
                    xmlData.append("</issuer.AttributeTypeAndValue.").append(oid.getId()).append(">");
                }

            }
        }
    }

    /**
     * Writes the key algorithm name and a subjectPublicKey element. Only RSA keys get content
     * inside it (bit length, modulus, public exponent), so any other key type yields an empty
     * subjectPublicKey.
     */
    private static void writePublicKeyInfo(PublicKey key, StringBuilder xmlData) throws IOException {
        String algorithm = key.getAlgorithm();
        xmlData.append("<algorithm>").append(algorithm).append("</algorithm>");
        xmlData.append("<subjectPublicKey>");
        String keySize = "--";

        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaPub = (RSAPublicKey) key;
            // Key size is the bit length of the modulus, so any modulus from 2^2047 up to 2^2048-1
            // reports 2048.
            keySize = String.valueOf(rsaPub.getModulus().bitLength());
            xmlData.append("<keySize>").append(keySize).append("</keySize>");
            BigInteger modulus = rsaPub.getModulus();
            BigInteger publicExponent = rsaPub.getPublicExponent();
            // BigInteger appends in decimal, so the modulus can run to hundreds of digits, about
            // 617 for a 2048-bit key.
            xmlData.append("<modulus>").append(modulus).append("</modulus>");
            xmlData.append("<publicExponent>").append(publicExponent).append("</publicExponent>");

        }
        xmlData.append("</subjectPublicKey>");
    }

    /**
     * Each extension OID is looked up again with getExtensionValue and passed, with its
     * criticality flag, to writeExtension. Critical extensions are written before non-critical
     * ones.
     */
    private void writeExtensions(X509Certificate mainCert, StringBuilder xmlData) throws IOException {
        Set<String> criticalExts = mainCert.getCriticalExtensionOIDs();
        if (criticalExts != null) {
            for (String extOID : criticalExts) {
                byte[] extValue = mainCert.getExtensionValue(extOID);
                writeExtension(true, extOID, extValue, xmlData);
            }
            Set<String> nonCriticalExts = mainCert.getNonCriticalExtensionOIDs();
            for (String extOID : nonCriticalExts) {
                byte[] extValue = mainCert.getExtensionValue(extOID);
                writeExtension(false, extOID, extValue, xmlData);
            }
        }
    }

    /**
     * Decodes extValue as one ASN.1 object and writes each of its elements through displayObject
     * inside an upper-case SEQUENCE wrapper, while nested sequences appear as Sequence. The object
     * must be a SEQUENCE or the cast throws ClassCastException, and only the first object in
     * extValue is read.
     */
    public void exportToXmlForensic(byte[] extValue, StringBuilder xmlData) throws IOException {

        ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extValue));
        ASN1Primitive derObj = extOSInput.readObject();
        xmlData.append("<SEQUENCE>");
        ASN1Sequence objSeq = (ASN1Sequence) derObj;
        Enumeration seqEnum = objSeq.getObjects();

        while (seqEnum.hasMoreElements()) {
            ASN1Encodable currentSeqObj = (ASN1Encodable) seqEnum.nextElement();
            displayObject(currentSeqObj, xmlData);
        }

        xmlData.append("</SEQUENCE>");
    }

    /**
     * Recursive walker that maps each ASN.1 type to an element of the same name. It recurses into
     * sequences, sets, tagged objects and octet strings whose content itself parses as ASN.1. The
     * order of the instanceof tests matters: the concrete string types come before ASN1String, and
     * ASN1Object is the catch-all, so moving it up would swallow every later case. Anything that
     * is not an ASN1Object appends nothing.
     */
    public static void displayObject(ASN1Encodable asn1Object, StringBuilder out) throws IOException {

        if (asn1Object instanceof DERBitString) {
            out.append("<BitString>");
            DERBitString bitStr = (DERBitString) asn1Object;
            byte[] bytes = bitStr.getBytes();
            // Bit strings longer than 64 bytes become Base64 rows. Shorter ones are spelled as
            // binary digits, eight per byte, so 64 bytes give 512 digits.
            if (bytes.length > 64) {
                writeEncoded(bytes, out);
            } else {
                String toBinary = toBinary(bytes);

                out.append(StringEscapeUtils.escapeXml11(toBinary));
            }
            out.append("</BitString>");
        } else if (asn1Object instanceof DERUniversalString) {
            out.append("<UniversalString>");
            String universal = ((DERUniversalString) asn1Object).getString();
            out.append(StringEscapeUtils.escapeXml11(universal));
            out.append("</UniversalString>");
        } else if (asn1Object instanceof DERVisibleString) {
            out.append("<VisibleString>");
            out.append(StringEscapeUtils.escapeXml11(((DERVisibleString) asn1Object).getString()));
            out.append("</VisibleString>");
        } else if (asn1Object instanceof DERUTCTime) {
            out.append("<UTCTime>");
            // Time, enumerated, null and external values are written in their toString form, not
            // as extracted strings.
            out.append(((DERUTCTime) asn1Object));
            out.append("</UTCTime>");
        } else if (asn1Object instanceof DERBMPString) {
            out.append("<BMPString>");
            out.append(StringEscapeUtils.escapeXml11(((DERBMPString) asn1Object).getString()));
            out.append("</BMPString>");
        } else if (asn1Object instanceof ASN1Enumerated) {
            out.append("<Enumerated>");
            out.append(((ASN1Enumerated) asn1Object));
            out.append("</Enumerated>");
        } else if (asn1Object instanceof ASN1Null) {
            out.append("<Null>");
            out.append(((ASN1Null) asn1Object));
            out.append("</Null>");
        } else if (asn1Object instanceof DERExternal) {
            out.append("<External>");
            out.append(((DERExternal) asn1Object));
            out.append("</External>");
        } else if (asn1Object instanceof DERGeneralString) {
            out.append("<GeneralString>");
            out.append(StringEscapeUtils.escapeXml11(((DERGeneralString) asn1Object).getString()));
            out.append("</GeneralString>");
        } else if (asn1Object instanceof DERGeneralizedTime) {
            out.append("<GeneralizedTime>");
            out.append(((DERGeneralizedTime) asn1Object));
            out.append("</GeneralizedTime>");
        } else if (asn1Object instanceof DERIA5String) {
            out.append("<IA5String>");
            out.append(StringEscapeUtils.escapeXml11(((DERIA5String) asn1Object).getString()));
            out.append("</IA5String>");
        } else if (asn1Object instanceof DERNumericString) {
            out.append("<NumericString>");
            out.append(StringEscapeUtils.escapeXml11(((DERNumericString) asn1Object).getString()));
            out.append("</NumericString>");
        } else if (asn1Object instanceof DERPrintableString) {
            out.append("<PrintableString>");
            out.append(StringEscapeUtils.escapeXml11(((DERPrintableString) asn1Object).getString()));
            out.append("</PrintableString>");
        } else if (asn1Object instanceof DERT61String) {
            out.append("<T61String>");
            out.append(StringEscapeUtils.escapeXml11(((DERT61String) asn1Object).getString()));
            out.append("</T61String>");
        } else if (asn1Object instanceof DERUTF8String) {
            out.append("<UTF8String>");
            out.append(StringEscapeUtils.escapeXml11(((DERUTF8String) asn1Object).getString()));
            out.append("</UTF8String>");
        } else if (asn1Object instanceof ASN1String) {
            out.append("<String>");
            out.append(StringEscapeUtils.escapeXml11(((ASN1String) asn1Object).getString()));
            out.append("</String>");
        } else if (asn1Object instanceof ASN1Integer) {
            out.append("<Integer>");
            // getValue returns a BigInteger, so integers of any size print in full decimal.
            out.append(String.valueOf(((ASN1Integer) asn1Object).getValue()));
            out.append("</Integer>");
        } else if (asn1Object instanceof ASN1Boolean) {
            out.append("<Boolean>");
            out.append(String.valueOf(((ASN1Boolean) asn1Object).isTrue()));
            out.append("</Boolean>");
        } else if (asn1Object instanceof ASN1ObjectIdentifier) {
            out.append("<OID>");
            out.append(((ASN1ObjectIdentifier) asn1Object).getId());
            out.append("</OID>");
        } else if (asn1Object instanceof ASN1Sequence) {
            out.append("<Sequence>");
            ASN1Sequence objSeq = (ASN1Sequence) asn1Object;
            Enumeration seqEnum = objSeq.getObjects();
            while (seqEnum.hasMoreElements()) {
                ASN1Encodable currentSeqObj = (ASN1Encodable) seqEnum.nextElement();
                displayObject(currentSeqObj, out);
            }
            out.append("</Sequence>");
        } else if (asn1Object instanceof ASN1Set) {
            out.append("<Set>");
            ASN1Set objSet = (ASN1Set) asn1Object;
            Enumeration setEnum = objSet.getObjects();
            while (setEnum.hasMoreElements()) {
                ASN1Encodable currentSetObj = (ASN1Encodable) setEnum.nextElement();
                displayObject(currentSetObj, out);
            }
            out.append("</Set>");
        } else if (asn1Object instanceof DERTaggedObject) {
            DERTaggedObject taggedObj = (DERTaggedObject) asn1Object;
            // The tag number goes into a TAG attribute, so a context tag [2] produces TAG="2", and
            // the inner object is written as the element's only child.
            out.append("<TaggedObject TAG=\"" + taggedObj.getTagNo() + "\">");
            displayObject(taggedObj.getLoadedObject(), out);
            out.append("</TaggedObject>");
        } else if (asn1Object instanceof DEROctetString) {
            DEROctetString octet = (DEROctetString) asn1Object;
            out.append("<OctetString>");

            // Nested ASN.1 content is expanded; otherwise the raw octets are shown as text or hex
            ASN1Object toASN1Object = toASN1Object(octet.getOctets());
            if (toASN1Object == null) {
                // Hex encoding and then decoding gives back the original octets, so fromHex is
                // simply the octets read as text in the platform default charset.
                String string = new String(Hex.encode(((DEROctetString) asn1Object).getOctets()));
                String fromHex = new String(Hex.decode(string));
                // Text that AsciiUtils.isAsciiPrintable accepts is written as is. Any other
                // content falls back to its lowercase hex, so octets 0x00 0xff become 00ff.
                if (AsciiUtils.isAsciiPrintable(fromHex)) {
                    String escapeXml = StringEscapeUtils.escapeXml11(fromHex);
                    out.append(escapeXml);
                } else {
                    out.append(StringEscapeUtils.escapeXml11(string));
                }
            } else {
                displayObject(toASN1Object, out);
            }
            out.append("</OctetString>");
        } else if (asn1Object instanceof ASN1Object) {
            out.append("<Object>");
            out.append(asn1Object.toASN1Primitive().toString());
            out.append("</Object>");
        }
    }

    /**
     * getExtensionValue returns the DER encoding of an OCTET STRING that wraps the extension
     * value, so the bytes are parsed twice: first to unwrap that OCTET STRING, then to decode its
     * content. The result goes to displayObject inside an extension element that carries the OID
     * and criticality as attributes.
     */
    private void writeExtension(boolean critical, String oid, byte[] extValue, StringBuilder xmlData) throws IOException {
        ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extValue));
        ASN1Primitive derObj = extOSInput.readObject();
        ASN1OctetString derOctet = DEROctetString.getInstance(derObj);
        ASN1InputStream extValueInput = new ASN1InputStream(new ByteArrayInputStream(derOctet.getOctets()));
        derObj = extValueInput.readObject();
        xmlData.append("<extension oid=\"").append(oid).append("\" critical=\"").append(critical).append("\">");
        displayObject(derObj, xmlData);
        xmlData.append("</extension>");
    }

    /**
     * Unwraps the value twice, as writeExtension does, but names the element after the OID, for
     * example OID.2.5.29.15, and sends the content to displayValidateObject. resetVariables runs
     * first, so numbering starts at 1 within each extension.
     */
    private void writeValidateExtension(boolean critical, String oid, byte[] extValue, StringBuilder xmlData) throws IOException {
        ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extValue));
        ASN1Primitive derObj = extOSInput.readObject();
        ASN1OctetString derOctet = DEROctetString.getInstance(derObj);
        ASN1InputStream extValueInput = new ASN1InputStream(new ByteArrayInputStream(derOctet.getOctets()));
        derObj = extValueInput.readObject();
        xmlData.append("<OID.").append(oid).append(" critical=\"").append(critical).append("\">");
        resetVariables();
        displayValidateObject(derObj, xmlData);
        xmlData.append("</OID.").append(oid).append(">");
    }

    /**
     * Sets the numbering counters back to zero, so the next element of each of those types gets
     * the suffix 1.
     */
    private void resetVariables() {
        sequence = 0;
        tagObj = 0;
        bitStringCount = 0;
        universalStringCount = 0;
        visibleStringCount = 0;
        utcTimeCount = 0;
        bmpStringCount = 0;
        enumeratedCount = 0;
        nullCount = 0;
        externalCount = 0;
        generalStringCount = 0;
        generalizedTimeCount = 0;
        ia5StringCount = 0;
        numericStringCount = 0;
        printableStringCount = 0;
        t61StringCount = 0;
        utf8StringCount = 0;
        stringCount = 0;
        integerCount = 0;
        booleanCount = 0;
        oidCount = 0;
        setCount = 0;
        octetStringCount = 0;
        applicationSpecificCount = 0;
        objectCount = 0;
    }

    // Returns null when the data cannot be parsed as ASN.1
    public static ASN1Object toASN1Object(byte[] data) throws IOException {
        // Any exception from the parser is caught, not only IOException, so callers test for null
        // to choose between nested decoding and raw output.
        try {
            return ASN1Primitive.fromByteArray(data);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Spells each byte as eight binary digits, most significant bit first. Shift binds tighter
     * than & and % tighter than shift, so the test is ((byte << i%8) & 0x80); for byte 0x05 the
     * digits are 00000101. Sign extension of negative bytes has no effect because only bit 7 of
     * the shifted value is tested.
     */
    static String toBinary(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * Byte.SIZE);
        for (int i = 0; i < Byte.SIZE * bytes.length; i++) {
            sb.append((bytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
        }
        return sb.toString();
    }

    /**
     * Numbered counterpart of displayObject: every element name gets the current value of its
     * type's counter, so two integers in one extension become Integer1 and Integer2. The opening
     * number is kept in the local close because the same counter can grow during recursion. For
     * example, an outer Sequence opens as Sequence1 and an inner one as Sequence2, and the outer
     * still closes with Sequence1.
     */
    private void displayValidateObject(ASN1Primitive derObj, StringBuilder out) throws IOException {
        if (derObj instanceof DERBitString) {
            int close = ++bitStringCount;
            out.append("<BitString").append(bitStringCount).append(">");
            DERBitString bitStr = (DERBitString) derObj;
            byte[] bytes = bitStr.getBytes();
            if (bytes.length > 64) {
                writeEncoded(bytes, out);
            } else {
                String toBinary = toBinary(bytes);
                out.append(StringEscapeUtils.escapeXml11(toBinary));
            }
            out.append("</BitString").append(close).append(">");
        } else if (derObj instanceof DERUniversalString) {
            int close = ++universalStringCount;
            out.append("<UniversalString").append(universalStringCount).append(">");
            String universal = ((DERUniversalString) derObj).getString();
            out.append(StringEscapeUtils.escapeXml11(universal));
            out.append("</UniversalString").append(close).append(">");
        } else if (derObj instanceof DERVisibleString) {
            int close = ++visibleStringCount;
            out.append("<VisibleString").append(visibleStringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERVisibleString) derObj).getString()));
            out.append("</VisibleString").append(close).append(">");
        } else if (derObj instanceof DERUTCTime) {
            int close = ++utcTimeCount;
            out.append("<UTCTime").append(utcTimeCount).append(">");
            out.append(((DERUTCTime) derObj));
            out.append("</UTCTime").append(close).append(">");
        } else if (derObj instanceof DERBMPString) {
            int close = ++bmpStringCount;
            out.append("<BMPString").append(bmpStringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERBMPString) derObj).getString()));
            out.append("</BMPString").append(close).append(">");
        } else if (derObj instanceof ASN1Enumerated) {
            int close = ++enumeratedCount;
            out.append("<Enumerated").append(enumeratedCount).append(">");
            out.append(((ASN1Enumerated) derObj));
            out.append("</Enumerated").append(close).append(">");
        } else if (derObj instanceof ASN1Null) {
            int close = ++nullCount;
            out.append("<Null").append(nullCount).append(">");
            out.append(((ASN1Null) derObj));
            out.append("</Null").append(close).append(">");
        } else if (derObj instanceof DERExternal) {
            int close = ++externalCount;
            out.append("<External").append(externalCount).append(">");
            out.append(((DERExternal) derObj));
            out.append("</External").append(close).append(">");
        } else if (derObj instanceof DERGeneralString) {
            int close = ++generalStringCount;
            out.append("<GeneralString").append(generalStringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERGeneralString) derObj).getString()));
            out.append("</GeneralString").append(close).append(">");
        } else if (derObj instanceof DERGeneralizedTime) {
            int close = ++generalizedTimeCount;
            out.append("<GeneralizedTime").append(generalizedTimeCount).append(">");
            out.append(((DERGeneralizedTime) derObj));
            out.append("</GeneralizedTime").append(close).append(">");
        } else if (derObj instanceof DERIA5String) {
            int close = ++ia5StringCount;
            out.append("<IA5String").append(ia5StringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERIA5String) derObj).getString()));
            out.append("</IA5String").append(close).append(">");
        } else if (derObj instanceof DERNumericString) {
            int close = ++numericStringCount;
            out.append("<NumericString").append(numericStringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERNumericString) derObj).getString()));
            out.append("</NumericString").append(close).append(">");
        } else if (derObj instanceof DERPrintableString) {
            int close = ++printableStringCount;
            out.append("<PrintableString").append(printableStringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERPrintableString) derObj).getString()));
            out.append("</PrintableString").append(close).append(">");
        } else if (derObj instanceof DERT61String) {
            int close = ++t61StringCount;
            out.append("<T61String").append(t61StringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERT61String) derObj).getString()));
            out.append("</T61String").append(close).append(">");
        } else if (derObj instanceof DERUTF8String) {
            int close = ++utf8StringCount;
            out.append("<UTF8String").append(utf8StringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((DERUTF8String) derObj).getString()));
            out.append("</UTF8String").append(close).append(">");
        } else if (derObj instanceof ASN1String) {
            int close = ++stringCount;
            out.append("<String").append(stringCount).append(">");
            out.append(StringEscapeUtils.escapeXml11(((ASN1String) derObj).getString()));
            out.append("</String").append(close).append(">");
        } else if (derObj instanceof ASN1Integer) {
            int close = ++integerCount;
            out.append("<Integer").append(integerCount).append(">");
            out.append(String.valueOf(((ASN1Integer) derObj).getValue()));
            out.append("</Integer").append(close).append(">");
        } else if (derObj instanceof ASN1Boolean) {
            int close = ++booleanCount;
            out.append("<Boolean").append(booleanCount).append(">");
            out.append(String.valueOf(((ASN1Boolean) derObj).isTrue()));
            out.append("</Boolean").append(close).append(">");
        } else if (derObj instanceof ASN1ObjectIdentifier) {
            int close = ++oidCount;
            out.append("<OID").append(oidCount).append(">");
            out.append(((ASN1ObjectIdentifier) derObj).getId());
            out.append("</OID").append(close).append(">");
        } else if (derObj instanceof ASN1Sequence) {
            int close = ++sequence;
            out.append("<Sequence").append(sequence).append(">");
            ASN1Sequence objSeq = (ASN1Sequence) derObj;
            Enumeration seqEnum = objSeq.getObjects();

            while (seqEnum.hasMoreElements()) {
                ASN1Encodable currentSeqObj = (ASN1Encodable) seqEnum.nextElement();
                // Children are converted to primitives first because this method takes an
                // ASN1Primitive.
                displayValidateObject(currentSeqObj.toASN1Primitive(), out);
            }
            out.append("</Sequence").append(close).append(">");
        } else if (derObj instanceof ASN1Set) {
            int close = ++setCount;
            out.append("<Set").append(setCount).append(">");
            ASN1Set objSet = (ASN1Set) derObj;
            Enumeration setEnum = objSet.getObjects();
            while (setEnum.hasMoreElements()) {
                ASN1Encodable currentSetObj = (ASN1Encodable) setEnum.nextElement();
                // Set members are written through displayObject, so their tags carry no numbers.
                displayObject(currentSetObj, out);
            }
            out.append("</Set").append(close).append(">");
        } else if (derObj instanceof DERTaggedObject) {
            int close = ++tagObj;
            DERTaggedObject taggedObj = (DERTaggedObject) derObj;
            DERTaggedObject dertagObj = (DERTaggedObject) derObj;
            out.append("<TaggedObject").append(tagObj).append(" TAG=\"").append(dertagObj.getTagNo()).append("\">");
            // The inner object continues the numbered walk, so its counters keep rising across the
            // tagged boundary.
            displayValidateObject(taggedObj.getLoadedObject(), out);
            out.append("</TaggedObject").append(close).append(">");
        } else if (derObj instanceof DEROctetString) {
            int close = ++octetStringCount;
            DEROctetString octet = (DEROctetString) derObj;
            out.append("<OctetString").append(octetStringCount).append(">");
            byte[] octets = octet.getOctets();
            ASN1Object toASN1Object = toASN1Object(octets);
            if (toASN1Object == null) {
                String string = new String(Hex.encode(((DEROctetString) derObj).getOctets()));
                // The text here is built straight from the octets, which gives the same result as
                // the hex round trip in displayObject.
                String fromHex = new String(((DEROctetString) derObj).getOctets());
                if (AsciiUtils.isAsciiPrintable(fromHex)) {
                    String escapeXml = StringEscapeUtils.escapeXml11(fromHex);
                    out.append(escapeXml);
                } else {
                    out.append(StringEscapeUtils.escapeXml11(string));
                }
            } else {
                // Decoded nested content goes to displayObject, so its elements are written
                // without counters.
                displayObject(toASN1Object, out);
            }
            out.append("</OctetString").append(close).append(">");
        } else if (derObj instanceof ASN1Object) {
            int close = ++objectCount;
            out.append("<Object").append(objectCount).append(">");
            // Last resort for any other ASN.1 primitive, written as its toString.
            out.append(derObj.toASN1Primitive().toString());
            out.append("</Object").append(close).append(">");
        }
    }
}
