/*
 * Static helpers that turn sizes, second counts and parameter maps into display or URL strings.
 */
package com.renvovex.live.util;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;

public class Formatting {
	public static String readableFileSize(long size) {
		if(size <= 0) return "0 MB";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// Picks the power of 1024: 1536 gives 1.06, floored to 1, shown as 1.5 kB; zero and
		// negative sizes already returned 0 MB.
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static String timeString(int duration) {
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;
		// 3725 seconds gives 01:02:05.
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static String urlParameters(Map<String, Object> parameters) {
		String url = "";
		String token = "?";
		Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			// Keys and values are appended unencoded in map order; an empty map gives an empty
			// string.
			url += token + entry.getKey() + "=" + entry.getValue();
			token = "&";
		}
		return url;
	}
}
