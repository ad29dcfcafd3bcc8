/*
 * Stand-in for Twitter (api.twitter.com): the OAuth 1.0a steps that signpost's DefaultOAuthProvider calls
 * (oauth/request_token, oauth/authorize in the browser, oauth/access_token) and the REST API 1.1 status update
 * that twitter4j's updateStatus calls (1.1/statuses/update.json). Served under /twitter/ by the backend
 * stand-in's server; runs point the app at it with the system properties twitter.oauthBaseURL
 * (http://127.0.0.1:8765/twitter/oauth/) and twitter4j.restBaseURL (http://127.0.0.1:8765/twitter/1.1/).
 *
 * Known app: the consumer key and secret of the app's strings. Every request must carry a valid HMAC-SHA1
 * OAuth signature. The authorize page acts as if the user allowed access at once: it redirects to the
 * callback given with the request token, adding the token and its verifier. Each authorization issues a new
 * access token; a status already posted with that token answers Twitter's duplicate error (code 187), an
 * unknown token Twitter's "Invalid or expired token" (code 89). State lives in memory.
 */
package de.pridavan.tipandwin_soccer.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TwitterApi {

	static final String CONSUMER_KEY = "consumer-key";
	static final String CONSUMER_SECRET = "consumer-secret";

	private static final long USER_ID = 4711;
	private static final String SCREEN_NAME = "tipandwin_player";

	/** Request token to {secret, callback, verifier}. */
	private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	/** Access token to secret. */
	private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	/** Access token to the texts posted with it. */
	private static final Map<String, Set<String>> statuses = new ConcurrentHashMap<>();
	private static final AtomicLong ids = new AtomicLong(100000);

	private TwitterApi() {
	}

	/** The handler of /twitter/. */
	public static void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Map<String, String> oauth = authorization(exchange.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("/twitter/oauth/request_token"))
				requestToken(exchange, oauth, query, body);
			else if (path.equals("/twitter/oauth/authorize"))
				authorize(exchange, query);
			else if (path.equals("/twitter/oauth/access_token"))
				accessToken(exchange, oauth, query, body);
			else if (path.equals("/twitter/1.1/statuses/update.json"))
				update(exchange, oauth, query, body);
			else
				error(exchange, 404, 34, "Sorry, that page does not exist");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	private static void requestToken(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query, Map<String, String> body) throws Exception {
		if (!signed(exchange, oauth, query, body, ""))
			BackendServer.send(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
		else {
			String token = "req-" + UUID.randomUUID();
			String secret = UUID.randomUUID().toString();
			requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), UUID.randomUUID().toString() });
			BackendServer.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
	}

	private static void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		String token = query.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null)
			BackendServer.send(exchange, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
		else {
			exchange.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + encode(token) + "&oauth_verifier=" + encode(request[2]));
			BackendServer.send(exchange, 302, "text/html", "<html><body>Redirecting you back to the application.</body></html>");
		}
	}

	private static void accessToken(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query, Map<String, String> body) throws Exception {
		String token = oauth.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null || !signed(exchange, oauth, query, body, request[0]))
			BackendServer.send(exchange, 401, "text/plain", "Invalid request token");
		else if (!request[2].equals(oauth.get("oauth_verifier")))
			BackendServer.send(exchange, 401, "text/plain", "Error processing your OAuth request: Invalid oauth_verifier parameter");
		else {
			requestTokens.remove(token);
			String access = USER_ID + "-" + UUID.randomUUID();
			String secret = UUID.randomUUID().toString();
			accessTokens.put(access, secret);
			statuses.put(access, new HashSet<>());
			BackendServer.send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
		}
	}

	private static void update(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query, Map<String, String> body) throws Exception {
		String token = oauth.get("oauth_token");
		String secret = token == null ? null : accessTokens.get(token);
		String text = body.get("status");
		if (secret == null)
			error(exchange, 401, 89, "Invalid or expired token");
		else if (!signed(exchange, oauth, query, body, secret))
			error(exchange, 401, 32, "Could not authenticate you");
		else if (text == null || text.isEmpty())
			error(exchange, 403, 170, "Missing required parameter: status");
		else if (!statuses.get(token).add(text))
			error(exchange, 403, 187, "Status is a duplicate.");
		else {
			SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			date.setTimeZone(TimeZone.getTimeZone("UTC"));
			long id = ids.incrementAndGet();
			JSONObject user = new JSONObject().put("id", USER_ID).put("id_str", String.valueOf(USER_ID)).put("screen_name", SCREEN_NAME).put("name", "Tip and Win player");
			JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text).put("created_at", date.format(new Date()))
					.put("source", "Tip and Win").put("truncated", false).put("user", user);
			BackendServer.send(exchange, 200, "application/json;charset=utf-8", status.toString());
		}
	}

	/** Checks the consumer key and the HMAC-SHA1 signature (RFC 5849, 3.4) made with the consumer secret and tokenSecret. */
	private static boolean signed(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query, Map<String, String> body, String tokenSecret) {
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null)
			return false;
		TreeMap<String, String> params = new TreeMap<>();
		for (Map<String, String> part : List.of(oauth, query, body))
			for (Map.Entry<String, String> p : part.entrySet())
				if (!p.getKey().equals("oauth_signature") && !p.getKey().equals("realm"))
					params.put(encode(p.getKey()), encode(p.getValue()));
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> p : params.entrySet())
			pairs.add(p.getKey() + "=" + p.getValue());
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT) + exchange.getRequestURI().getRawPath();
		String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The parameters of an "OAuth k="v", ..." header, decoded. */
	private static Map<String, String> authorization(String header) {
		Map<String, String> params = new TreeMap<>();
		if (header != null && header.startsWith("OAuth "))
			for (String part : header.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2)
					params.put(decode(kv[0]), decode(kv[1].replaceAll("^\"|\"$", "")));
			}
		return params;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new TreeMap<>();
		if (encoded != null && !encoded.isEmpty())
			for (String part : encoded.split("&")) {
				String[] kv = part.split("=", 2);
				params.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
			}
		return params;
	}

	/** RFC 3986 percent-encoding, as OAuth signs. */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		BackendServer.send(exchange, status, "application/json;charset=utf-8", new JSONObject().put("errors", new JSONArray().put(error)).toString());
	}
}
