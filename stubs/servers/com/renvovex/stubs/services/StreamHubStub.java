package com.renvovex.stubs.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the hosted cloud: the session API of https://api.streamhub.example (createSession,
 * putSessionMeta, get, createStream, putStreamMeta, and the upload/download URLs they hand out,
 * https://api.streamhub.example/files/SESSID/...) and the session page
 * http://www.streamhub.example/sessions/SESSID. A session's meta goes to its file "meta/PATH", a
 * stream's to "streams/STREAMID/PATH". Its RTMP ingest (rtmp://ems.streamhub.example/live) is
 * ServiceStubs' listener; the page shows which streams are being sent.
 */
final class StreamHubStub implements HttpHandler {
	private static final String FILES = "https://api.streamhub.example/files/";

	private record StoredFile(String type, byte[] data) {
	}

	/** sessId to the stream ids added to it */
	private final Map<String, Set<String>> sessions = new LinkedHashMap<String, Set<String>>();
	private final Set<String> streams = new HashSet<String>();
	/** file keys handed out as upload URLs, with the content length declared for each */
	private final Map<String, Long> uploadSlots = new HashMap<String, Long>();
	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = ServiceStubs.query(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();
		String sessId = q.get("sessId");
		if (path.startsWith("/files/")) {
			String key = path.substring("/files/".length());
			if (method.equals("PUT")) {
				byte[] data = ServiceStubs.body(ex);
				// as a signed upload URL: only the declared number of bytes is taken
				if (!uploadSlots.containsKey(key) || uploadSlots.get(key) != data.length) {
					ServiceStubs.reply(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes());
					return;
				}
				files.put(key, new StoredFile(ex.getRequestHeaders().getFirst("Content-Type"), data));
				ServiceStubs.reply(ex, 200, "application/xml", "<ok/>".getBytes());
			} else {
				StoredFile file = files.get(key);
				if (file == null) ServiceStubs.reply(ex, 404, "text/plain", "no such file".getBytes());
				else ServiceStubs.reply(ex, 200, file.type(), file.data());
			}
		} else if (path.startsWith("/sessions/") && method.equals("GET")) {
			sessionPage(ex, path.substring("/sessions/".length()));
		} else if (path.equals("/createSession")) {
			sessId = ServiceStubs.randomHex(16);
			sessions.put(sessId, new LinkedHashSet<String>());
			ServiceStubs.json(ex, 200, Map.of("sessId", sessId));
		} else if (path.equals("/createStream") && q.get("streamId") != null) {
			streams.add(q.get("streamId"));
			ServiceStubs.json(ex, 200, Map.of("streamId", q.get("streamId")));
		} else if (sessId == null || !sessions.containsKey(sessId)) {
			ServiceStubs.json(ex, 404, Map.of("error", "no such session"));
		} else if (path.equals("/putSessionMeta")) {
			ServiceStubs.json(ex, 200, urls(ex, sessId + "/meta/", true));
		} else if (path.equals("/get")) {
			ServiceStubs.json(ex, 200, urls(ex, sessId, false));
		} else if (path.equals("/putStreamMeta") && streams.contains(q.get("streamId"))) {
			sessions.get(sessId).add(q.get("streamId"));
			ServiceStubs.json(ex, 200, urls(ex, sessId + "/streams/" + q.get("streamId") + "/", true));
		} else {
			ServiceStubs.json(ex, 404, Map.of("error", "not found"));
		}
	}

	/** One URL per {path} of the request body, under prefix; upload URLs become writable. */
	private List<String> urls(HttpExchange ex, String prefix, boolean upload) throws IOException {
		List<String> urls = new ArrayList<String>();
		for (JsonElement descriptor : JsonParser.parseString(new String(ServiceStubs.body(ex), StandardCharsets.UTF_8)).getAsJsonArray()) {
			String key = prefix + descriptor.getAsJsonObject().get("path").getAsString();
			if (upload) uploadSlots.put(key, descriptor.getAsJsonObject().get("contentLength").getAsLong());
			urls.add(FILES + key);
		}
		return urls;
	}

	private String text(String key) {
		StoredFile file = files.get(key);
		return file == null ? null : new String(file.data(), StandardCharsets.UTF_8);
	}

	private String field(String json, String name) {
		if (json == null) return null;
		JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** Plain HTML: the session's name and its streams, each marked live while it is being sent. */
	private void sessionPage(HttpExchange ex, String sessId) throws IOException {
		Set<String> sessionStreams = sessions.get(sessId);
		if (sessionStreams == null) {
			ServiceStubs.reply(ex, 404, "text/html", "<html><body><h1>No such session</h1></body></html>".getBytes());
			return;
		}
		String name = field(text(sessId + "/meta/json"), "name");
		StringBuilder html = new StringBuilder("<html><head><title>").append(escape(name)).append("</title></head><body><h1>")
				.append(escape(name)).append("</h1><ul>");
		for (String streamId : sessionStreams) {
			String streamName = field(text(sessId + "/streams/" + streamId + "/json"), "name");
			html.append("<li>").append(escape(streamName)).append(ServiceStubs.streamStatus(streamId).equals("active") ? " (live)" : "")
					.append("</li>");
		}
		ServiceStubs.reply(ex, 200, "text/html; charset=UTF-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	synchronized String create(String metaJson) {
		String sessId = ServiceStubs.randomHex(16);
		sessions.put(sessId, new LinkedHashSet<String>());
		files.put(sessId + "/meta/json", new StoredFile("application/json", metaJson.getBytes(StandardCharsets.UTF_8)));
		return sessId;
	}

	synchronized Map<String, String> sessions() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String sessId : sessions.keySet()) map.put(sessId, text(sessId + "/meta/json"));
		return map;
	}
}
