/*
 * Wraps a list of DSS TrustProperties for storage as JSON. The constructor converts each entry to
 * TrustPropertiesJson, toJson writes the list with the JSONFactory Jackson mapper, fromJson reads
 * it back with Gson, and toList converts every entry back to TrustProperties. Writing and reading
 * use the same "yyyy-MM-dd HH:mm:ssZ" date pattern, with UTC applied on the writing side.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import com.renmetia.oauth.json.JSONFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import eu.europa.esig.dss.model.tsl.Condition;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.tsl.dto.condition.CompositeCondition;
import eu.europa.esig.dss.tsl.dto.condition.PolicyIdCondition;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TrustPropertiesListJson {

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

	private List<TrustPropertiesJson> properties;

	public TrustPropertiesListJson(List<TrustProperties> props) { // NOSONAR
		// A null list leaves properties null; an empty list gives an empty one.
		if ( props != null ) {
			this.properties = new ArrayList<>(props.size());
			props.forEach( p -> {
				this.properties.add( new TrustPropertiesJson(p) );
			});
		}
	}

	public TrustPropertiesListJson() {
	}

	public List<TrustPropertiesJson> getProperties() {
		return properties;
	}

	public String toJson () throws JsonProcessingException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		dateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
		JSONFactory.getMapper().setDateFormat( dateFormat );
		JSONFactory.getMapper().disable( SerializationFeature.WRITE_DATES_AS_TIMESTAMPS );
		return JSONFactory.getMapper().writeValueAsString(this);
	}

	public static TrustPropertiesListJson fromJson(String json) throws JsonMappingException, JsonProcessingException  {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( Date.class, new DateDeserializer("yyyy-MM-dd HH:mm:ssZ") );

		// Condition is an interface, so Gson needs a concrete class. An object with a "policyOid"
		// key becomes PolicyIdCondition, and any other object becomes CompositeCondition.
		InterfaceSerializer<Condition> serializer = new InterfaceSerializer<>(CompositeCondition.class);
		serializer.alias( "policyOid", PolicyIdCondition.class );
		gsonBuilder.registerTypeAdapter( Condition.class, serializer );

		// Skips fields and classes of type X509Certificate while reading.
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
		return gsonBuilder.create().fromJson(json, TrustPropertiesListJson.class);
	}

	/**
	 * Expects properties to be set. If it is null, as after a null input list or the no-argument
	 * constructor, forEach throws NullPointerException. Entries keep their order.
	 */
	public List<TrustProperties> toList() {
		List<TrustProperties> properties = new ArrayList<>();
		this.properties.forEach( p -> properties.add(p.toObject()) );
		return properties;
	}
}
