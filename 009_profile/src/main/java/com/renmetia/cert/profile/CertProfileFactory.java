package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cert.profile.attributes.PersonAttributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cert.profile.attributes.SedeAttributes;
import com.renmetia.cert.profile.attributes.impl.CertAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.EVAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.PSD2AttributesImpl;
import com.renmetia.cert.profile.attributes.impl.PersonAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.SealAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.SedeAttributesImpl;
import com.renmetia.cert.profile.impl.ContactInfoImpl;
import com.renmetia.cert.profile.impl.seal.SealProfileAPAlto;
import com.renmetia.cert.profile.impl.seal.SealProfileAPMedio;
import com.renmetia.cert.profile.impl.seal.SealProfileImpl;
import com.renmetia.cert.profile.impl.seal.SealProfilePSD2;
import com.renmetia.cert.profile.impl.sede.SedeEVAltoProfile;
import com.renmetia.cert.profile.impl.sede.SedeEVMedioProfile;
import com.renmetia.cert.profile.impl.ssl.BaselineSSLProfile;
import com.renmetia.cert.profile.impl.ssl.DVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.EVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.IVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.OVSSLProfileImpl;
import com.renmetia.cert.profile.impl.ssl.PSD2SSLProfileImpl;
import com.renmetia.oauth.json.JSONFactory;

/**
 * Creates Profiles or convert from/to them. Every concrete implementation is
 * registered here.
 *
 *
 */
public class CertProfileFactory {

    static {
        // Register concrete classes for representing this interfaces
        JSONFactory.deserializeInterface(SedeAttributes.class, SedeAttributesImpl.class);
        // These registrations run once, when this class is first initialized, so they are in place
        // before any of its static methods, including fromJson, execute.
        JSONFactory.deserializeInterface(ContactInfo.class, ContactInfoImpl.class);
        JSONFactory.deserializeInterface(PersonAttributes.class, PersonAttributesImpl.class);
        JSONFactory.deserializeInterface(SealAttributes.class, SealAttributesImpl.class);
        JSONFactory.deserializeInterface(CertAttributes.class, CertAttributesImpl.class);
        JSONFactory.deserializeInterface(EVAttributes.class, EVAttributesImpl.class);
        JSONFactory.deserializeInterface(PSD2Attributes.class, PSD2AttributesImpl.class);
    }

    /**
     * Find the concrete Profile Class from the string representation of a type.
     */
    public static Class<? extends CertProfile> getProfileClass(String type) {
        // Matching is exact and case-sensitive, and a null type throws NullPointerException from
        // the string switch. Some names are aliases: "SSL_PSD2" and "QWAC_PSD2" give the same
        // class, as do "SSL_EV" and "QWAC", and "SEDE_EV" and "SEDE_EV_MEDIO".
        switch (type) {
        case "SSL_PSD2":
        case "QWAC_PSD2":
            return PSD2SSLProfileImpl.class;
        case "SSL_BASELINE":
            return BaselineSSLProfile.class;
        case "SSL_DV":
            return DVSSLProfileImpl.class;
        case "SSL_IV":
            return IVSSLProfileImpl.class;
        case "SSL_OV":
            return OVSSLProfileImpl.class;
        case "SSL_EV":
        case "QWAC":
            return EVSSLProfileImpl.class;
        case "SEAL_PSD2":
        case "QSEALC_PSD2":
        case "QSEAL_PSD2":
            return SealProfilePSD2.class;
        case "QSEALC":
            return SealProfileImpl.class;
        case "SEDE_EV":
        case "SEDE_EV_MEDIO":
            return SedeEVMedioProfile.class;
        case "SEDE_EV_ALTO":
        	return SedeEVAltoProfile.class;
        case "QSEAL_AP_MEDIO":
        	return SealProfileAPMedio.class;
        case "QSEAL_AP_ALTO":
        	return SealProfileAPAlto.class;
        }
        // Unknown types fall through to null rather than throwing.
        return null;
    }

    /**
     * Generates a {@link CertProfile} interface from string representation
     * 
     * @param type the type of cert
     * @return the interface for a cert profile
     */
    public static Class<? extends CertProfile> getProfileInterface(String type) {
        // Covers fewer types than getProfileClass; "QSEALC", "SSL_IV" and the SEDE and AA.PP types
        // return null here. For "SSL_DV" and "SSL_OV" the value returned is the implementation
        // class itself.
        switch (type) {
        case "SSL_BASELINE":
            return SSLProfile.class;
        case "SSL_DV":
            return DVSSLProfileImpl.class;
        case "SSL_OV":
            return OVSSLProfileImpl.class;
        case "SSL_EV":
            return EVSSLProfile.class;
        case "SSL_PSD2":
            return PSD2SSLProfile.class;
        case "SEAL_PSD2":
            return PSD2SealProfile.class;
        }
        return null;
    }

    /**
     * Converts a class to a JSON rest message.
     */
    public static String toJson(CertProfile profile) {
        // fromJson reads with the same "request" name, so change both together.
        return JSONFactory.buildJSON(profile, "request");
    }

    /**
     * Creates a {@link CertProfile} object from a JSON string.
     */
    public static CertProfile fromJson(String type, String json) {
        // An unknown type yields a null class here, and nothing checks it before the object is
        // built.
        Class<? extends CertProfile> cls = getProfileClass(type);
        // getBytes() encodes with the platform default charset, so any non-ASCII text in the JSON
        // depends on that setting.
        CertProfile ret = JSONFactory.buildObject(json.getBytes(), "request",
                cls);
        // Profiles read from JSON always get init() before being returned; the build* methods
        // below do not call it themselves.
        ret.init();
        return ret;
    }

    /**
     * Generates a SSL Extended Validation cert profile.
     * 
     * @param certAttributes   base attributes for the cert
     * @param evAttrs          attributes for the Extended Validation profile
     * @param domains          list of domains to include in the cert
     * @return the EV SSL Profile read.
     */
    public static EVSSLProfile buildSSLEV(CertAttributes certAttributes, EVAttributes evAttrs, String... domains) {
        // domains is varargs, so a call with no domains passes an empty array, not null.
        return new EVSSLProfileImpl(certAttributes, evAttrs, domains);
    }

    /**
     * Generates a SSL domain validated cert profile.
     * 
     * @param certAttributes   base attributes for the cert
     * @param domains          list of domains to include in the cert
     * @return the DV SSL Profile read.
     */
    public static SSLProfile buildSSLDV(CertAttributes certAttributes, String... domains) {
        return new DVSSLProfileImpl(certAttributes, domains);
    }

    /**
     * Generates a SSL organizative validated cert profile.
     * 
     * @param certAttributes   base attributes for the cert
     * @param domains          list of domains to include in the cert
     * @return the OV SSL Profile read.
     */
    public static SSLProfile buildSSLOV(CertAttributes certAttributes, String... domains) {
        return new OVSSLProfileImpl(certAttributes, domains);
    }

    /**
     * Generates a SSL electronic venue cert profile.
     * 
     * @param certAttributes   base attributes for the cert
     * @param sedeAttrs        attributes for the electronic venue
     * @param evAttrs          attributes for the Extended Validation profile
     * @param domains          list of domains to include in the cert
     * @return the electronic venue profile read.
     */
    public static SedeProfile buildSedeEVMedio(CertAttributes certAttributes, SedeAttributes sedeAttrs, EVAttributes evAttrs,
            String... domains) {
        // The Medio and Alto builders take the same arguments, and only the profile class differs.
        // These classes match "SEDE_EV_MEDIO" and "SEDE_EV_ALTO" in getProfileClass.
        return new SedeEVMedioProfile(certAttributes, sedeAttrs, evAttrs, domains);
    }
    
    /**
     * Generates a SSL electronic venue special cert profile.
     * 
     * @param certAttributes     base attributes for the cert
     * @param sedeAttrs         attributes for the electronic venue
     * @param evAttrs            attributes for the Extended Validation profile
     * @param domains            list of domains to include in the cert
     * @return the electronic venue profile read.
     */
    public static SedeProfile buildSedeEVAlto(CertAttributes certAttributes, SedeAttributes sedeAttrs, EVAttributes evAttrs,
            String... domains) {
        return new SedeEVAltoProfile(certAttributes, sedeAttrs, evAttrs, domains);
    }

    /**
     * Generates a SSL certificate intended for Individuals cert profile.
     * 
     * @param certAttributes   base attributes for the cert
     * @param peraattrs        attributes for the certificate subject
     * @param domains          list of domains to include in the cert
     * @return the individual cert profile read.
     */
    public static SSLProfile buildSSLIV(CertAttributes certAttributes, PersonAttributes peraattrs, String... domains) {
        return new IVSSLProfileImpl(certAttributes, peraattrs, domains);
    }

    /**
     * Generates a SSL PSD2 cert profile.
	 * 
     * @param certAttributes   base attributes for the cert
     * @param evAttrs          attributes for the Extended Validation profile
     * @param psd2Attributes   attributes for the PSD2 Specific profile
     * @param domains          list of domains to include in the cert
     * @return the PSD2 profile read.
     */
    public static PSD2SSLProfile buildSSLPSD2(CertAttributes certAttributes, EVAttributes evAttrs, PSD2Attributes psd2Attributes,
            String... domains) {
        return new PSD2SSLProfileImpl(certAttributes, evAttrs, psd2Attributes, domains);
    }

    /**
     * Generates a SEAL cert profile for psd2.
     * 
     * @param certAttributes   base attributes for the cert
     * @param seal             specific seal profile
     * @param psd2Attributes   attributes for the PSD2 Specific profile
     * @return the certificate profile requested
     */
    public static PSD2SealProfile buildSealPSD2(CertAttributes certAttributes, SealAttributes seal, PSD2Attributes psd2Attributes) {
        // When reading JSON, "SEAL_PSD2", "QSEALC_PSD2" and "QSEAL_PSD2" all map to this same
        // class.
        return new SealProfilePSD2(certAttributes, seal, psd2Attributes);
    }
    
    /**
     * Generates a SEAL cert profile
     * 
     * @param certAttributes   base attributes for the cert
     * @param sealAttrs        concrete attributes for the cert generation
     * @return the certificate profile requested
     */
    public static SealProfile buildSeal(CertAttributes certAttributes, SealAttributes sealAttrs) {
        // When reading JSON, "QSEALC" maps to this same SealProfileImpl class.
        return new SealProfileImpl(certAttributes, sealAttrs);
    }
    
    /**
     * Generates a Medio AA.PP seal cert profile
     * 
     * @param certAttributes   base attributes for the cert
     * @param sealAttrs        concrete attributes for the cert generation
     * @return the certificate profile requested
     */
    public static APSealProfile buildSealAPMedio(CertAttributes certAttributes, SealAttributes sealAttrs) {
    	// Paired with "QSEAL_AP_MEDIO" in getProfileClass; the Alto variant below takes identical
    	// arguments.
    	return new SealProfileAPMedio(certAttributes, sealAttrs);
    }
    
    /**
     * Generates an Alto AA.PP seal cert profile
     * 
     * @param certAttributes   base attributes for the cert
     * @param sealAttrs        concrete attributes for the cert generation
     * @return the certificate profile requested
     */
    public static APSealProfile buildSealAPAlto(CertAttributes certAttributes, SealAttributes sealAttrs) {
        return new SealProfileAPAlto(certAttributes, sealAttrs);
    }
}
