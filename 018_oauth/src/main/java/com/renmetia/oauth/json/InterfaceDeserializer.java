/*
 * Jackson deserializer registered for an interface type that reads each occurrence as one fixed
 * implementation class.
 */
package com.renmetia.oauth.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class InterfaceDeserializer<I, C extends I> extends StdDeserializer<I> {
	private static final long serialVersionUID = 1L;
	private Class<C> implClass;

	public InterfaceDeserializer(Class<I> interfaceClass, Class<C> implClass) {
		super(interfaceClass);
		this.implClass = implClass;
	}

	@Override
	public I deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// Delegates to the parser, so the implementation class's own Jackson mapping applies.
		return p.readValueAs(implClass);
	}
}
