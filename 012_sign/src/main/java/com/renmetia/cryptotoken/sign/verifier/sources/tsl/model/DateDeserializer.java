/*
 * Gson adapter that turns a JSON string into a Date. It first tries the format given to the
 * constructor, then each pattern in DATE_FORMATS in order, and returns the first successful parse.
 * A blank string yields null. If every pattern fails, it throws a RuntimeException that names the
 * fallback patterns.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateDeserializer  implements JsonDeserializer<Date> {

	private static final Logger log = LogManager.getLogger( DateDeserializer.class );

	private String format;

	/**
	 * Order matters here because SimpleDateFormat.parse(String) can stop before the end of the
	 * text. Longer patterns therefore come before shorter prefixes such as yyyy-MM-dd; in reverse
	 * order, a full timestamp would lose its time part.
	 */
	private static final String[] DATE_FORMATS = new String[] {
			"yyyy-MM-dd HH:mm:ss.S z",
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			"yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH-mm-ss",
			"yyyy:MM:dd HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy:MM:dd",
			"dd-MM-yyyy HH:mm:ss"
	};

	public DateDeserializer(String format) {
		super();
		this.format = format;
	}

	@Override
	public Date deserialize(JsonElement element, Type type, JsonDeserializationContext ctxt)
			throws JsonParseException {
		String date = element.getAsString();
		if ( date != null && date.isBlank() ) {
			return null;
		}
		try {
			// A new formatter is built for each attempt, so no SimpleDateFormat instance is shared
			// across calls.
			return new SimpleDateFormat( this.format ).parse( date );
		} catch (Exception e1) {
			log.debug( "no se pudo parsear la fecha {} con el formato por defecto: {}. el error es: {}", date, this.format, e1.getMessage() );
			for (String DATE_FORMAT : DATE_FORMATS) {
				try {
					return new SimpleDateFormat(DATE_FORMAT).parse(date);
				} catch (Exception e2) {
					log.debug( "no se pudo parsear la fecha {} con el formato: {}. el error es: {}", date, DATE_FORMAT, e2.getMessage() );
				}
			}
		}
		throw new RuntimeException("Unparseable date: \"" + date + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
	}

}
