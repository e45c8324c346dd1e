package com.renmetia.pkcs10.utils;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Clase con funciones de utilidad para la carga de peticiones PKCS_10.
 *
 */
public class PKCS10Utils {

    private static Map<String, String> oldOUs = new TreeMap<String, String>();

    /**
     * Convierte los OUs definidos en las versiones antiguas de las peticiones PKCS_10
     * a los tipo de profiles definidos en la nueva estructura.
     * @param oldOU OU de la petición PKCS_10.
     * @return el OU de la petición actual.
     */
    public static String fixOldOUs(String oldOU) {
        // Exact key first, then the lower-cased key, else the OU unchanged. oldOU must not be
        // null.
        String ou = oldOUs.get(oldOU);
        if (ou == null) {
            ou = oldOUs.get(oldOU.toLowerCase());
        }
        if (ou == null) {
            ou = oldOU;
        }
        return ou;
    }

    /**
     * Case-insensitive order, e.g. "Admin" and "admin" compare equal. Any array searched with it
     * must be sorted with this same comparator, or binarySearch results are undefined.
     */
    public static final Comparator<String> lowerCaseComparator = new Comparator<String>() {
        @Override
        public int compare(final String o1, final String o2) {
            return o1.toLowerCase().compareTo(o2.toLowerCase());
        }
    };

    /**
     * Busca el primer OU de la petición que coincida (sin distinguir mayúsculas) con alguno de los perfiles.
     * @param request  referencia a la petición.
     * @param profiles perfiles ordenados según lowerCaseComparator.
     * @return el perfil encontrado, o null si no hay coincidencia.
     */
    public static String matchAnyProfile(final PKCS10Request request, String[] profiles) {
        RDN[] ous = request.getSubject().getRDNs(BCStyle.OU);

        String profile = null;
        int i = 0;
        // OU RDNs are tried in subject order, and the first one that matches a profile decides.
        while(profile == null && i < ous.length) {
            RDN ou = ous[i];
            profile = ASN1Utils.matchRDNValue(ou, (oid, val) -> {
                String res = null;
                // The legacy mapping is applied before spaces become underscores, e.g. an unmapped
                // "Firma Digital" is searched as "Firma_Digital".
                String value = fixOldOUs(val.toString());
                String search = value.replace(" ", "_").trim();

                // The profile is returned with its own casing from the array, not the casing found
                // in the OU.
                int index = Arrays.binarySearch(profiles, search, lowerCaseComparator);
                if (0 <= index) {
                    res = profiles[index];
                }

                return res;
            });
            i++;
        }

        return profile;
    }

    public static RDN[] getOUFromPKCS10(final PKCS10Request request) {
        // Empty array when the subject has no OU.
        RDN[] ous = request.getSubject().getRDNs(BCStyle.OU);
        return ous;
    }

    /**
     * Extrae una campo de tipo String del X500Name.
     * @param subject  bloque de campos X500 (asunto de la petición).
     * @param oid      identificador del campo a extraer (asunto de la petición).
     * @return el nombre del campo en formato String.
     */
    public static String extractStringField(final X500Name subject, ASN1ObjectIdentifier oid) {
        RDN[] fields = subject.getRDNs(oid);
        // Only the first value of the first matching RDN is returned; null when the field is
        // absent.
        if (fields != null && fields.length > 0 && fields[0].getFirst() != null) {
            return fields[0].getFirst().getValue().toString();
        }
        return null;
    }

    /**
     * Obtiene el OU del perfil (puede tener uno o más).
     * @param request referencia a la petición.
     * @return el OU (org unit) del perfil de la petición.
     */
    public static String getProfileOU(final PKCS10Request request) {
        StringBuffer sb = new StringBuffer();
        RDN[] ous = request.getSubject().getRDNs(BCStyle.OU);
        if (ous != null && ous.length > 0) {
            // This action never returns null because fixOldOUs falls back to its input. So only
            // the first value of the first OU is used, and the result is empty when there is no
            // OU.
            sb.append(ASN1Utils.<String>matchRDNValue(ous, (oid, ou) -> {
                String value1 = ou.toString();
                value1 = fixOldOUs(value1);
                return value1;
            }));
        }
        return sb.toString();
    }

    /**
     * Obtiene los múltiples OU definidos en la petición.
     * @param request referencia a la petición.
     * @return los OU de la petición en formato de texto (cadena de texto).
     */
    public static String printOU(final PKCS10Request request) {
        StringBuffer sb = new StringBuffer();
        RDN[] ous = request.getSubject().getRDNs(BCStyle.OU);
        if (ous != null && ous.length > 0) {
            for (int i = 0; i < ous.length; i++) {
                // Each OU RDN is bracketed and followed by a space, so a non-empty result ends in
                // a space; with no OU it is empty.
                sb.append("[" + ous[i].toString() + "] ");
            }
        }
        return sb.toString();
    }

    /**
     * Obtiene la clave pública contenida en la petición PKCS_10.
     * @param pkcs10 PKCS_10 con la clave pública a extraer.
     * @return la clave pública contenida en la petición.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws IOException
     */
    public static PublicKey extractPublicKey(final PKCS10Request pkcs10) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException {
        SubjectPublicKeyInfo publicKeyInfo = pkcs10.getSubjectPublicKeyInfo();

        // The algorithm OID string is used as the KeyFactory algorithm name, so the BC provider
        // must be registered, or NoSuchProviderException is thrown.
        KeyFactory factory = KeyFactory.getInstance(publicKeyInfo.getAlgorithm().getAlgorithm().getId(), "BC");
        // The DER encoding of SubjectPublicKeyInfo is exactly the form X509EncodedKeySpec expects.
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(publicKeyInfo.getEncoded()));

        return publicKey;
    }

    /**
     * Carga el pkcs 10 en base 64.
     * @param input         stream de entrada a cargar.
     * @return una petición PKCS_10.
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static PKCS10Request readFromBase64(InputStream input) throws IOException, IllegalArgumentException {
        // The reader uses the platform default charset. The stream is not closed here.
        return readFromBase64(new InputStreamReader(input));
    }

    /**
     * Carga el pkcs 10 en base 64.
     * @param input         reader de entrada a cargar.
     * @return una petición PKCS_10.
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static PKCS10Request readFromBase64(Reader input) throws IOException, IllegalArgumentException {
        final String BASE64_COMMENT = "--"; //cabecera comentario base64
        StringBuffer pkcs10Buffer = new StringBuffer();
        BufferedReader buffReader = new BufferedReader(input);
        for(String currentLine = buffReader.readLine(); currentLine != null; currentLine = buffReader.readLine()) {
            // Any line containing "--" anywhere is dropped, which removes PEM BEGIN/END lines. The
            // remaining lines are joined without separators before decoding.
            if(currentLine.indexOf(BASE64_COMMENT) == -1) {
                pkcs10Buffer.append(currentLine);
            }
        }
        // getBytes uses the platform default charset, which is enough for ASCII base64 text.
        return PKCS10RequestFactory.createPKCS10(Base64.decode(pkcs10Buffer.toString().getBytes()));
    }

    /**
     * Carga el pkcs 10 en formato binario (DER).
     * @param input         stream de entrada a cargar (se carga completo de una vez).
     * @return una petición PKCS_10.
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static PKCS10Request readFromBinary(InputStream input) throws IOException, IllegalArgumentException {
        ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
        // The whole stream is buffered in memory before parsing. The caller keeps ownership of the
        // stream and closes it.
        IOUtils.copy(input, tempOutput);
        byte[] byteContents = tempOutput.toByteArray();

        return PKCS10RequestFactory.createPKCS10(byteContents);
    }

    /**
     * Escribe la petición PKCS_10 a un stream de salida en modo binario (DER).
     * @param request petición PKCS_10 a almacenar.
     * @param output  stream de salida donde almacenar la petición.
     * @throws IOException
     */
    public static void writeToBinary(PKCS10Request request, OutputStream output) throws IOException {
        byte[] byteContents = request.getEncoded();

        ByteArrayInputStream tempInput = new ByteArrayInputStream(byteContents);
        // The output is neither flushed nor closed; the caller owns it.
        IOUtils.copy(tempInput, output);
    }

    /**
     * Carga el pkcs10 en formato pem.
     * @param csr petición en formato PEM.
     * @return la petición PKCS_10
     * @throws IOException
     */
    public static PKCS10Request loadPKCS10(String csr) throws IOException {
        PKCS10Request pkcs10 = null;
        try (PemReader reader = new PemReader(new StringReader(csr))) {
            PemObject obj = reader.readPemObject();
            // Only the first PEM block in the string is read; any later blocks are ignored.
            pkcs10 = PKCS10RequestFactory.createPKCS10(obj.getContent());
        }
        return pkcs10;
    }

    /**
     * Extrae el array de bytes contenido en el PEM de la petición.
     * @param csr petición en formato PEM.
     * @return el array de bytes de la petición.
     * @throws IOException
     */
    public static byte[] getBytesPKCS10(String csr) throws IOException {
        byte[] pkcs10 = null;
        try (PemReader reader = new PemReader(new StringReader(csr))) {
            PemObject obj = reader.readPemObject();
            pkcs10 = obj.getContent();
        }
        return pkcs10;
    }

    /**
     * Obtiene el valor de un atributo PKCS_10 a partir de su OID.
     * @param csr   petición a explorar.
     * @param oid   identificador del idenficador del atributo.
     * @return el array de bytes del elemento.
     */
    public static byte[] getPKCS10AttributeExtensionValue(PKCS10Request csr, ASN1ObjectIdentifier oid) {
        Extension ext = getPKCS10AttributeExtension(csr, oid);
        if (ext != null) {
            // The octets are the extension's inner DER encoding, not a parsed value.
            return ext.getExtnValue().getOctets();
        }
        return null;
    }

    /**
     * Obtiene el valor de un atributo PKCS_10 a partir de su OID.
     * @param csr   petición a explorar.
     * @param oid   identificador del idenficador del atributo.
     * @return el valor del elemento en una representación de Extension.
     */
    public static Extension getPKCS10AttributeExtension(PKCS10Request csr, ASN1ObjectIdentifier oid) {
        Attribute[] attributes = csr.getAttributes();
        // No attributes means no extension: null.
        if (attributes == null || attributes.length == 0) {
            return null;
        }

        Extension ext = null;
        for (int i = 0; i < attributes.length; i++) {
            Attribute atr = attributes[i];
            ASN1ObjectIdentifier type = atr.getAttrType();
            ASN1Set set = atr.getAttrValues();
            // Only the extensionRequest attribute is searched. The method returns on its first
            // sequence even when the OID is not there, so later attributes are not checked.
            if (type.equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                Enumeration<ASN1Encodable> objects = set.getObjects();
                ASN1Encodable obj;
                while (objects.hasMoreElements()) {
                    obj = objects.nextElement();
                    if (obj instanceof ASN1Sequence) {
                        Extensions extensions = Extensions.getInstance(obj);
                        ext = extensions.getExtension(oid);
                        return ext;
                    }
                }
            }
        }
        return ext;
    }

    /**
     * Genera un objeto Extensions a partir de una petición PKCS_10.
     * @param pkcs10 petición a tratar.
     * @return el objeto Extensions con el contenido de la petición.
     */
    public static Extensions getExtensions(PKCS10Request pkcs10) {
        return pkcs10.getExtensions();
    }

    /**
     * Obtiene los OID de las políticas declaradas en la petición.
     * @param pkcs10 PKCS_10 a procesar.
     * @return un set con los OID de las políticas declaradas en la petición.
     */
    public static Set<String> getPolicyOids(PKCS10Request pkcs10) {
        // Null when the request has no extensions; an empty set when it has extensions but no
        // certificatePolicies. TreeSet keeps the ids sorted and without duplicates.
        Set<String> oids = null;

        Extensions extensions = pkcs10.getExtensions();
        if(extensions != null) {
            oids = new TreeSet<>();

            ASN1ObjectIdentifier[] extensionOIDs = extensions.getExtensionOIDs();
            for(ASN1ObjectIdentifier oid : extensionOIDs) {
                if(oid.equals(Extension.certificatePolicies)) {
                    Extension ext = extensions.getExtension(oid);

                    // The extension value holds a SEQUENCE OF PolicyInformation, each starting
                    // with its policy OID. Qualifiers after the OID are ignored.
                    ASN1Sequence seq = ASN1Sequence.getInstance(ext.getExtnValue().getOctets());
                    Enumeration<ASN1Encodable> objects = seq.getObjects();
                    while(objects.hasMoreElements()) {
                        ASN1Encodable object = objects.nextElement();
                        if(object instanceof ASN1Sequence) {
                            ASN1Sequence subseq = (ASN1Sequence)object;
                            if(subseq.size() >= 1 && subseq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                                ASN1ObjectIdentifier policyOid = (ASN1ObjectIdentifier)subseq.getObjectAt(0);
                                oids.add(policyOid.getId());
                            }
                        }
                    }
                }
            }
        }

        return oids;
    }
}
