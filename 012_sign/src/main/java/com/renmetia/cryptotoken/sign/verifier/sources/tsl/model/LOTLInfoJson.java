/*
 * Extends the serializable TL snapshot with the child TL entries of a list of trusted lists, each
 * wrapped in its own TLinfoJson. toObject rebuilds the DSS LOTLInfo from the parent's cache
 * records and URL, then reattaches the rebuilt children. fromJson reads the same shape back with
 * Gson.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.TLInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LOTLInfoJson extends TLinfoJson {

	private List<TLinfoJson> tlInfos;

	public LOTLInfoJson(LOTLInfo info) {
		super( info );
		// A null child list stays null, and toObject then leaves the children unset.
		if ( info.getTLInfos() != null ) {
			tlInfos = new ArrayList<>(info.getTLInfos().size());
			for ( TLInfo tlInfo : info.getTLInfos() ) {
				tlInfos.add( new TLinfoJson(tlInfo) );
			}
		}
		List<TLInfo> tlInfos = info.getTLInfos();
	}

	@Override
	public LOTLInfo toObject() {
		TLInfo tlInfo = super.toObject();
		LOTLInfo info = new LOTLInfo(tlInfo.getDownloadCacheInfo(), tlInfo.getParsingCacheInfo(),
				tlInfo.getValidationCacheInfo(), tlInfo.getUrl());
		if ( tlInfos != null ) {
			info.setTlInfos( tlInfos.stream().map( TLinfoJson::toObject ).toList() );
		}
		return info;
	}

	public static LOTLInfoJson fromJson(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( Date.class, new DateDeserializer("yyyy-MM-dd HH:mm:ssZ") );
		// Fields and classes of type X509Certificate are skipped while reading. Dates go through
		// DateDeserializer with the same pattern that TLinfoJson.toJson writes.
		gsonBuilder.setExclusionStrategies(new ExclusionStrategy[] {
			new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes f) {
					return X509Certificate.class.equals( f.getDeclaredClass() );
				}
				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return X509Certificate.class.equals( clazz );
				}
			}
		});
		return gsonBuilder.create().fromJson( json, LOTLInfoJson.class );
	}

}
