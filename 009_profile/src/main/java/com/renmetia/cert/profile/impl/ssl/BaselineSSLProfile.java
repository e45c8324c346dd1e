/*
 * Holds the state shared by the SSL profiles here: the domain list, a 365-day default validity and
 * the rule that picks the organizational unit. getSubjectAltNames turns each domain into a DNS
 * name, and getOrganizationalUnit writes the department into certAttributes before handing off to
 * the inherited getter. Subclasses supply the OU suffix and may replace defaultOrgUnit, which that
 * rule calls.
 */
package com.renmetia.cert.profile.impl.ssl;

import com.renmetia.cert.profile.SSLProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.impl.BaselineCertProfile;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.GeneralName;

public abstract class BaselineSSLProfile extends BaselineCertProfile implements
        SSLProfile {

    private List<String> domains;

    protected BaselineSSLProfile() {
    }

    protected BaselineSSLProfile(CertAttributes certAttributes,
            String... domains) {
        super(certAttributes);
        this.domains = new ArrayList<>();
        // A null or empty varargs array leaves an empty, not null, domain list.
        if (domains != null && domains.length > 0) {
            for (String domain : domains) {
                this.domains.add(domain);
            }
        }
        validity = 365;
        validityUnit = TimeUnit.DAYS.name();
    }

    @Override
    public List<String> getDomains() {
        return domains;
    }

    @Override
    public String getTypeName() {
        return "SSL_BASELINE";
    }

    @Override
    public int getKeyLength() {
        return certAttributes.getKeySize();
    }

    @Override
    public CertAttributes getCertAttributes() {
        return certAttributes;
    }

    @Override
    @JsonIgnore
    public List<GeneralName> getSubjectAltNames() {

        List<GeneralName> names = new ArrayList<GeneralName>();

        List<String> domains = getDomains();

        // Each domain becomes one dNSName entry, in list order; an empty list yields an empty
        // result.
        domains.forEach(domain -> {

            GeneralName name = new GeneralName(GeneralName.dNSName, domain);

            names.add(name);

        });

        return names;
    }

    @Override
    public boolean includeQcStatements() {
        return true;
    }

    @Override
    protected String getOrganizationalUnit() {
        // Each call rewrites the department in certAttributes, so the stored value depends on the
        // date of the call; when certAttributes is null the inherited getter runs unchanged. A
        // parse failure only prints the stack trace and leaves the department as it was.
        if (certAttributes != null) {
            Date cabForbidOUIssuesDate;
            try {
                // After this date the OU is left empty; before it the default OU is used
                String strDate = "2022-08-31";
                cabForbidOUIssuesDate = new SimpleDateFormat("yyyy-MM-dd")
                        .parse(strDate);
                Date todayDate = new Date();
                boolean putOUOrNot = todayDate.after(cabForbidOUIssuesDate);

                if (putOUOrNot) {
                    certAttributes.setDepartment(null);
                } else {
                    certAttributes.setDepartment(defaultOrgUnit());
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return super.getOrganizationalUnit();
    }

    protected String defaultOrgUnit() {
        // For example an OV profile gets "Certificado de Servidor Seguro SSL OV".
        return "Certificado de Servidor Seguro SSL " + getOUSuffix();
    }

    protected abstract String getOUSuffix();

}
