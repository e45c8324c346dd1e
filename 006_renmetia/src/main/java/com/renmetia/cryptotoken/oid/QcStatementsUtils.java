/*
 * Builds, reads and rewrites the QCStatements extension of X.509 certificates using Bouncy Castle
 * ASN.1 types. To generate it, getQcStatementsValue calls getQcStatements, which picks statements
 * from the profile, the key-storage flags and QcStatementsInfo, and then getQcStatementValue wraps
 * them in a DERSequence. To read it, the checkQc methods go through checkQcOid, which unwraps a
 * certificate's extension bytes and hands the sequence to a matcher, usually qcMatch over
 * listQcStatements with one of the public predicates. fixQcStatements rewrites an existing
 * sequence through transformQcStatements. Two static flags, shared by all callers in the JVM, are
 * read by getQcpOid when it builds a QcpPolicy.
 */
package com.renmetia.cryptotoken.oid;

import com.renmetia.cert.utils.CertType;
import com.renmetia.cryptotoken.qc.QcStatementsOID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;

public class QcStatementsUtils {

    /**
     * Static and shared process-wide: each getQcpOid call passes the current values into a new
     * QcpPolicy, so a setter call changes the result for every later caller. The defaults
     * false/true match QcpPolicy's one-argument constructor.
     */
    private static boolean qcNaturalRepresentanteSoftware = false;
    private static boolean qcNaturalRepresentanteQscd = true;

    /**
     * Either of two statement IDs counts as the secure-device statement, and qcMatch returns
     * whichever ID the first matching statement carries.
     */
    public static final Predicate<org.bouncycastle.asn1.x509.qualified.QCStatement> isQcSSCD = qc -> (qc.getStatementId().equals(QcStatementsOID.qcp_public_with_sscd) || qc.getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD));
    /**
     * Requires both the QcType ID and statement info that validateQcType accepts, so a bare or
     * malformed QcType statement does not match.
     */
    public static final Predicate<org.bouncycastle.asn1.x509.qualified.QCStatement> isQcType = qc -> (qc.getStatementId().equals(QcStatementsOID.id_etsi_qcs_QcType) && validateQcType(qc));
    public static final Predicate<org.bouncycastle.asn1.x509.qualified.QCStatement> isQcCompliance = qc -> qc.getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance);

    /**
     * A null predicate keeps every element that decodes to a statement.
     */
    public static List<org.bouncycastle.asn1.x509.qualified.QCStatement> listQcStatements(ASN1Sequence qcStatementsValue) {
        return listQcStatements(qcStatementsValue, null);
    }

    /**
     * Walks the sequence in order, converting each SEQUENCE element with QCStatement.getInstance
     * and keeping it when the predicate is null or accepts it. Elements already held as
     * QCStatement objects are kept as they are, and others are skipped, so an empty or
     * unrecognised input gives an empty list, never null.
     */
    public static List<org.bouncycastle.asn1.x509.qualified.QCStatement> listQcStatements(ASN1Sequence qcStatementsValue, Predicate<org.bouncycastle.asn1.x509.qualified.QCStatement> checkFunction) {

        ArrayList<org.bouncycastle.asn1.x509.qualified.QCStatement> qcs = new ArrayList<>();

        {
            Enumeration<Object> objects = qcStatementsValue.getObjects();
            while (objects.hasMoreElements()) {

                Object o = (ASN1Object) objects.nextElement();
                if (o instanceof ASN1Sequence) {
                    o = org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(o);
                }

                if ((o instanceof org.bouncycastle.asn1.x509.qualified.QCStatement)) {

                    org.bouncycastle.asn1.x509.qualified.QCStatement qc = (org.bouncycastle.asn1.x509.qualified.QCStatement) o;
                    if (checkFunction == null || checkFunction.test(qc)) {
                        qcs.add(qc);
                    }
                }
            }
        }

        return qcs;

    }

    /**
     * Decodes elements the same way as listQcStatements but maps each statement through the
     * operator instead of filtering; a null operator keeps statements unchanged, input order is
     * preserved, and a null returned by the operator is added to the list as is.
     */
    public static List<org.bouncycastle.asn1.x509.qualified.QCStatement> transformQcStatements(ASN1Sequence qcStatementsValue, UnaryOperator<org.bouncycastle.asn1.x509.qualified.QCStatement> transformFunction) {

        List<org.bouncycastle.asn1.x509.qualified.QCStatement> qcs = new ArrayList<>();

        {
            Enumeration<Object> objects = qcStatementsValue.getObjects();
            while (objects.hasMoreElements()) {

                Object o = (ASN1Object) objects.nextElement();
                if (o instanceof ASN1Sequence) {
                    o = org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(o);
                }

                if ((o instanceof org.bouncycastle.asn1.x509.qualified.QCStatement)) {

                    org.bouncycastle.asn1.x509.qualified.QCStatement qc = (org.bouncycastle.asn1.x509.qualified.QCStatement) o;
                    if (transformFunction != null) {
                        qc = transformFunction.apply(qc);
                    }
                    qcs.add(qc);
                }
            }
        }

        return qcs;

    }

    /**
     * Does not return null, because getQcStatements always includes the PKIX syntax statement.
     */
    public static ASN1Sequence getQcStatementsValue(ProfilePolicy profile, boolean hsm, QcStatementsInfo qcInfo, boolean isCentralized) {

        List<org.bouncycastle.asn1.x509.qualified.QCStatement> qcs = getQcStatements(profile, hsm, qcInfo, isCentralized);
        return getQcStatementValue(qcs);
    }

    /**
     * Returns null rather than an empty SEQUENCE when the list is empty; statements are encoded in
     * list order, so callers who need sorted output must sort first.
     */
    public static ASN1Sequence getQcStatementValue(List<org.bouncycastle.asn1.x509.qualified.QCStatement> qcs) {

        if (!qcs.isEmpty()) {

            ASN1EncodableVector vec = new ASN1EncodableVector();
            qcs.forEach(vec::add);
            return new DERSequence(vec);
        }

        return null;

    }

    /**
     * Assembles the statements for a new certificate. profile is dereferenced on every path, and
     * so is qcInfo from the retention check onward, so neither may be null. The list is sorted at
     * the end, so the order of the add calls below does not affect the encoding.
     */
    public static List<org.bouncycastle.asn1.x509.qualified.QCStatement> getQcStatements(ProfilePolicy profile, boolean hsm, QcStatementsInfo qcInfo, boolean isCentralized) {

        ArrayList<org.bouncycastle.asn1.x509.qualified.QCStatement> qcs = new ArrayList<>();

        {
            // Added unconditionally, which keeps the result non-empty.
            ASN1ObjectIdentifier pkixQcSyntax = RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2;
            org.bouncycastle.asn1.x509.qualified.QCStatement syntax = new org.bouncycastle.asn1.x509.qualified.QCStatement(pkixQcSyntax);
            qcs.add(syntax);
        }

        // Needs key storage in an HSM or a central service, and also a profile for which isQSCD or
        // isCentral holds. For example, hsm=true with a profile that is neither adds nothing.
        if ((isCentralized || hsm) && (ProfilePolicy.isQSCD(profile) || ProfilePolicy.isCentral(profile))) {

            org.bouncycastle.asn1.x509.qualified.QCStatement qc = new org.bouncycastle.asn1.x509.qualified.QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD);
            qcs.add(qc);

        }

        // Signature and seal certificates get a QcType statement whose info is a one-OID sequence;
        // other certificate types get none.
        CertType certType = profile.getCertType();
        if (certType == CertType.signature) {
            org.bouncycastle.asn1.x509.qualified.QCStatement qc = buildQcTypeStruct(QcStatementsOID.id_etsi_qct_esign);
            qcs.add(qc);

        } else if (certType == CertType.seal) {
            org.bouncycastle.asn1.x509.qualified.QCStatement qc = buildQcTypeStruct(QcStatementsOID.id_etsi_qct_eseal);
            qcs.add(qc);
        }

        // Centralized issuance forces QcCompliance for every certificate type; otherwise both the
        // qcInfo flag and a signature or seal type are required.
        if (isCentralized || (qcInfo.isQcCompliance() && (certType == CertType.signature || certType == CertType.seal))) {

            org.bouncycastle.asn1.x509.qualified.QCStatement qc = new org.bouncycastle.asn1.x509.qualified.QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance);
            qcs.add(qc);

        }

        // The retention period arrives as a decimal string, and Integer.parseInt throws
        // NumberFormatException on non-numeric text, which aborts the whole build.
        if (qcInfo.getQcRetentionPeriod() != null) {
            ASN1Integer years = new ASN1Integer(Integer.parseInt(qcInfo.getQcRetentionPeriod()));

            org.bouncycastle.asn1.x509.qualified.QCStatement qc = new org.bouncycastle.asn1.x509.qualified.QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod, years);
            qcs.add(qc);
        }

        if (certType == CertType.signature) {

            // The limit value is added only when currency, amount and exponent are all present; it
            // encodes amount × 10^exponent, so base "5" and exponent "3" mean 5000 in that
            // currency.
            if (qcInfo.getMoney() != null && qcInfo.getQcBase() != null && qcInfo.getQcExp() != null) {
                int limit = Integer.parseInt(qcInfo.getQcBase());
                int exponent = Integer.parseInt(qcInfo.getQcExp());
                MonetaryValue value = new MonetaryValue(new Iso4217CurrencyCode(qcInfo.getMoney()), limit, exponent);

                org.bouncycastle.asn1.x509.qualified.QCStatement qc = new org.bouncycastle.asn1.x509.qualified.QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue, value);
                qcs.add(qc);
            }

            // Every signature certificate gets the natural-person semantics statement, with no
            // statement info, whether or not a limit was added.
            org.bouncycastle.asn1.x509.qualified.QCStatement qc = new org.bouncycastle.asn1.x509.qualified.QCStatement(QcStatementsOID.semanticsIdNatural);
            qcs.add(qc);

        } else if (ProfilePolicy.isQSealAP(profile)) {

            // Only non-signature profiles that isQSealAP accepts get the fixed PDS statement.
            org.bouncycastle.asn1.x509.qualified.QCStatement qc = getQcPDS();
            qcs.add(qc);
        }

        // Needs both a PSD2 seal profile and PSD2 data in qcInfo; a PSD2 profile without that data
        // omits the statement without error.
        if (ProfilePolicy.isQSealPSD2(profile) && qcInfo.getPsd2Info() != null) {

            org.bouncycastle.asn1.x509.qualified.QCStatement psd2 = getQcPSD2(qcInfo.getPsd2Info().getRolesMap(), qcInfo.getPsd2Info().getNameNCA(), qcInfo.getPsd2Info().getCountryCode(), qcInfo.getPsd2Info().getIdNCA());
            qcs.add(psd2);
        }

        // Compares dotted OID strings character by character rather than arc by arc, so "1.10"
        // sorts before "1.2".
        Collections.sort(qcs, (o1, o2) -> o1.getStatementId().getId().compareTo(o2.getStatementId().getId()));

        return qcs;
    }

    /**
     * Wraps a QcType value OID in a single-element SEQUENCE under the QcType statement ID, which
     * is the shape validateQcType accepts.
     */
    private static org.bouncycastle.asn1.x509.qualified.QCStatement buildQcTypeStruct(ASN1ObjectIdentifier id_etsi_qct) {

        ASN1Encodable seq = new DERSequence(id_etsi_qct);
        return new org.bouncycastle.asn1.x509.qualified.QCStatement(QcStatementsOID.id_etsi_qcs_QcType, seq);

    }

    /**
     * A statement whose own ID is an eSeal, web or eSign type OID is rebuilt as a proper QcType
     * statement carrying that OID. Any PDS statement is replaced by the fixed one from getQcPDS,
     * so its old locations are dropped. Other statements pass through, order is kept, and an empty
     * result gives null.
     */
    public static ASN1Sequence fixQcStatements(ASN1Sequence qcStatementsValue) {

        List<org.bouncycastle.asn1.x509.qualified.QCStatement> listQcStatements = transformQcStatements(qcStatementsValue, qc -> {

            String id = qc.getStatementId().getId();

            if (id.equals(QcStatementsOID.id_etsi_qct_eseal.getId()) || id.equals(QcStatementsOID.id_etsi_qct_web.getId()) || id.equals(QcStatementsOID.id_etsi_qct_esign.getId())) {

                // Recreates the same OID from its dotted string.
                return buildQcTypeStruct(new ASN1ObjectIdentifier(id));
            } else if (id.equals(QcStatementsOID.QcPDS.getId())) {
                return getQcPDS();
            }

            return qc;
        });

        return getQcStatementValue(listQcStatements);
    }

    /**
     * Accepts only a SEQUENCE holding exactly one element that is one of the three type OIDs. An
     * empty sequence, extra elements, a non-OID element or non-sequence info all give false.
     */
    private static boolean validateQcType(org.bouncycastle.asn1.x509.qualified.QCStatement qc) {

        if (qc.getStatementInfo() instanceof ASN1Sequence) {

            ASN1Sequence seq = (ASN1Sequence) qc.getStatementInfo();
            // The hasMoreElements check rules out an empty sequence before Collections.list counts
            // the elements.
            if (seq.getObjects().hasMoreElements() && Collections.list(seq.getObjects()).size() == 1) {

                // getObjects returns a fresh enumeration on each call, so each nextElement here
                // reads the first element again.
                if (seq.getObjects().nextElement() instanceof ASN1ObjectIdentifier) {
                    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjects().nextElement();

                    if (oid.getId().equals(QcStatementsOID.id_etsi_qct_eseal.getId()) || oid.getId().equals(QcStatementsOID.id_etsi_qct_web.getId()) || oid.getId().equals(QcStatementsOID.id_etsi_qct_esign.getId())) {
                        return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * Returns the QcCompliance ID when the certificate carries that statement, otherwise null.
     */
    public static ASN1ObjectIdentifier checkQcCompliance(X509Certificate cert) throws IOException {
        return checkQc(cert, isQcCompliance);
    }

    /**
     * Delegates to the sequence overload, so a secure-device statement alone gives null unless a
     * valid QcType is also present.
     */
    public static ASN1ObjectIdentifier checkQcSSCD(X509Certificate cert) throws IOException {

        return checkQcOid(cert, QcStatementsUtils::checkQcSSCD);
    }

    /**
     * Returns the inner type OID of the first statement that isQcType accepts, or null when there
     * is none or the extension is absent.
     */
    public static ASN1ObjectIdentifier checkQcType(X509Certificate cert) throws IOException {

        return checkQcOid(cert, qcStatementsValue -> {

            List<org.bouncycastle.asn1.x509.qualified.QCStatement> listQcStatements = QcStatementsUtils.listQcStatements(qcStatementsValue, isQcType);

            if (listQcStatements.isEmpty()) {
                return null;
            }
            org.bouncycastle.asn1.x509.qualified.QCStatement qcType = listQcStatements.get(0);

            ASN1Encodable statementInfo = qcType.getStatementInfo();
            if (!(statementInfo instanceof ASN1Sequence)) {

                return qcType.getStatementId();
            }

            ASN1Sequence qcTypeSequence = (ASN1Sequence) statementInfo;
            if (qcTypeSequence.size() <= 0) {
                return qcType.getStatementId();
            }

            ASN1Encodable firstValue = qcTypeSequence.getObjectAt(0);
            if (!(firstValue instanceof ASN1ObjectIdentifier)) {

                return qcType.getStatementId();
            }

            ASN1ObjectIdentifier qcTypeOid = (ASN1ObjectIdentifier) firstValue;
            if (qcTypeOid.getId().startsWith(qcType.getStatementId().getId())) {

                return qcTypeOid;

            } else {
                return qcType.getStatementId();
            }

        });
    }

    /**
     * Returns the ID of the first statement the predicate accepts, or null when none matches or
     * the extension is absent.
     */
    public static ASN1ObjectIdentifier checkQc(X509Certificate cert, Predicate<org.bouncycastle.asn1.x509.qualified.QCStatement> qcMatcher) throws IOException {

        return checkQcOid(cert, seq -> qcMatch(seq, qcMatcher));
    }

    /**
     * getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is parsed
     * twice: once to unwrap the octets and once to read the QCStatements SEQUENCE. A missing
     * extension or a non-sequence payload gives null without calling the matcher. Malformed bytes
     * surface as IOException or as an unchecked exception from getInstance.
     */
    public static ASN1ObjectIdentifier checkQcOid(X509Certificate cert, Function<ASN1Sequence, ASN1ObjectIdentifier> oidMatcher) throws IOException {

        byte[] extensionValue = cert.getExtensionValue(Extension.qCStatements.getId());

        if (extensionValue != null) {

            try (ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extensionValue))) {

                ASN1Primitive derObj = extOSInput.readObject();
                ASN1OctetString derOctet = ASN1OctetString.getInstance(derObj);
                try (ASN1InputStream extValueInput = new ASN1InputStream(new ByteArrayInputStream(derOctet.getOctets()))) {

                    ASN1Primitive obj = extValueInput.readObject();
                    if (obj instanceof ASN1Sequence) {

                        ASN1Sequence seq = (ASN1Sequence) obj;

                        return oidMatcher.apply(seq);
                    }
                }
            }
        }

        return null;
    }

    /**
     * First match wins: with several matching statements, the earliest in sequence order decides
     * the returned ID.
     */
    public static ASN1ObjectIdentifier qcMatch(ASN1Sequence qcStatementsValue, Predicate<org.bouncycastle.asn1.x509.qualified.QCStatement> qcMatcher) {

        List<org.bouncycastle.asn1.x509.qualified.QCStatement> listQcStatements = QcStatementsUtils.listQcStatements(qcStatementsValue, qcMatcher::test);

        return !listQcStatements.isEmpty() ? listQcStatements.get(0).getStatementId() : null;
    }

    /**
     * Returns the secure-device ID only when the same sequence also holds a QcType statement
     * accepted by validateQcType; otherwise it returns null even if a secure-device statement is
     * present.
     */
    public static ASN1ObjectIdentifier checkQcSSCD(ASN1Sequence qcStatementsValue) {

        if (QcStatementsUtils.qcMatch(qcStatementsValue, isQcType) != null) {

            return QcStatementsUtils.qcMatch(qcStatementsValue, isQcSSCD);
        }

        return null;
    }

    /**
     * Builds a fixed PDS statement with exactly one location, a SEQUENCE of an IA5String URL and
     * the PrintableString language "en", nested in the outer locations SEQUENCE.
     */
    private static org.bouncycastle.asn1.x509.qualified.QCStatement getQcPDS() {

        ASN1Sequence pdsLocation = new DERSequence(new ASN1Encodable[] { new DERIA5String("https://pds.example/en/"), new DERPrintableString("en") });
        ASN1Sequence pdsLocations = new DERSequence(pdsLocation);

        return new org.bouncycastle.asn1.x509.qualified.QCStatement(QcStatementsOID.QcPDS, pdsLocations);
    }

    /**
     * Builds the info SEQUENCE { roles SEQUENCE of (role OID, UTF8 role name) pairs, UTF8 NCA
     * name, UTF8 NCA id as country + "-" + id }, so "ES" and "ABC" give "ES-ABC". Map keys other
     * than AS, AI, IC and PI are dropped without error. Roles follow the map's iteration order,
     * and an empty or unrecognised map gives an empty roles sequence.
     */
    public static org.bouncycastle.asn1.x509.qualified.QCStatement getQcPSD2(Map<String, String> rolesMap, String nameNCA, String contryCodeNCA, String idNCA) {
        List<ASN1Sequence> rolesPSPList = new ArrayList<>();

        rolesMap.forEach((id, name) -> {

            ASN1ObjectIdentifier oid = null;

            switch (id) {
                case "AS":
                    oid = QcStatementsOID.id_etsi_psd2_role_psp_as;
                    break;
                case "AI":
                    oid = QcStatementsOID.id_etsi_psd2_role_psp_ai;
                    break;
                case "IC":
                    oid = QcStatementsOID.id_etsi_psd2_role_psp_ic;
                    break;
                case "PI":
                    oid = QcStatementsOID.id_etsi_psd2_role_psp_pi;
                    break;
            }

            if (oid != null) {

                ASN1Sequence psd2Role = new DERSequence(new ASN1Encodable[] { oid, new DERUTF8String(name) });

                rolesPSPList.add(psd2Role);
            }
        });

        // DERSequence takes an array, so the list is copied into one of exactly matching size.
        ASN1Encodable[] rolesPSPSequenceContent = new ASN1Encodable[rolesPSPList.size()];
        rolesPSPList.toArray(rolesPSPSequenceContent);

        ASN1Sequence rolesPSP = new DERSequence(rolesPSPSequenceContent);

        ASN1Sequence sequencePSD2QcType = new DERSequence(new ASN1Encodable[] { rolesPSP, new DERUTF8String(nameNCA), new DERUTF8String(contryCodeNCA + "-" + idNCA) });

        return new org.bouncycastle.asn1.x509.qualified.QCStatement(QcStatementsOID.id_etsi_psd2_qcStatement, sequencePSD2QcType);

    }

    /**
     * Creates a new QcpPolicy on each call from the current static flags, so the answer reflects
     * whichever setter ran last. Returns null when the OID resolves to no policy or sits in no
     * set.
     */
    public static String getQcpOid(String policyOID) {

        QcpPolicy qcpPolicy = new QcpPolicy(policyOID, qcNaturalRepresentanteSoftware, qcNaturalRepresentanteQscd);

        return qcpPolicy.getQcpOId();

    }
    
    /**
     * Affects every later getQcpOid call in the JVM, not only the caller's.
     */
    public static void setQcNaturalRepresentanteSoftware(boolean qcNaturalRepresentanteSoftware) {
        QcStatementsUtils.qcNaturalRepresentanteSoftware = qcNaturalRepresentanteSoftware;
    }
    
    /**
     * Global like its sibling; the default true sends QSCD and centralized representative profiles
     * to the natural-person QSCD OID.
     */
    public static void setQcNaturalRepresentanteQscd(boolean qcNaturalRepresentanteQscd) {
        QcStatementsUtils.qcNaturalRepresentanteQscd = qcNaturalRepresentanteQscd;
    }

}
