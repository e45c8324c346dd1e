/*
 * Builds CentralClientV2 implementations, choosing by the length of the credential string. The
 * host/port and URL overloads follow the same rule, and the credential-free overloads always build
 * the certificate client.
 */
package anf.centralizados.client.client;

import anf.centralizados.client.client.impl.v2.CentralClientCertificateV2Impl;
import anf.centralizados.client.client.impl.v2.CentralClientPassV2Impl;
import anf.centralizados.client.client.impl.v2.CentralClientTokenV2Impl;

public class CentralClientFactoryV2 {

    public static CentralClientV2 createClient(final String userId, final String credentials, final String hostname, final int port) {
        CentralClientV2 client = null;
        // The test is exact equality with 100, unlike the 100-or-more test in
        // CentralClientFactory. So a 101-character credential becomes a token client there but a
        // password client here. Null credentials go to the password client.
        if (credentials != null && credentials.length() == 100) {
            client = new CentralClientTokenV2Impl(userId, credentials, hostname, port);
        }
        else {
            client = new CentralClientPassV2Impl(userId, credentials, hostname, port);
        }
        return client;
    }
    
    public static CentralClientV2 createClient(final String userId, final String credentials, final String url) {
        CentralClientV2 client = null;
        if (credentials != null && credentials.length() == 100) {
            client = new CentralClientTokenV2Impl(userId, credentials, url);
        }
        else {
            client = new CentralClientPassV2Impl(userId, credentials, url);
        }
        return client;
    }
    
    /**
     * These two overloads take no user or credential, so whatever session the certificate client
     * obtains cannot depend on a user id supplied here.
     */
    public static CentralClientV2 createClient(String hostname, int port) {
        return new CentralClientCertificateV2Impl(hostname, port);
    }
    
    public static CentralClientV2 createClient(String url) {
        return new CentralClientCertificateV2Impl(url);
    }


}
