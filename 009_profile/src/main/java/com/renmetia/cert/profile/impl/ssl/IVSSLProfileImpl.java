/*
 * Sets up an individual-validated SSL profile that keeps a person's attributes next to the shared
 * domains and adds them to the subject alternative names; QC statements are left out.
 */
package com.renmetia.cert.profile.impl.ssl;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.PersonAttributes;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.bouncycastle.asn1.x509.GeneralName;

@SuppressWarnings("serial")
public class IVSSLProfileImpl extends BaselineSSLProfile {

    private PersonAttributes personAttributes;

    public IVSSLProfileImpl() {
    }

    public IVSSLProfileImpl(CertAttributes certAttributes,
            PersonAttributes personAttributes, String... domains) {
        super(certAttributes, domains);
        this.personAttributes = personAttributes;
    }
    
    @Override
    protected ProfilePolicy profilePolicy() {
    	return ProfilePolicy.SSL_IV_OLD;
    }

    @Override
    public String getTypeName() {
        return "SSL_IV";
    }

    public PersonAttributes getPersonAttributes() {
        return personAttributes;
    }

    @Override
    @JsonIgnore
    public List<GeneralName> getSubjectAltNames() {
    	// Starts from one DNS name per domain and appends, as rfc822Name entries, the name,
    	// surname and mail in that order, each only when non-null. personAttributes must be set;
    	// for example two domains plus a mail alone give three entries.
    	List<GeneralName> names = super.getSubjectAltNames();
    	
    	String name = personAttributes.getName();
        String surname = personAttributes.getSurname();
        String mail = personAttributes.getMail();
        if (name != null )
            names.add(new GeneralName(GeneralName.rfc822Name, name));
        if (surname != null )
            names.add(new GeneralName(GeneralName.rfc822Name, surname));
        if (mail != null )
            names.add(new GeneralName(GeneralName.rfc822Name, mail));

    	
        return names;
    }

    @Override
    public boolean includeQcStatements() {
        return false;
    }

    @Override
    protected String getOUSuffix() {
        return "IV";
    }

}
