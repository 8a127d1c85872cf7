/*
 * Converts JSON object text into plain Java collections: json2Map parses the text, toMap walks
 * each key, and toValue recurses. Nested objects become maps, arrays become lists, and JSON null
 * becomes Java null; strings, numbers and booleans pass through as org.json returns them.
 */
package com.ixrorio.hsp.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON text into maps, lists, strings, numbers and booleans.
 */
public final class SimpleJsonParser {
	private static final String TAG = "SimpleJsonParser";

	/** Returns the members of a JSON object; an empty map when the text is missing or no object. */
	public static Map<String, Object> json2Map(String json) {
		if (json == null) {
			return new HashMap<String, Object>();
		}
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			Log.w(TAG, "json2Map: " + e.getMessage());
			return new HashMap<String, Object>();
		}
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL is a sentinel object rather than null, so it is replaced here;
		// {"a":null} gives a map with key a mapped to null.
		return value == JSONObject.NULL ? null : value;
	}
}
