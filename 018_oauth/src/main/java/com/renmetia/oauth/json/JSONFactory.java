/*
 * Keeps one shared, statically configured ObjectMapper and offers static helpers that turn JSON
 * strings or bytes into objects and objects into JSON strings. Each helper builds a fresh reader
 * or writer from the mapper's current settings, so changes made through setDateFormat,
 * configureJsonMapper or deserializeInterface affect every later call in the process. Jackson's
 * IOException and JsonProcessingException are rethrown as JsonException, which callers need not
 * declare.
 */
package com.renmetia.oauth.json;

import com.renmetia.oauth.json.exception.JsonException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public class JSONFactory {
	
	/**
	 * Process-wide instance; every helper and every caller of getMapper shares it.
	 */
	private static ObjectMapper mapper;
	
	static {
		mapper = new ObjectMapper();
		// Incoming JSON may carry fields the target class lacks without the read failing.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Null properties are left out of written JSON rather than written as null.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z"));
		// Fields are bound directly, whatever their visibility, so classes need no getters or
		// setters to be mapped.
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		
		//Date custom deserializer
		SimpleModule dateModule = new SimpleModule("date-format");
		dateModule.addDeserializer(Date.class, new MultiDateDeserializer());
		mapper.registerModule(dateModule);
		
		//Calendar custom deserializer
		SimpleModule calendarModule = new SimpleModule("calendar");
		calendarModule.addDeserializer(Calendar.class, new CalendarDeserializer());
		mapper.registerModule(calendarModule);
		
		//Java time module
		mapper.registerModule(new JavaTimeModule());
	}
	
	private JSONFactory() {}

	public static <T> T buildObject(String content, Class<T> clazz) {
		// Convenience overloads pass no alias and an identity customizer to the four-argument
		// forms.
		return buildObject(content, null, clazz, (reader)->reader);
	}
	
	public static <T> T buildObject(byte[] content, Class<T> clazz) {
		return buildObject(content, null, clazz, (reader)->reader);
	}

	public static <T> T buildObject(String content, String alias, Class<T> clazz) {
		return buildObject(content, alias, clazz, (reader)->reader);
	}
	
	public static <T> T buildObject(byte[] content, String alias, Class<T> clazz) {
		return buildObject(content, alias, clazz, (reader)->reader);
	}

	public static <T> T buildObject(String content, String alias, Class<T> clazz, UnaryOperator<ObjectReader> func) {
		try {
			// A null customizer is treated as leaving the reader unchanged.
			if (func == null)
				func = reader->reader; 
			// A non-null alias makes the reader expect the value wrapped in a one-field object of
			// that name, for example {"request":{...}}. With a null alias, unwrapping follows the
			// mapper's UNWRAP_ROOT_VALUE setting.
			return func.apply(mapper.reader().withRootName(alias)).readValue(content, clazz);
		} catch (IOException e) {
			throw new JsonException(e);
		}
	}
	
	public static <T> T buildObject(byte[] content, String alias, Class<T> clazz, UnaryOperator<ObjectReader> func) {
		try {
			if (func == null)
				func = reader->reader; 
			return func.apply(mapper.reader().withRootName(alias)).readValue(content, clazz);
		} catch (IOException e) {
			throw new JsonException(e);
		}
	}

	public static <T> String buildJSON(T obj) {
		return buildJSON(obj, null, (writer)->writer);
	}

	public static <T> String buildJSON(T obj, String alias) {
		return buildJSON(obj, alias, (writer)->writer);
	}
	
	public static <T> String buildJSON(T obj, String alias, UnaryOperator<ObjectWriter> func) {
		try {
			if (func == null)
				func = writer->writer;
			// An alias wraps the written value the same way, for example alias "request" gives
			// {"request":{...}}.
			return func.apply(mapper.writer().withRootName(alias)).writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new JsonException(e);
		}
	}

	public static ObjectMapper getMapper() {
		return mapper;
	}
	
	/**
	 * Replaces the format the shared mapper uses when writing Date values.
	 */
	public static void setDateFormat(DateFormat dateFormat) {
		mapper.setDateFormat(dateFormat);
	}
	
	/**
	 * Lets callers change the shared mapper in place, for example to enable features.
	 */
	public static void configureJsonMapper(Consumer<ObjectMapper> config) {
		config.accept(mapper);
	}
	
	public static <I, C extends I> void deserializeInterface(Class<I> interfaceClass, Class<C> implClass) {
		deserializeInterface(mapper, interfaceClass, implClass);
	}
	
	public static <I, C extends I> void deserializeInterface(ObjectMapper mapper, Class<I> interfaceClass, Class<C> implClass) {
		// Module name is built from both simple class names, for example "Foo-FooImpl".
		SimpleModule module = new SimpleModule(interfaceClass.getSimpleName() + "-" + implClass.getSimpleName());
		module.addDeserializer(interfaceClass, new InterfaceDeserializer<>(interfaceClass, implClass));
		mapper.registerModule(module);
	}
}
