/*
 * Jackson deserializer for Date that reads the value as a tree and accepts null, a number of epoch
 * milliseconds, or text matching one of DATE_FORMATS, tried in order.
 */
package com.renmetia.oauth.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Deserializa fechas enviadas como milisegundos o como texto en alguno de los formatos admitidos.
 */
public class MultiDateDeserializer extends StdDeserializer<Date> {

	private static final long serialVersionUID = 1L;

	/**
	 * Order matters because DateFormat.parse ignores trailing text. A short pattern like
	 * yyyy-MM-dd placed earlier would accept a full timestamp and drop its time. Zone-less
	 * patterns use the default time zone.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.S z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy" };

	public MultiDateDeserializer() {
		super(Date.class);
	}

	@Override
	public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonNode node = p.getCodec().readTree(p);
		return deserialize(p, ctxt, node);
	}

	public Date deserialize(JsonParser p, DeserializationContext ctxt, JsonNode node) throws IOException {
		// A missing or JSON null node gives null rather than an error.
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isNumber()) {
			return new Date(node.asLong());
		}
		String date = node.asText();
		for (String format : DATE_FORMATS) {
			try {
				// A new SimpleDateFormat is made for each try because it is not thread-safe.
				// Non-lenient parsing rejects out-of-range fields such as month 13.
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sdf.setLenient(false);
				return sdf.parse(date);
			} catch (ParseException e) {
				// next format
			}
		}
		throw new IOException("Unparseable date: \"" + date + "\"");
	}
}
