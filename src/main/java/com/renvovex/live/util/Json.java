/*
 * Parses JSON into a given class with Gson. Untyped Map and List targets become plain HashMap,
 * ArrayList, String, Boolean, Long or Double values through DictionaryDeserializer. If parsing
 * fails, toType retries from the first '{' and rethrows when there is none.
 */
package com.renvovex.live.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Json {
	/**
	 * Holds the adapters for Map and List; toType builds a new Gson from it on each call.
	 */
	static GsonBuilder gsonBuilder;

	static {
		JsonDeserializer<Object> deserializer = new DictionaryDeserializer();
		gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Map.class, deserializer);
		gsonBuilder.registerTypeAdapter(List.class, deserializer);
	}

	public static <T> T toType(String json, Class<?> classOfT) {
		Gson gson = gsonBuilder.create();
		T object;
		try {
			object = (T) gson.fromJson(json, classOfT);
		}
		catch (JsonSyntaxException e) {
			// the json may have a garbage prefix, so retry from the first '{'
			if (json.indexOf("{") < 0)
				throw e;
			// A second failure here propagates to the caller.
			object = (T) gson.fromJson(json.substring(json.indexOf("{")), classOfT);
		}
		return object;
	}

	private static class DictionaryDeserializer implements JsonDeserializer<Object> {
		@Override
		public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return json.isJsonNull() ? null :
					json.isJsonPrimitive() ? handlePrimitive(json.getAsJsonPrimitive()) :
							json.isJsonArray() ? handleArray(json.getAsJsonArray(), context) :
									handleObject(json.getAsJsonObject(), context);
		}

		private Object handlePrimitive(JsonPrimitive json) {
			Object post;
			if (json.isBoolean())
				post = json.getAsBoolean();
			else if (json.isString())
				post = json.getAsString();
			else {
				Number number = json.getAsNumber();
				// Whole numbers become Long and others Double, so 3 or 3.0 give 3L and 2.5 gives
				// 2.5.
				post = number.doubleValue() == (long)number.doubleValue() ?
						(Object) Long.valueOf(number.longValue()) :
						Double.valueOf(number.doubleValue());
			}
			return post;
		}

		private Object handleArray(JsonArray json, JsonDeserializationContext context) {
			ArrayList<Object> array = new ArrayList<>();
			for (int i = 0; i < json.size(); i++)
				array.add(context.deserialize(json.get(i), Map.class));
			return array;
		}

		private Object handleObject(JsonObject json, JsonDeserializationContext context) {
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<String, JsonElement> entry : json.entrySet())
				map.put(entry.getKey(), context.deserialize(entry.getValue(), Map.class));
			return map;
		}
	}
}
