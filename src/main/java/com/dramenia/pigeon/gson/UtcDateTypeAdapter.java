/*
 * Gson adapter that turns Dates into UTC text with millisecond precision and parses that text
 * back, mapping JSON null to null both ways.
 */
package com.dramenia.pigeon.gson;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads dates as ISO-8601 UTC text, e.g. "2015-06-01T08:30:00.000Z"; null stays null.
 */
public final class UtcDateTypeAdapter extends TypeAdapter<Date> {

	/**
	 * A new SimpleDateFormat per call, since that class is not thread-safe and a shared instance
	 * could mix up concurrent results.
	 */
	private static DateFormat format() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The trailing 'Z' is a literal, so the zone must be set to UTC here; text with a numeric
		// offset does not match the pattern.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Override
	public void write(JsonWriter out, Date date) throws IOException {
		if (date == null) {
			out.nullValue();
		} else {
			out.value(format().format(date));
		}
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		String text = in.nextString();
		try {
			return format().parse(text);
		} catch (ParseException e) {
			// Text in another shape, such as one without the millisecond part, fails parsing and
			// surfaces as a JsonParseException carrying that text.
			throw new JsonParseException(text, e);
		}
	}
}
