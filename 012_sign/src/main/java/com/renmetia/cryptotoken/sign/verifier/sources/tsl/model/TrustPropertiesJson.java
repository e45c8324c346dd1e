/*
 * Serializable form of a DSS TrustProperties. It holds the TL info and the optional LOTL info as
 * TLinfoJson and LOTLInfoJson snapshots, their XML ids as separate strings, and the trust service
 * provider and time-dependent service values unchanged. toObject rebuilds the TrustProperties
 * through getLotlInfo and getTlInfo.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import eu.europa.esig.dss.model.identifier.Identifier;
import eu.europa.esig.dss.model.timedependent.TimeDependentValues;
import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.tsl.TrustServiceProvider;
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions;

public class TrustPropertiesJson {

	/**
	 * Kept apart from the snapshots so that an identifier survives when a snapshot is absent from
	 * the JSON; the getters then build a placeholder from it.
	 */
	private String tlIdentifier;
	private String lotlIdentifier;

	TLinfoJson tlInfo;

	LOTLInfoJson lotlInfo;

	private TrustServiceProvider trustServiceProvider;

	private TimeDependentValues<TrustServiceStatusAndInformationExtensions> trustService;

	public TrustPropertiesJson() {
	}

	public TrustPropertiesJson(TrustProperties trustProperties) { // NOSONAR
		this.tlInfo = new TLinfoJson( trustProperties.getTLInfo() );
		// A TrustProperties without LOTL info leaves both lotlInfo and lotlIdentifier null, and
		// getLotlInfo then returns null.
		this.lotlInfo = trustProperties.getLOTLInfo() != null ? new LOTLInfoJson( trustProperties.getLOTLInfo() ) : null;
		this.trustServiceProvider = trustProperties.getTrustServiceProvider();
		this.trustService = trustProperties.getTrustService();
		this.tlIdentifier = trustProperties.getTLInfo().getDSSId().asXmlId();
		this.lotlIdentifier = trustProperties.getLOTLInfo() != null ? trustProperties.getLOTLInfo().getDSSId().asXmlId() : null;
	}

	public TrustProperties toObject() {
		TrustProperties trustProperties = new TrustProperties(getLotlInfo(), getTlInfo(), trustServiceProvider, trustService);
		return trustProperties;
	}

	public LOTLInfo getLotlInfo() {
		if ( this.lotlInfo == null && lotlIdentifier != null ) {
			// Placeholder with null cache records and an empty URL, whose DSS id reports the saved
			// lotlIdentifier as its XML id. It is returned as is.
			LOTLInfo info = new LOTLInfo(null, null, null, "") {
				@Override
				public Identifier getDSSId() {
					return new Identifier("LOTL-", new byte[0]) {
						@Override
						public String asXmlId() {
							return lotlIdentifier;
						}
					};
				}
			};
			this.lotlInfo = new LOTLInfoJson(info);
			return info;
		}
		return lotlInfo != null ? lotlInfo.toObject() : null;
	}

	public TLInfo getTlInfo() {
		if ( this.tlInfo == null && tlIdentifier != null ) {
			TLInfo info = new TLInfo(null, null, null, "") {
				@Override
				public Identifier getDSSId() {
					return new Identifier("TL-", new byte[0]) {
						@Override
						public String asXmlId() {
							return tlIdentifier;
						}
					};
				}
			};
			this.tlInfo = new TLinfoJson(info);
			return info;
		}
		return tlInfo.toObject();
	}

}
