/*
 * Public-field request with login data and a set of aliases.
 */
package anf.centralizados.core.json.request.v2;

import java.util.HashSet;

/**
 * Request to get full certificate info
 */
public class RequestGetFullCertInfoHandlerV2 {

    public String userId;
    public String pass;
    public HashSet<String> aliases;

    public RequestGetFullCertInfoHandlerV2() { }

    /**
     * Sets only userId and pass; aliases stays null until assigned directly.
     */
    public RequestGetFullCertInfoHandlerV2(
            String userId,
            String pass
    ) {

        this.userId = userId;
        this.pass = pass;

    }

}
