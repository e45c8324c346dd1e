/*
 * Resolves signature policy documents by URL. It downloads each URL's content over HTTP the first
 * time that URL is requested and stores it in the map given to the superclass, which then does the
 * lookup. A URL is marked known only after a successful download, so a failed fetch is logged and
 * tried again on the next request.
 */
package com.renmetia.cryptotoken.sign.policy;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.policy.SignaturePolicyProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ANFSignaturePolicyProvider extends SignaturePolicyProvider {
    private static final Logger log = LogManager.getLogger(ANFSignaturePolicyProvider.class);
    CommonsDataLoader httpDataLoader = new CommonsDataLoader();

    private Set<String> knownPolicyUrls = new TreeSet<>();
    Map<String, DSSDocument> signaturePoliciesByUrl = new HashMap<>();


    public ANFSignaturePolicyProvider() {
        // Connection and socket timeouts are 30 seconds, and response and connection-request
        // timeouts are 3 seconds, since CommonsDataLoader takes milliseconds.
        httpDataLoader.setTimeoutConnection(30000);
        httpDataLoader.setTimeoutSocket(30000);
        httpDataLoader.setTimeoutResponse(3000);
        httpDataLoader.setTimeoutConnectionRequest(3000);
        setDataLoader(httpDataLoader);
        setSignaturePoliciesByUrl(signaturePoliciesByUrl);
    }

    @Override
    public DSSDocument getSignaturePolicyByUrl(String url) {
        addUrl(url);
        return super.getSignaturePolicyByUrl(url);
    }

    private void addUrl(String url) {
        if (!knownPolicyUrls.contains(url)) {
            try {
                byte[] content = httpDataLoader.get(url);
                signaturePoliciesByUrl.put(url, new InMemoryDocument(content));
                knownPolicyUrls.add(url);
            } catch (Exception e) {
                // The exception is swallowed, so the superclass lookup still runs with no entry
                // stored for this URL.
                log.error(String.format("error agregando url de politica: %s", url), e);
            }
        }
    }

}
