package com.renmetia.cryptotoken.utils;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Representa los datos personales de un certificado
 * 
 */
public class DatosPersonales implements Serializable {

	private static final long serialVersionUID = 1L;

	private String OID;

	private String OI;

	private String C;

	private String ST;

	private String L;

	private String EMAILADDRESS;

	private String SERIALNUMBER;

	private String CN;

	private String SURNAME;

	private String GIVENNAME;

	private String O;

	private String OU;

	private String T;

	private RDN[] fields;

	private Map<String, List<String>> allFields = new TreeMap<>();

	/**
	 * Leaves every attribute field and fields null and allFields empty, so all getters return
	 * null.
	 */
	public DatosPersonales() {
	}

	/**
	 * Carga los datos personales de un X509Certificate, parseando el Subject del X509Certificate
	 * 
	 * @param cert
	 * @throws CertificateEncodingException
	 */
	public DatosPersonales(X509Certificate cert) throws CertificateEncodingException {
		// Reads the subject from the certificate encoding; CertificateEncodingException propagates
		// if it cannot be encoded.
		this(new JcaX509CertificateHolder(cert).getSubject());
	}

	/**
	 * Carga los datos personales de un X500Principal parseando su nombre
	 * 
	 * @param subject
	 */
	public DatosPersonales(X500Principal subject) {
		// Goes through the principal's string form, which BouncyCastle's X500Name then reparses
		// with its default style.
		this(new X500Name(subject.getName()));
	}

	/**
	 * Carga los datos personales de un string que consiste en un nombre X500
	 * 
	 * @param subject
	 */
	public DatosPersonales(String subject) {
		// The string must be a distinguished name that X500Principal accepts; otherwise it throws
		// IllegalArgumentException.
		this(new X500Principal(subject));
	}

	/**
	 * Carga los datos personales de un X500Name recorriendo todos sus RDN
	 * 
	 * @param subject
	 */
	public DatosPersonales(X500Name subject) {
		fields = subject.getRDNs();

		// The callback always returns null, so every attribute of every RDN is visited. Returning
		// a value would stop the scan and leave later attributes unread.
		matchRDNValue(fields, (oid, value) -> {
			// Values come back in escaped DN text form, so a comma inside a value appears as "\,".
			String textValue = IETFUtils.valueToString(value);
			// When an attribute type repeats, each named field keeps the last value seen, while
			// allFields keeps all of them. The last branch matches by dotted OID because BCStyle
			// has no constant for it.
			if (oid.equals(BCStyle.C))
				C = textValue;
			else if (oid.equals(BCStyle.ST))
				ST = textValue;
			else if (oid.equals(BCStyle.L))
				L = textValue;
			else if (oid.equals(BCStyle.EmailAddress))
				EMAILADDRESS = textValue;
			else if (oid.equals(BCStyle.SERIALNUMBER))
				SERIALNUMBER = textValue;
			else if (oid.equals(BCStyle.CN))
				CN = textValue;
			else if (oid.equals(BCStyle.SURNAME))
				SURNAME = textValue;
			else if (oid.equals(BCStyle.GIVENNAME))
				GIVENNAME = textValue;
			else if (oid.equals(BCStyle.O))
				O = textValue;
			else if (oid.equals(BCStyle.OU))
				OU = textValue;
			else if (oid.equals(BCStyle.T))
				T = textValue;
			else if (oid.equals(BCStyle.ORGANIZATION_IDENTIFIER))
				OI = textValue;
			else if (oid.getId().equals("1.3.6.1.4.1.18838.1.1"))
				OID = textValue;
			// Every attribute is recorded here, including those already copied into a named field.
			// Keys are dotted OIDs and values keep DN order.
			allFields.computeIfAbsent(oid.getId(), v -> new ArrayList<String>()).add(textValue);
			return null;
		});
	}

	/**
	 * Returns null, not an empty list, when the subject has no attribute with this OID.
	 */
	public List<String> getValues(ASN1ObjectIdentifier oid) {
		return allFields.get(oid.getId());
	}

	/**
	 * First value in DN order, or null when the OID is absent.
	 */
	public String getFirstValue(ASN1ObjectIdentifier oid) {
		List<String> list = allFields.get(oid.getId());
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	/**
	 * Aplica un action sobre los datos personales hasta que retorne un valor diferente de null. Util por ejemplo para
	 * recuperar el nombre, siendo que tambien puede venir en campos que no sean el CN
	 * 
	 * @param <R>
	 * @param action
	 * @return
	 */
	public <R> R matchRDNValue(BiFunction<ASN1ObjectIdentifier, ASN1Encodable, R> action) {
		return matchRDNValue(fields, action);
	}

	/**
	 * Recorre los RDN dados y ejecuta la accion con cada valor encontrado, hasta que la accion retorne un valor
	 * diferente de null.
	 * 
	 * @param fields : RDNs del DN
	 * @param action : accion a aplicar
	 * @return
	 */
	public static <R> R matchRDNValue(RDN[] fields, BiFunction<ASN1ObjectIdentifier, ASN1Encodable, R> action) {
		R result = null;
		// Stops at the first non-null result; an empty array, or an action that always returns
		// null, yields null.
		for (int i = 0; result == null && i < fields.length; i++)
			result = matchRDNValue(fields[i], action);
		return result;
	}

	/**
	 * Escanea valores dentro del RDN y ejecuta la accion con cada valor encontrado, hasta que la accion retorne un vlaor
	 * diferente de null.
	 * 
	 * @param <R>
	 * @param field
	 * @param action
	 * @return
	 */
	public static <R> R matchRDNValue(RDN field, BiFunction<ASN1ObjectIdentifier, ASN1Encodable, R> action) {

		R result = null;
		AttributeTypeAndValue[] typesAndValues = field.getTypesAndValues();
		// A multi-valued RDN such as CN+SERIALNUMBER contributes several attributes, handled in
		// their stored order.
		for (int v = 0; result == null && v < typesAndValues.length; v++) {
			AttributeTypeAndValue attributeTypeAndValue = typesAndValues[v];
			ASN1ObjectIdentifier oid = attributeTypeAndValue.getType();
			ASN1Encodable value = attributeTypeAndValue.getValue();
			result = action.apply(oid, value);
		}
		return result;
	}

	/**
	 * Devuelve el valor de la organizacion identifier
	 * 
	 * @return
	 */
	public String getOI() {
		return OI;
	}

	/**
	 * Devuelve el valor del oid 1.3.6.1.4.1.18838.1.1
	 * 
	 * @return
	 */
	public String getOID() {
		return OID;
	}

	/**
	 * Prefijo del pais (C)
	 * 
	 * @return
	 */
	public String getC() {
		return C;
	}

	/**
	 * Devuelve el valor de la provincia (ST)
	 * 
	 * @return
	 */
	public String getST() {
		return ST;
	}

	/**
	 * Devuelve el valor de la locacion de trabajo (L)
	 * 
	 * @return
	 */
	public String getL() {
		return L;
	}

	/**
	 * Devuelve el valor de la direccion de correo electronico
	 * 
	 * @return
	 */
	public String getEMAILADDRESS() {
		return EMAILADDRESS;
	}

	/**
	 * Devuelve el valor del numero de serie/Document identifier
	 * 
	 * @return
	 */
	public String getSERIALNUMBER() {
		return SERIALNUMBER;
	}

	/**
	 * Devuelve el valor del Nombre completo
	 * 
	 * @return
	 */
	public String getCN() {
		return CN;
	}

	/**
	 * Devuelve el valor de apellido
	 * 
	 * @return
	 */
	public String getSURNAME() {
		return SURNAME;
	}

	/**
	 * Devuelve el valor del nombre propio
	 * 
	 * @return
	 */
	public String getGIVENNAME() {
		return GIVENNAME;
	}

	/**
	 * Devuelve el valor de la organizacion
	 * 
	 * @return
	 */
	public String getO() {
		return O;
	}

	/**
	 * Devuelve el valor de la unidad organizativa organizacional
	 * 
	 * @return
	 */
	public String getOU() {
		return OU;
	}

	/**
	 * Devuelve el valor de el cargo (puesto de trabajo)
	 * 
	 * @return
	 */
	public String getT() {
		return T;
	}

}
