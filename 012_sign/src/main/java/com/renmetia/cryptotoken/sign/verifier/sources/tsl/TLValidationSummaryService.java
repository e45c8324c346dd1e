/*
 * Holds TL and LOTL information for the certificate source and fills it lazily. A lookup by
 * identifier first searches the lists kept by the parent summary. On a miss it posts the
 * identifier to the TSL validation service and appends the parsed answer. It reuses the HTTP
 * client, request settings and base URL of ANFTSLServiceCertificateSource, which calls refresh on
 * its hourly reset.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.model.LOTLInfoJson;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.model.TLinfoJson;

import eu.europa.esig.dss.model.identifier.Identifier;
import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TLValidationJobSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class TLValidationSummaryService extends TLValidationJobSummary {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(TLValidationSummaryService.class);
	
	private HttpClient client;
	
	private RequestConfig config;
	
	private String url;
	
	public TLValidationSummaryService(String url, HttpClient client, RequestConfig config) {
		// The lists are wrapped in ArrayList so the clear and add calls below work on mutable
		// lists. Both are emptied at once, so all info comes from the service.
		super(new ArrayList<>(List.of(new LOTLInfo(null, null, null, ""))), new ArrayList<>(List.of(new TLInfo(null, null, null, ""))));
		this.client = client;
		this.config = config;
		this.url = url;
		getOtherTLInfos().clear();
		getLOTLInfos().clear();
	}
	
	/**
	 * Only the TL infos are dropped; LOTL infos fetched earlier stay.
	 */
	public synchronized void refresh() {
		getOtherTLInfos().clear();
	}

	@Override
	public synchronized TLInfo getTLInfoById(Identifier identifier) {
		TLInfo tlinfo = super.getTLInfoById(identifier);
		if (tlinfo != null) {
			return tlinfo;
		}
		try {
			tlinfo = connect(
					"/validate/tsl/info-id", 
					identifier.asXmlId(),
					json -> {
						TLinfoJson info = TLinfoJson.fromJson(json);
						TLInfo tl = info.toObject();
						// Appending lets the parent lookup above find this entry on later calls,
						// until the next refresh.
						getOtherTLInfos().add(tl);
						log.info("tlinfo from service: " + tl.getDSSId().asXmlId());
						return tl;
					});
		} catch (UnsupportedOperationException | IOException e) {
			log.warn("error tl info cert " + identifier.asXmlId() + " error: " + e.getMessage());
		}
		// Null when the service answers with a non-200 status or the request fails.
		return tlinfo;
	}
	
	@Override
	public synchronized LOTLInfo getLOTLInfoById(Identifier identifier) {
		LOTLInfo info = super.getLOTLInfoById(identifier);
		if (info != null) {
			return info;
		}
		try {
			info = connect(
					"/validate/tsl/lotl-info-id", 
					identifier.asXmlId(),
					json -> {
						LOTLInfoJson lotl = LOTLInfoJson.fromJson(json);
						LOTLInfo tl = lotl.toObject();
						// Unlike TL infos, entries added here survive refresh.
						getLOTLInfos().add(tl);
						log.info("lotl info from service: " + tl.getDSSId().asXmlId());
						return tl;
					});
		} catch (UnsupportedOperationException | IOException e) {
			log.warn("error tl info cert " + identifier.asXmlId() + " error: " + e.getMessage());
		}
		return info;
	}

	/**
	 * Posts the identifier as a plain text body and applies the parser to the body of a 200
	 * response. Other statuses give null without calling the parser.
	 */
	private <R> R connect(String endpoint, String id, Function<String, R> result) throws IOException {
		HttpPost request = new HttpPost(url + endpoint);
		request.setEntity(new StringEntity(id));
		request.setConfig(config);

		return client.execute(request, httpResp -> {
			int statusCode = httpResp.getCode();
			if (statusCode == 200) {
				String json = new String(IOUtils.toByteArray(httpResp.getEntity().getContent()));
				return result.apply(json);
			}
			return null;
		});
	}

	
}
