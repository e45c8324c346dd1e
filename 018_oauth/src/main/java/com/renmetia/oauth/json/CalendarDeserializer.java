/*
 * Jackson deserializer that builds a Calendar from either of two JSON shapes. An object with a
 * "time" field is read as epoch milliseconds, in the zone named by "timezone". Any other node is
 * handed to a MultiDateDeserializer and placed in the default zone.
 */
package com.renmetia.oauth.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarDeserializer extends JsonDeserializer<Calendar> {
	
	MultiDateDeserializer dateDeserializer = new MultiDateDeserializer();

	@Override
	public Calendar deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		try {
			// Reads the whole value as a tree so it can be checked for fields before choosing a
			// path. For example, {"time":0,"timezone":"UTC"} gives the epoch instant in UTC.
			JsonNode node = p.getCodec().readTree(p);
			JsonNode timeField = node.get("time");
			JsonNode zoneField = node.get("timezone");

			if (timeField != null) {
				Date date = new Date(timeField.asLong());
				String timezone = (zoneField != null ? zoneField.textValue() : TimeZone.getDefault().getID());
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
				calendar.setTime(date);
				return calendar;
			}
			Date date = dateDeserializer.deserialize(p, ctxt, node);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal;
		} catch (Exception e) {
			// Any failure, parsing or zone lookup included, surfaces to Jackson as an IOException.
			throw new IOException(e);
		}
	}
}
