/*
 * Gson adapter for an interface type. Writing uses the value's runtime class. Reading picks a
 * concrete class from the JSON object's keys and falls back to the default class when no key
 * matches.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InterfaceSerializer<T> implements JsonSerializer<T>, JsonDeserializer<T> {

	private final Map<String, Class<? extends T>> aliasImpl = new TreeMap<>();
	private Class<? extends T> defaultImpl;

	public InterfaceSerializer(Class<? extends T> defaultImpl) {
		this.defaultImpl = defaultImpl;
	}

	public void alias(String alias, Class<? extends T> impl) {
		this.aliasImpl.put(alias, impl);
	}

	@Override
	public JsonElement serialize(T value, Type type, JsonSerializationContext context) {
		Type targetType = value != null ? value.getClass() : type;
		return context.serialize(value, targetType);
	}

	@Override
	public T deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) {
		Class<? extends T> impl = null;
		// The element must be a JSON object. The first key, in the object's own key order, that
		// matches a registered alias decides the class. For example, a "policyOid" key maps to
		// whatever class alias("policyOid", ...) registered; with no match, defaultImpl is used.
		Set<String> keySet = ((JsonObject) jsonElement).keySet();
		for ( String key : keySet ) {
			impl = this.aliasImpl.get( key );
			if ( impl != null ) {
				break;
			}
		}
		if ( impl == null ) {
			impl = this.defaultImpl;
		}
		if ( impl != null ) {
			return context.deserialize(jsonElement, impl);
		}
		return null;
	}

}
