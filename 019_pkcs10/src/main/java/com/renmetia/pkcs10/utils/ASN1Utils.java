package com.renmetia.pkcs10.utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.BiFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Clase de soporte al manejo de estructuras ASN.1.
 *
 */
public class ASN1Utils {

    private static final Logger log = LogManager.getLogger(ASN1Utils.class);

    /**
     * Obtiene el subject del certificado como String, para hacerlo compatible con el resto.
     * @param cert         certificado.
     * @param fieldOid     identificador del campo.
     * @return el campo del subject en formato compatible String.
     * @throws CertificateEncodingException
     */
    public static String getSubjectFieldAsString(X509Certificate cert, ASN1ObjectIdentifier fieldOid) throws CertificateEncodingException {
        // The certificate is re-encoded into a holder, which is where CertificateEncodingException
        // can come from.
        return getValue(fieldOid, new JcaX509CertificateHolder(cert).getSubject());
    }

    /**
     * Recupera el valor de un RDN de tipo X500.
     * @param fieldOid      oid a recuperar.
     * @param x500name      referencia al RDN a explorar.
     * @return el valor del RDN en formato String.
     */
    public static String getValue(ASN1ObjectIdentifier fieldOid, X500Name x500name) {
        // Non-matching OIDs give null so the search goes on; only the first value of the requested
        // field is returned, or null if it is absent.
        return matchRDNValue(x500name.getRDNs(), (oid, value) -> {
            String res = null;
            if (oid.equals(fieldOid)) {
                res = value.toString();
            }
            return res;
        });
    }

    /**
     * Busca el valor de un campo RDN (X500) de un certificado, y define la acción a realizar
     * cada vez que encuentra un valor.
     * @param fields    campos del certificado.
     * @param action    acción a realizar cada vez que encuentra un nuevo valor.
     * @param <R>       tipo de retorno de la función.
     * @return el primer resultado no nulo de la acción, o null si no hay ninguno.
     */
    public static <R> R matchRDNValue(RDN[] fields, BiFunction<ASN1ObjectIdentifier, ASN1Encodable, R> action) {
        R result = null;
        int i = 0;
        // Stops at the first RDN whose action gives a non-null result, so a null from the action
        // means "keep searching" and later matches are never seen.
        while(result == null && i < fields.length) {
            result = matchRDNValue(fields[i], action);
            i++;
        }
        return result;
    }

    /**
     * Busca el valor de un campo RDN (X500) de un. certificado y para cada valor (recordar que un mismo campo se puede repetir)
     * y define la acción a realizar cada vez que encuentra un campo.
     * @param field     campo RDN a procesar (puede tener un único campo con un valor asociado, o un campo que puede repetirse con varios valores).
     * @param action  acción a realizar cada vez que encuentra un nuevo valor.
     * @param <R>     tipo de retorno de la función.
     * @return        el resultado parcial del RDN.
     */
    public static <R> R matchRDNValue(RDN field, BiFunction<ASN1ObjectIdentifier, ASN1Encodable, R> action) {
        R result = null;
        int v = 0;
        AttributeTypeAndValue typesAndValues[] = field.getTypesAndValues();
        // A multi-valued RDN is scanned in order and the first non-null action result wins, so
        // repeated values after a match are ignored.
        while(result == null && v < typesAndValues.length) {
            AttributeTypeAndValue attributeTypeAndValue = typesAndValues[v];
            ASN1ObjectIdentifier oid = attributeTypeAndValue.getType();
            ASN1Encodable value = attributeTypeAndValue.getValue();
            result = action.apply(oid, value);
            v++;
        }
        return result;
    }

    public static String valorOidFromAtributes(ASN1Set attributes, String oid) {
        String result = null;
        // Null attributes behave as an empty list, so the result is null.
        Enumeration extensions = (attributes == null) ? new Vector().elements() : attributes.getObjects();
        while(extensions.hasMoreElements()) {
            // An element that is not a sequence starting with an OID followed by a value throws
            // here; it is logged and the loop moves on to the next element.
            try {
                ASN1Sequence currSequence = (ASN1Sequence) extensions.nextElement();
                Enumeration currAttrEnum = currSequence.getObjects();
                ASN1ObjectIdentifier attrOID = (ASN1ObjectIdentifier) currAttrEnum.nextElement();
                ASN1Encodable attrValue = (ASN1Encodable) currAttrEnum.nextElement();
                // Compared by dotted-string id; the first matching attribute ends the search.
                if (oid.equals(attrOID.getId())) {
                    result = attrValue.toString();
                    break;
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        }
        return result;
    }
}
