package com.renvovex.stubs.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the outside services the app names, all on 127.0.0.2 (see stubs/hosts): HTTPS on
 * 443 and HTTP on 80 dispatched by Host header (hosted cloud, Google sign-in, YouTube Data API,
 * remote-access server and relay), the RTMP ingest on 1935 (ems.streamhub.example,
 * a.rtmp.youtube.com, and rtmp.custom.example for a user's own server) and the relay's RTSP on 5544. The TLS key is service.jks in the folder of
 * system property stubs.tls.dir.
 *
 * RTMP ingest as the camera stand-in does it: one TCP connection per stream, the stream name and
 * "\n" first; the name is active while the socket stays open.
 */
public final class ServiceStubs {
	static final Gson GSON = new Gson();
	static final String ADDRESS = "127.0.0.2";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Set<String> activeStreams = ConcurrentHashMap.newKeySet();
	private static final Set<String> seenStreams = ConcurrentHashMap.newKeySet();

	private static HttpsServer https;
	private static HttpServer http;
	private static ExecutorService pool;
	private static final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private static StreamHubStub streamHub;
	private static YouTubeStub youTube;

	private ServiceStubs() {
	}

	/** Starts every stand-in with fresh state (remote-access registrations are kept). */
	public static synchronized void start() throws Exception {
		if (pool != null) return;
		pool = Executors.newCachedThreadPool();
		streamHub = new StreamHubStub();
		GoogleAuthStub google = new GoogleAuthStub();
		youTube = new YouTubeStub(google);
		RemoteAccessStub remote = new RemoteAccessStub();
		activeStreams.clear();
		seenStreams.clear();

		Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
		hosts.put("api.streamhub.example", streamHub);
		hosts.put("www.streamhub.example", streamHub);
		hosts.put("accounts.google.com", google);
		hosts.put("www.googleapis.com", ex -> (ex.getRequestURI().getPath().startsWith("/youtube/v3/") ? youTube : google).handle(ex));
		hosts.put("rcam.vendorcloud.example", remote);
		hosts.put("remote.camservice.example", remote);
		HttpHandler dispatch = ex -> {
			try {
				HttpHandler handler = hosts.get(host(ex));
				if (handler == null) reply(ex, 404, "text/plain", "no such host".getBytes());
				else handler.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
			}
		};

		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.tls.dir") + "/service.jks")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress address = InetAddress.getByName(ADDRESS);
		https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", dispatch);
			server.setExecutor(pool);
			server.start();
		}
		listen(1935, ServiceStubs::ingest);
		listen(5544, remote::rtsp);
	}

	public static synchronized void stop() {
		if (pool == null) return;
		https.stop(0);
		http.stop(0);
		for (ServerSocket socket : listeners) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		listeners.clear();
		pool.shutdownNow();
		pool = null;
	}

	/** RTMP stream names (YouTube stream names, hosted-cloud stream ids) being sent right now. */
	public static Set<String> activeStreamNames() {
		return Collections.unmodifiableSet(activeStreams);
	}

	/** Hosted-cloud sessions: sessId to the uploaded session meta JSON (null before its upload). */
	public static Map<String, String> streamHubSessions() {
		return streamHub.sessions();
	}

	/** A session made on the hosted cloud by someone else (its meta {"name": name}); gives its sessId. */
	public static String streamHubSession(String name) {
		return streamHub.create(GSON.toJson(Map.of("name", name)));
	}

	/** YouTube broadcasts in insert order, as the API returns them with every part. */
	public static List<JsonObject> youTubeBroadcasts() {
		return youTube.broadcasts();
	}

	/** Stream status the way YouTube reports it: active while sent, inactive after, else ready. */
	static String streamStatus(String streamName) {
		return activeStreams.contains(streamName) ? "active" : seenStreams.contains(streamName) ? "inactive" : "ready";
	}

	/** One RTMP ingest connection: its first line names the stream, active until the socket closes. */
	private static void ingest(Socket socket) {
		String name = null;
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			name = readLine(in);
			if (name == null || name.isEmpty()) return;
			activeStreams.add(name);
			seenStreams.add(name);
			while (in.read(new byte[4096]) != -1) {
			}
		} catch (IOException e) {
		} finally {
			if (name != null) activeStreams.remove(name);
		}
	}

	private static void listen(int port, Consumer<Socket> connection) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), port));
		listeners.add(server);
		ExecutorService executor = pool;
		executor.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					executor.execute(() -> connection.accept(socket));
				} catch (Exception e) {
					// closed by stop()
				}
			}
		});
	}

	/** A line read byte by byte (nothing past it is consumed), without the line end; null at EOF. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') line.write(c);
		if (c == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.UTF_8).replace("\r", "");
	}

	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
	}

	/** The request body, unzipped when sent gzip-encoded (as the Google client library does). */
	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
		return in.readAllBytes();
	}

	/** Decoded name=value pairs of a query string or form body; null gives an empty map. */
	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static void json(HttpExchange ex, int code, Object body) throws IOException {
		reply(ex, code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	static String randomHex(int length) {
		StringBuilder s = new StringBuilder();
		while (s.length() < length) s.append(Integer.toHexString(RANDOM.nextInt(16)));
		return s.toString();
	}

	static String randomId(int length, String alphabet) {
		StringBuilder s = new StringBuilder();
		while (s.length() < length) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return s.toString();
	}

	/** Runs the stand-ins until the process is killed. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("service stand-ins listening on " + ADDRESS + " (80, 443, 1935, 5544)");
		Thread.currentThread().join();
	}
}
