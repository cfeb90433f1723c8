/*
 * Codes, refresh tokens and access tokens live in in-memory maps guarded by the handler's lock, so
 * unlike Google's servers every grant is lost with this handler, and tokeninfo reports the same
 * fixed email for every valid token.
 */
package com.renvovex.stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Google sign-in: the consent page https://accounts.google.com/o/oauth2/auth, which
 * consents at once and redirects to redirect_uri with ?code=...; the token endpoint
 * https://www.googleapis.com/oauth2/v3/token (authorization_code and refresh_token grants); and
 * https://www.googleapis.com/oauth2/v1/tokeninfo. Access tokens last an hour.
 */
final class GoogleAuthStub implements HttpHandler {
	static final String EMAIL = "stand-in.user@example.com";
	private static final long LIFETIME_SEC = 3600;

	private record Code(String clientId, String redirectUri) {
	}

	private record AccessToken(String clientId, long expiresAtMillis) {
	}

	private final Map<String, Code> codes = new HashMap<String, Code>();
	/** refresh token to client id */
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	private final Map<String, AccessToken> accessTokens = new HashMap<String, AccessToken>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = ServiceStubs.query(ex.getRequestURI().getRawQuery());
		if (path.equals("/o/oauth2/auth")) {
			consent(ex, q);
		} else if (path.equals("/oauth2/v3/token") && ex.getRequestMethod().equals("POST")) {
			token(ex, ServiceStubs.query(new String(ServiceStubs.body(ex), StandardCharsets.UTF_8)));
		} else if (path.equals("/oauth2/v1/tokeninfo")) {
			AccessToken token = valid(q.get("access_token"));
			if (token == null) {
				ServiceStubs.json(ex, 400, Map.of("error", "invalid_token", "error_description", "Invalid Value"));
				return;
			}
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("issued_to", token.clientId());
			info.put("audience", token.clientId());
			info.put("expires_in", (token.expiresAtMillis() - System.currentTimeMillis()) / 1000);
			info.put("email", EMAIL);
			info.put("verified_email", true);
			info.put("access_type", "offline");
			ServiceStubs.json(ex, 200, info);
		} else {
			ServiceStubs.reply(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	/** The user consents at once: the answer is the redirect carrying a one-time code. */
	private void consent(HttpExchange ex, Map<String, String> q) throws IOException {
		String redirectUri = q.get("redirect_uri");
		if (!"code".equals(q.get("response_type")) || q.get("client_id") == null || redirectUri == null) {
			ServiceStubs.reply(ex, 400, "text/html", "<html><body>Error: invalid_request</body></html>".getBytes());
			return;
		}
		String code = ServiceStubs.randomHex(32);
		codes.put(code, new Code(q.get("client_id"), redirectUri));
		ex.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
		ServiceStubs.reply(ex, 302, null, new byte[0]);
	}

	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		String clientId = form.get("client_id");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if ("authorization_code".equals(form.get("grant_type"))) {
			Code code = codes.remove(form.get("code"));
			if (code == null || !code.clientId().equals(clientId) || !code.redirectUri().equals(form.get("redirect_uri"))) {
				ServiceStubs.json(ex, 400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
				return;
			}
			String refreshToken = "1/" + ServiceStubs.randomHex(40);
			refreshTokens.put(refreshToken, clientId);
			reply.put("refresh_token", refreshToken);
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			String owner = refreshTokens.get(form.get("refresh_token"));
			if (owner == null || !owner.equals(clientId)) {
				ServiceStubs.json(ex, 400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
				return;
			}
		} else {
			ServiceStubs.json(ex, 400, Map.of("error", "unsupported_grant_type"));
			return;
		}
		String accessToken = "ya29." + ServiceStubs.randomHex(48);
		accessTokens.put(accessToken, new AccessToken(clientId, System.currentTimeMillis() + LIFETIME_SEC * 1000));
		reply.put("access_token", accessToken);
		reply.put("expires_in", LIFETIME_SEC);
		reply.put("token_type", "Bearer");
		ServiceStubs.json(ex, 200, reply);
	}

	private AccessToken valid(String accessToken) {
		AccessToken token = accessToken == null ? null : accessTokens.get(accessToken);
		return token != null && token.expiresAtMillis() > System.currentTimeMillis() ? token : null;
	}

	synchronized boolean isValid(String accessToken) {
		return valid(accessToken) != null;
	}
}
