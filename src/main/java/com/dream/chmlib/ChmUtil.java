/*
 * Static helpers for the CHM reader: a tag check that turns a mismatch into ChmParseException, a
 * hex dump of a string's UTF-16 code units, and a small JSON writer. toJSON hands the map to
 * appendJSON, which recurses through nested maps and lists and leaves all string quoting and
 * escaping to appendString.
 */
package com.dream.chmlib;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChmUtil {
	/** Throws ChmParseException when a structure's tag is not the expected one. */
	public static void assertEqual(byte[] expected, byte[] actual) {
		if (!Arrays.equals(expected, actual)) {
			// The tags are turned into text with the platform's default charset, so the message is
			// only meant for reading.
			throw new ChmParseException("Unmatch tag: expected " + new String(expected) + ", found " + new String(actual));
		}
	}

	/** The UTF-16 code units of s as hex numbers, e.g. "/a" gives "002f 0061". */
	public static String dumpUTF16(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (i > 0) sb.append(' ');
			sb.append(String.format("%04x", (int) s.charAt(i)));
		}
		return sb.toString();
	}

	/** JSON text of a map whose values are strings, numbers, booleans, maps or lists of them. */
	public static String toJSON(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		appendJSON(sb, map);
		return sb.toString();
	}

	private static void appendJSON(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			// Keys of any type are written as JSON strings through String.valueOf, so a null key
			// becomes "null"; pairs come out in the map's own iteration order.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				appendString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				appendJSON(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first) sb.append(',');
				first = false;
				appendJSON(sb, o);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			appendString(sb, value.toString());
		}
	}

	private static void appendString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}
}
