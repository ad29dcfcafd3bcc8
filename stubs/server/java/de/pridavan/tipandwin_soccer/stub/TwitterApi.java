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
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import de.pridavan.tipandwin_soccer.view.R;
import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;

public final class TwitterApi {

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
			HttpParameters query = OAuth.decodeForm(exchange.getRequestURI().getRawQuery());
			HttpParameters body = OAuth.decodeForm(exchange.getRequestBody());
			HttpParameters oauth = new HttpParameters();
			for (Map.Entry<String, SortedSet<String>> p : OAuth.oauthHeaderToParamsMap(exchange.getRequestHeaders().getFirst("Authorization")).entrySet())
				oauth.put(p.getKey(), OAuth.percentDecode(p.getValue().first()));
			if (path.equals("/twitter/oauth/request_token"))
				requestToken(exchange, oauth, query, body);
			else if (path.equals("/twitter/oauth/authorize"))
				authorize(exchange, query);
			else if (path.equals("/twitter/oauth/access_token"))
				accessToken(exchange, oauth, query, body);
			else if (path.equals("/twitter/1.1/statuses/update.json"))
				update(exchange, oauth, query, body);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	private static void requestToken(HttpExchange exchange, HttpParameters oauth, HttpParameters query, HttpParameters body) throws Exception {
		if (!signed(exchange, oauth, query, body, ""))
			BackendServer.send(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
		else {
			String token = "req-" + UUID.randomUUID();
			String secret = UUID.randomUUID().toString();
			requestTokens.put(token, new String[] { secret, oauth.getFirst("oauth_callback"), UUID.randomUUID().toString() });
			BackendServer.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
	}

	private static void authorize(HttpExchange exchange, HttpParameters query) throws IOException {
		String token = query.getFirst("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null)
			BackendServer.send(exchange, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
		else {
			exchange.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + OAuth.percentEncode(token) + "&oauth_verifier=" + OAuth.percentEncode(request[2]));
			BackendServer.send(exchange, 302, "text/html", "<html><body>Redirecting you back to the application.</body></html>");
		}
	}

	private static void accessToken(HttpExchange exchange, HttpParameters oauth, HttpParameters query, HttpParameters body) throws Exception {
		String token = oauth.getFirst("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null || !signed(exchange, oauth, query, body, request[0]))
			BackendServer.send(exchange, 401, "text/plain", "Invalid request token");
		else if (!request[2].equals(oauth.getFirst("oauth_verifier")))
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

	private static void update(HttpExchange exchange, HttpParameters oauth, HttpParameters query, HttpParameters body) throws Exception {
		String token = oauth.getFirst("oauth_token");
		String secret = token == null ? null : accessTokens.get(token);
		String text = body.getFirst("status");
		if (secret == null)
			error(exchange, 401, 89, "Invalid or expired token");
		else if (!signed(exchange, oauth, query, body, secret))
			error(exchange, 401, 32, "Could not authenticate you");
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
	private static boolean signed(HttpExchange exchange, HttpParameters oauth, HttpParameters query, HttpParameters body, String tokenSecret) {
		String consumerKey = RuntimeEnvironment.getApplication().getString(R.string.twitter_consumer_key);
		String consumerSecret = RuntimeEnvironment.getApplication().getString(R.string.twitter_consumer_secret);
		if (!consumerKey.equals(oauth.getFirst("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.getFirst("oauth_signature_method")) || oauth.getFirst("oauth_signature") == null)
			return false;
		TreeMap<String, String> params = new TreeMap<>();
		for (HttpParameters part : List.of(oauth, query, body))
			for (String name : part.keySet())
				if (!name.equals("oauth_signature") && !name.equals("realm"))
					params.put(OAuth.percentEncode(name), OAuth.percentEncode(part.getFirst(name)));
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> p : params.entrySet())
			pairs.add(p.getKey() + "=" + p.getValue());
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT) + exchange.getRequestURI().getRawPath();
		String base = exchange.getRequestMethod() + "&" + OAuth.percentEncode(url) + "&" + OAuth.percentEncode(String.join("&", pairs));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((OAuth.percentEncode(consumerSecret) + "&" + OAuth.percentEncode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(oauth.getFirst("oauth_signature"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		BackendServer.send(exchange, status, "application/json;charset=utf-8", new JSONObject().put("errors", new JSONArray().put(error)).toString());
	}
}
