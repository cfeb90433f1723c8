/*
 * Serves the YouTube live calls from two in-memory maps, broadcasts and streams keyed by id,
 * guarded by this object's lock so that requests and broadcasts() run one at a time. Each request
 * first needs a Bearer token that GoogleAuthStub accepts and a non-empty part list, and is then
 * dispatched on method plus path. Insert stores the resource, bind moves a broadcast between
 * created and ready, and transition checks the TRANSITIONS table and asks
 * ServiceStubs.streamStatus whether the bound stream is being sent. Every reply is cut by parts()
 * down to kind, etag, id and the requested parts.
 */
package com.renvovex.stubs.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the YouTube Data API v3 at https://www.googleapis.com/youtube/v3/ (the root URL and
 * service path of google-api-services-youtube): liveBroadcasts list/insert/bind/transition and
 * liveStreams list/insert, kept in memory, for a Bearer access token from GoogleAuthStub. A
 * stream's status.streamStatus is "active" while the camera sends RTMP under its stream name
 * (ServiceStubs' ingest listener), "inactive" after, "ready" before. Replies hold kind, etag, id
 * and the requested parts.
 */
final class YouTubeStub implements HttpHandler {
	/**
	 * Every inserted resource gets this one fixed channel id, whereas YouTube sets the channel of
	 * the authenticated user.
	 */
	private static final String CHANNEL_ID = "UCstandInChannel000000000";
	private static final String INGESTION_ADDRESS = "rtmp://a.rtmp.youtube.com/live2";
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
	private static final Set<String> ACTIVE = Set.of("testStarting", "testing", "liveStarting", "live");
	private static final Set<String> UPCOMING = Set.of("created", "ready");
	/** transition target to the lifecycle states it may start from */
	private static final Map<String, Set<String>> TRANSITIONS = Map.of("testing", Set.of("ready"), "live",
			Set.of("ready", "testing"), "complete", Set.of("testing", "live"));

	private final GoogleAuthStub auth;
	private final Map<String, JsonObject> broadcasts = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> streams = new LinkedHashMap<String, JsonObject>();

	YouTubeStub(GoogleAuthStub auth) {
		this.auth = auth;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ") || !auth.isValid(authorization.substring(7))) {
			error(ex, 401, "global", "authError", "Invalid Credentials");
			return;
		}
		Map<String, String> q = ServiceStubs.query(ex.getRequestURI().getRawQuery());
		Set<String> parts = q.get("part") == null ? Set.of() : new LinkedHashSet<String>(Arrays.asList(q.get("part").split(",")));
		if (parts.isEmpty()) {
			error(ex, 400, "global", "required", "Required parameter: part");
			return;
		}
		String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/youtube/v3/".length());
		switch (call) {
		case "GET liveBroadcasts": {
			List<JsonObject> items = new ArrayList<JsonObject>();
			// A list call with none of id, mine or broadcastStatus is answered here as if
			// broadcastStatus were all, whereas YouTube rejects a list call that gives no filter.
			String status = q.getOrDefault("broadcastStatus", "all");
			for (JsonObject b : selected(broadcasts, q.get("id"))) {
				String lifeCycle = b.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
				if (status.equals("all") || status.equals("active") && ACTIVE.contains(lifeCycle)
						|| status.equals("upcoming") && UPCOMING.contains(lifeCycle)
						|| status.equals("completed") && lifeCycle.equals("complete"))
					items.add(b);
			}
			list(ex, "youtube#liveBroadcastListResponse", items, parts);
			break;
		}
		case "POST liveBroadcasts": {
			JsonObject b = resource(ex, "youtube#liveBroadcast", 11);
			object(b, "status").addProperty("lifeCycleStatus", "created");
			object(b, "contentDetails");
			broadcasts.put(b.get("id").getAsString(), b);
			reply(ex, b, parts);
			break;
		}
		case "POST liveBroadcasts/bind": {
			JsonObject b = broadcasts.get(q.get("id"));
			String streamId = q.get("streamId");
			if (b == null) error(ex, 404, "youtube.liveBroadcast", "liveBroadcastNotFound", "Broadcast not found");
			else if (streamId != null && !streams.containsKey(streamId))
				error(ex, 404, "youtube.liveBroadcast", "liveStreamNotFound", "Stream not found");
			else {
				JsonObject details = b.getAsJsonObject("contentDetails");
				JsonObject status = b.getAsJsonObject("status");
				String lifeCycle = status.get("lifeCycleStatus").getAsString();
				if (streamId != null) {
					details.addProperty("boundStreamId", streamId);
					details.addProperty("boundStreamLastUpdateTimeMs", now());
					if (lifeCycle.equals("created")) status.addProperty("lifeCycleStatus", "ready");
				} else {
					details.remove("boundStreamId");
					if (lifeCycle.equals("ready")) status.addProperty("lifeCycleStatus", "created");
				}
				reply(ex, b, parts);
			}
			break;
		}
		case "POST liveBroadcasts/transition":
			transition(ex, broadcasts.get(q.get("id")), q.get("broadcastStatus"), parts);
			break;
		case "GET liveStreams": {
			List<JsonObject> items = selected(streams, q.get("id"));
			for (JsonObject s : items) updateStreamStatus(s);
			list(ex, "youtube#liveStreamListResponse", items, parts);
			break;
		}
		case "POST liveStreams": {
			JsonObject s = resource(ex, "youtube#liveStream", 26);
			JsonObject ingestion = object(object(s, "cdn"), "ingestionInfo");
			ingestion.addProperty("ingestionAddress", INGESTION_ADDRESS);
			String name = ServiceStubs.randomId(16, "abcdefghijklmnopqrstuvwxyz0123456789");
			ingestion.addProperty("streamName", String.join("-", name.substring(0, 4), name.substring(4, 8), name.substring(8, 12), name.substring(12)));
			streams.put(s.get("id").getAsString(), s);
			updateStreamStatus(s);
			reply(ex, s, parts);
			break;
		}
		default:
			error(ex, 404, "global", "notFound", "Not Found");
		}
	}

	/** testing and live need the bound stream active; live from ready only without a monitor stream. */
	private void transition(HttpExchange ex, JsonObject b, String target, Set<String> parts) throws IOException {
		if (b == null) {
			error(ex, 404, "youtube.liveBroadcast", "liveBroadcastNotFound", "Broadcast not found");
			return;
		}
		if (!TRANSITIONS.containsKey(target)) {
			error(ex, 400, "youtube.liveBroadcast", "invalidBroadcastStatus", "Invalid broadcastStatus");
			return;
		}
		JsonObject status = b.getAsJsonObject("status");
		JsonObject details = b.getAsJsonObject("contentDetails");
		String lifeCycle = status.get("lifeCycleStatus").getAsString();
		JsonObject monitor = details.getAsJsonObject("monitorStream");
		boolean monitorOn = monitor != null && monitor.has("enableMonitorStream") && monitor.get("enableMonitorStream").getAsBoolean();
		if (lifeCycle.equals(target)) {
			error(ex, 403, "youtube.liveBroadcast", "redundantTransition", "Redundant transition");
			return;
		}
		if (!TRANSITIONS.get(target).contains(lifeCycle) || target.equals("live") && lifeCycle.equals("ready") && monitorOn) {
			error(ex, 403, "youtube.liveBroadcast", "invalidTransition", "Invalid transition");
			return;
		}
		if (!target.equals("complete")) {
			JsonObject stream = details.has("boundStreamId") ? streams.get(details.get("boundStreamId").getAsString()) : null;
			if (stream == null || !updateStreamStatus(stream).equals("active")) {
				error(ex, 403, "youtube.liveBroadcast", "errorStreamInactive", "Stream is inactive");
				return;
			}
		}
		status.addProperty("lifeCycleStatus", target);
		if (target.equals("live")) b.getAsJsonObject("snippet").addProperty("actualStartTime", now());
		if (target.equals("complete")) b.getAsJsonObject("snippet").addProperty("actualEndTime", now());
		reply(ex, b, parts);
	}

	private String updateStreamStatus(JsonObject stream) {
		String streamStatus = ServiceStubs.streamStatus(
				stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo").get("streamName").getAsString());
		object(stream, "status").addProperty("streamStatus", streamStatus);
		return streamStatus;
	}

	/** The posted resource with a new id, kind, etag and the snippet's publishedAt and channelId. */
	private JsonObject resource(HttpExchange ex, String kind, int idLength) throws IOException {
		JsonObject r = JsonParser.parseString(new String(ServiceStubs.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
		r.addProperty("kind", kind);
		r.addProperty("etag", "\"" + ServiceStubs.randomHex(16) + "\"");
		r.addProperty("id", ServiceStubs.randomId(idLength, ID_CHARS));
		JsonObject snippet = object(r, "snippet");
		snippet.addProperty("publishedAt", now());
		snippet.addProperty("channelId", CHANNEL_ID);
		return r;
	}

	private static List<JsonObject> selected(Map<String, JsonObject> all, String ids) {
		if (ids == null) return new ArrayList<JsonObject>(all.values());
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (String id : ids.split(",")) {
			if (all.containsKey(id)) items.add(all.get(id));
		}
		return items;
	}

	private static JsonObject object(JsonObject parent, String name) {
		if (!parent.has(name)) parent.add(name, new JsonObject());
		return parent.getAsJsonObject(name);
	}

	private static JsonObject parts(JsonObject full, Set<String> parts) {
		JsonObject o = new JsonObject();
		for (String name : List.of("kind", "etag", "id")) o.add(name, full.get(name));
		for (String part : parts) {
			if (full.has(part) && !part.equals("id")) o.add(part, full.get(part).deepCopy());
		}
		return o;
	}

	private static void reply(HttpExchange ex, JsonObject resource, Set<String> parts) throws IOException {
		ServiceStubs.json(ex, 200, parts(resource, parts));
	}

	/**
	 * Every match goes into a single page with no nextPageToken, and maxResults is ignored,
	 * whereas YouTube pages its list results.
	 */
	private static void list(HttpExchange ex, String kind, List<JsonObject> items, Set<String> parts) throws IOException {
		JsonObject page = new JsonObject();
		page.addProperty("kind", kind);
		page.addProperty("etag", "\"" + ServiceStubs.randomHex(16) + "\"");
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("totalResults", items.size());
		pageInfo.addProperty("resultsPerPage", items.size());
		page.add("pageInfo", pageInfo);
		JsonArray array = new JsonArray();
		for (JsonObject item : items) array.add(parts(item, parts));
		page.add("items", array);
		ServiceStubs.json(ex, 200, page);
	}

	/** Google's error body, which the client library turns into a GoogleJsonResponseException. */
	private static void error(HttpExchange ex, int code, String domain, String reason, String message) throws IOException {
		JsonObject item = new JsonObject();
		item.addProperty("domain", domain);
		item.addProperty("reason", reason);
		item.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(item);
		JsonObject error = new JsonObject();
		error.add("errors", errors);
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
		ServiceStubs.json(ex, code, body);
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	synchronized List<JsonObject> broadcasts() {
		List<JsonObject> copies = new ArrayList<JsonObject>();
		for (JsonElement b : broadcasts.values()) copies.add(b.deepCopy().getAsJsonObject());
		return copies;
	}
}
