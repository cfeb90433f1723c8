/*
 * Reads and writes entries of a settings map keyed by function name; each entry is itself a map
 * holding "value" and, for some, "values".
 */
package com.renvovex.live.util;

import java.util.ArrayList;
import java.util.Map;

public class Settings {
	public static <T> T getValue(Map<String, Object> list, String function) {
		Map<String, Object> setting = getSetting(list, function);
		// Unchecked cast; a missing function makes getSetting return null, and this call then
		// throws NullPointerException.
		return (T)setting.get("value");
	}

	public static void setValue(Map<String, Object> list, String function, Object value) {
		Map<String, Object> setting = getSetting(list, function);
		setting.put("value", value);
	}

	public static ArrayList<Object> getValues(Map<String, Object> list, String function) {
		return (ArrayList<Object>)getSetting(list, function).get("values");
	}

	public static Map<String, Object> getSetting(Map<String, Object> list, String function) {
		return (Map<String, Object>)list.get(function);
	}
}
