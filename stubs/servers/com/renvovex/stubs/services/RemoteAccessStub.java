package com.renvovex.stubs.services;

import com.renvovex.stubs.camera.CameraStub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stands in for remote camera access: the remote-access server https://rcam.vendorcloud.example
 * (/tokens gives {tok, tok_enc}; /validate/TOK; /cgi-bin/TOK/NAME.cgi) and the relay
 * https://remote.camservice.example (/validate/TOK, 200 while the camera is reachable;
 * /cgi-bin/TOK/NAME.cgi relayed to the camera's own https, https://CAMERA/cgi-bin/NAME.cgi) plus its
 * stream rtsp://stream.camservice.example:5544/FIRST10OFTOKENC, piped to the camera's port 5544. A
 * camera is reached only while it is on and can reach the internet.
 *
 * The app keeps tok and uses it in the URLs; the camera is given tok_enc. The camera stand-in tells
 * the relay where it is: register(tokEnc, address, online) when it starts remote access
 * (rcam?status=start, RCAM_TOK_ENC), unregister(tokEnc) when it stops.
 */
public final class RemoteAccessStub implements HttpHandler {
	/** A camera with remote access on: its address (host of its cgi-bin) and whether it reaches the internet. */
	private record Remote(String address, BooleanSupplier online) {
	}

	/** tok_enc to camera */
	private static final Map<String, Remote> cameras = new ConcurrentHashMap<String, Remote>();
	/** tok to tok_enc, as issued by /tokens */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** The HTTP status with which /tokens refuses to issue tokens (e.g. 403); 0 issues them. */
	public static volatile int refuseTokens;

	public static void register(String tokEnc, String cameraAddress, BooleanSupplier online) {
		cameras.put(tokEnc, new Remote(cameraAddress, online));
	}

	public static void unregister(String tokEnc) {
		cameras.remove(tokEnc);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/", 4);
		if (path.length == 2 && path[1].equals("tokens") && ServiceStubs.host(ex).equals("rcam.vendorcloud.example")) {
			if (refuseTokens != 0) {
				ServiceStubs.json(ex, refuseTokens, Map.of("error", "no tokens for this account"));
				return;
			}
			String tok = ServiceStubs.randomHex(32);
			String tokEnc = ServiceStubs.randomHex(64);
			tokens.put(tok, tokEnc);
			ServiceStubs.json(ex, 200, Map.of("tok", tok, "tok_enc", tokEnc));
			return;
		}
		String tokEnc = path.length > 2 ? tokens.get(path[2]) : null;
		Remote remote = tokEnc == null ? null : cameras.get(tokEnc);
		String camera = remote != null && remote.online().getAsBoolean() ? remote.address() : null;
		if (path.length == 3 && path[1].equals("validate")) {
			ServiceStubs.reply(ex, camera != null && reachable(camera) ? 200 : 404, null, new byte[0]);
		} else if (path.length == 4 && path[1].equals("cgi-bin") && camera != null) {
			relay(ex, camera, path[3]);
		} else {
			ServiceStubs.reply(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	private static boolean reachable(String camera) {
		try (Socket socket = new Socket()) {
			socket.connect(address(camera, 80), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static InetSocketAddress address(String camera, int defaultPort) {
		int colon = camera.lastIndexOf(':');
		return colon < 0 ? new InetSocketAddress(camera, defaultPort)
				: new InetSocketAddress(camera.substring(0, colon), Integer.parseInt(camera.substring(colon + 1)));
	}

	/** Passes method, query, Content-Type and body to the camera's https and its answer back. */
	private static void relay(HttpExchange ex, String camera, String name) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		URL url = new URL("https://" + camera + "/cgi-bin/" + name + (query == null ? "" : "?" + query));
		byte[] body = ServiceStubs.body(ex);
		int code;
		byte[] data;
		HttpsURLConnection c = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
		try {
			c.setSSLSocketFactory(CameraStub.tls().getSocketFactory());
			c.setHostnameVerifier((host, session) -> true); // the camera's own certificate names no host
			c.setRequestMethod(ex.getRequestMethod());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null) c.setRequestProperty("Content-Type", type);
			if (body.length > 0) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			data = in == null ? new byte[0] : in.readAllBytes();
		} catch (IOException e) {
			ServiceStubs.reply(ex, 502, "text/plain", ("camera unreachable: " + e).getBytes());
			return;
		}
		ServiceStubs.reply(ex, code, c.getContentType(), data);
	}

	/**
	 * One RTSP connection: the request line names rtsp://stream.camservice.example:5544/TOKENC10.
	 * When an online camera's tok_enc starts with those 10 characters, the connection is piped to
	 * the camera's port 5544 (request line included); otherwise it gets 404 and is closed.
	 */
	void rtsp(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			String line = ServiceStubs.readLine(in);
			if (line == null) return;
			String[] words = line.split(" ");
			String key = words.length > 1 ? words[1].substring(words[1].lastIndexOf('/') + 1) : "";
			String camera = null;
			for (Map.Entry<String, Remote> entry : cameras.entrySet()) {
				if (key.length() == 10 && entry.getKey().startsWith(key) && entry.getValue().online().getAsBoolean())
					camera = entry.getValue().address();
			}
			if (camera == null) {
				c.getOutputStream().write("RTSP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket upstream = new Socket()) {
				upstream.connect(new InetSocketAddress(address(camera, 80).getHostString(), 5544), 1000);
				upstream.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				Thread back = new Thread(() -> {
					try {
						upstream.getInputStream().transferTo(c.getOutputStream());
					} catch (IOException e) {
					}
					try {
						c.close();
					} catch (IOException e) {
					}
				});
				back.setDaemon(true);
				back.start();
				in.transferTo(upstream.getOutputStream());
			} catch (IOException e) {
				c.getOutputStream().write("RTSP/1.0 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
		} catch (IOException e) {
		}
	}
}
