package com.renmetia.cert.profile;

/**
 * Contains information about the requester of an Cert profile.
 * 
 *
 */
public interface ContactInfo {
    /**
     * Deserialized as ContactInfoImpl, which is registered in the static block of
     * CertProfileFactory.
     */
    void setEmail(String email);
    String getEmail();
    void setPrefix(String prefix);
    String getPrefix();
    void setPhone(String phone);
    String getPhone();
    void setName(String name);
    String getName();
}
