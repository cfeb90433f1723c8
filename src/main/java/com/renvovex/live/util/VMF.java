/*
 * Serialises a Location's latitude, longitude and altitude into a nested JSON metadata document
 * with Gson.
 */
package com.renvovex.live.util;

import android.location.Location;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VMF {
	public static String locationToJson(Location location) {
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("streamname", "v4l2");

		Map<String, Object> vmf = new HashMap<String, Object>();
		// Nested maps and lists are attached before they are filled; they are held by reference,
		// so later puts still appear in the output.
		metaData.put("vmf", vmf);

		ArrayList<Object> metadataArray = new ArrayList<>();
		vmf.put("metadata-array", metadataArray);

		Map<String, Object> locationData = new HashMap<String, Object>();
		metadataArray.add(locationData);
		// The result has one metadata entry of class location whose field-array holds three name
		// and value pairs, in the order latitude, longitude, altitude.
		locationData.put("schema", "vmf://ns.intel.com/vmf/std-dst-schema-1.0");
		locationData.put("class", "location");

		ArrayList<Object> fieldArray = new ArrayList<>();
		locationData.put("field-array", fieldArray);

		Map<String, Object> latitude  = new HashMap<String, Object>();
		Map<String, Object> longitude = new HashMap<String, Object>();
		Map<String, Object> altitude  = new HashMap<String, Object>();
		fieldArray.add(latitude);
		fieldArray.add(longitude);
		fieldArray.add(altitude);
		latitude.put("name", "latitude");
		// Values are the Location's doubles, in degrees for latitude and longitude and in metres
		// for altitude.
		latitude.put("value", location.getLatitude());
		longitude.put("name", "longitude");
		longitude.put("value", location.getLongitude());
		altitude.put("name", "altitude");
		altitude.put("value", location.getAltitude());

		return new Gson().toJson(metaData, Map.class);
	}
}
