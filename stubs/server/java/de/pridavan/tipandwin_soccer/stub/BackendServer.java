package de.pridavan.tipandwin_soccer.stub;

import static de.pridavan.tipandwin_soccer.control.ServerManager.SERVER_RESPONSE.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.control.ServerManager.SERVER_COMMAND;
import de.pridavan.tipandwin_soccer.control.ServerManager.SERVER_RESPONSE;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.view.R;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the app's backend (one PHP script per command on a MySQL database), which cannot be
 * had here. It answers every command of ServerManager.SERVER_COMMAND from state held in memory, seeded from
 * backend_seed.json on the classpath (stubs/server/resources).
 *
 * <p>It listens on 127.0.0.1 at the port of the app's setting {@code server_url}; ServerManager posts
 * each command as a UTF-8 form to {@code <command in lower case>.php} and gets a JSON array whose
 * element 0 holds {@code success}, {@code error_msg} and the command's fields.
 *
 * <p>The season is placed relative to the moment of {@link #start()} or {@link #reset()}: each
 * matchday of the seed has an offset in days ({@code tage}, plus optional {@code minuten}) from
 * that moment, its matches kick off two hours apart. Leagues 1 and 3: matchday 1 a week ago and
 * matchday 2 three days ago, both with results; matchday 3 in two days (the current one, open for
 * tips); 4 to 6 weekly after. League 2 is the same, except that its matchday 3 starts in 20 minutes.
 *
 * <p>API for tests and the start command:
 * <ul>
 * <li>{@link #start()} starts the server once per JVM and seeds it; {@link #reset()} drops all
 * state and seeds again, taking a new season placement; {@link #stop()} closes the port (a server
 * that cannot be reached) until the next start().</li>
 * <li>{@link #outbox()}: the mails FORGOT_PASSWORD sent ({@link Mail}: alias, email, the temporary
 * password in plain text, language); {@link #logs()}: what SEND_LOGS received;
 * {@link #tipsOf(String)}: a player's tips as "liga,spiel,heim,gast".</li>
 * <li>{@link #call(String, String...)} answers a command in-process, to prepare state quickly.</li>
 * <li>{@link #server()} is the HttpServer; other stand-ins add their contexts with
 * {@link #context(String, HttpHandler)} at the marked spot in start().</li>
 * </ul>
 */
public final class BackendServer {

	public record Mail(String alias, String email, String password, String language) {}

	public record LogEntry(String alias, String logs, String description) {}

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final List<String> PROFILE_FIELDS = List.of("lieblings_spieler", "lieblings_verein", "lieblings_nation", "stadt", "land");
	private static final int RANKLIST_PAGE = 50;
	private static final int TOP = 100;
	private static final int COMMENT_PAGE = 10;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Object LOCK = new Object();
	private static HttpServer server;

	private static LocalDateTime seasonStart;
	private static final Map<Integer, League> leagues = new LinkedHashMap<>();
	private static final Map<Integer, Info> infos = new LinkedHashMap<>();
	private static final Map<String, Account> accounts = new LinkedHashMap<>();
	private static final Map<Integer, Group> groups = new LinkedHashMap<>();
	private static final List<Mail> outbox = new ArrayList<>();
	private static final List<LogEntry> logs = new ArrayList<>();
	private static int lastGroupId;
	private static int lastCommentId;

	private BackendServer() {
	}

	/* ***************** */
	/* API               */
	/* ***************** */

	public static void start() {
		synchronized (LOCK) {
			if (seasonStart == null)
				seed();
			if (server != null)
				return;
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in cannot listen on 127.0.0.1:" + port() + ": another run holds the port. While other worktrees run tests at the same time, give yours another port in src/main/res/values/settings.xml (server_url) and don't commit that change.", e);
			}
			context("/", BackendServer::serve);

			// ---- Other stand-ins register their contexts here, with context(path, handler). ----
			context("/twitter/", TwitterApi::serve);
			NewsSite.register();

			server.start();
		}
	}

	public static void reset() {
		synchronized (LOCK) {
			seed();
		}
		start();
	}

	/**
	 * Closes the port, as a server that cannot be reached, until the next start() (the state stays).
	 */
	public static void stop() {
		synchronized (LOCK) {
			if (server != null)
				server.stop(0);
			server = null;
		}
	}

	public static HttpServer server() {
		start();
		return server;
	}

	/**
	 * Serves path with handler.
	 */
	public static void context(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public static List<Mail> outbox() {
		synchronized (LOCK) {
			return List.copyOf(outbox);
		}
	}

	public static List<LogEntry> logs() {
		synchronized (LOCK) {
			return List.copyOf(logs);
		}
	}

	/**
	 * The player's tips, each as "liga,spiel,heim,gast", by league and match; empty for an unknown alias.
	 */
	public static List<String> tipsOf(String alias) {
		synchronized (LOCK) {
			List<String> list = new ArrayList<>();
			Account account = accounts.get(alias);
			if (account != null)
				for (Map.Entry<Integer, Map<Integer, int[]>> league : account.tips.entrySet())
					for (Map.Entry<Integer, int[]> tip : league.getValue().entrySet())
						list.add(league.getKey() + "," + tip.getKey() + "," + tip.getValue()[0] + "," + tip.getValue()[1]);
			return list;
		}
	}

	/**
	 * Answers command (e.g. "registration") with the given name/value pairs as the HTTP handler would,
	 * and returns element 0 of the reply.
	 */
	public static JSONObject call(String command, String... namesAndValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		try {
			return answer(SERVER_COMMAND.valueOf(command.toUpperCase(Locale.ROOT)), params);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The port of the app's own setting server_url.
	 */
	private static int port() {
		return URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
	}

	/* ***************** */
	/* HTTP              */
	/* ***************** */

	private static void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String script = path.substring(path.lastIndexOf('/') + 1);
			SERVER_COMMAND command = null;
			if (script.endsWith(".php")) {
				try {
					command = SERVER_COMMAND.valueOf(script.substring(0, script.length() - 4).toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException e) {
					// no such script
				}
			}
			if (command == null) {
				send(exchange, 404, "text/plain; charset=UTF-8", "no such script: " + path);
				return;
			}
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			JSONObject reply;
			try {
				reply = answer(command, params);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
				return;
			}
			send(exchange, 200, "application/json; charset=UTF-8", new JSONArray().put(reply).toString());
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			map.put(URLDecoder.decode(name, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return map;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject answer(SERVER_COMMAND command, Map<String, String> p) throws Exception {
		synchronized (LOCK) {
			JSONObject r = new JSONObject().put("success", 1).put("error_msg", "");
			try {
				switch (command) {
					case REGISTRATION: registration(p, r); break;
					case LOGIN: login(p, r); break;
					case MATCHPLAN_DOWNLOAD: matchplanDownload(p, r); break;
					case FORGOT_PASSWORD: forgotPassword(p); break;
					case SET_NEW_PASSWORD: setNewPassword(p); break;
					case APPSTART: appstart(p, r); break;
					case DELETE_ACCOUNT: deleteAccount(p); break;
					case LIGEN: auth(p); r.put("ligen", leagueList(leagues.values())); break;
					case DELETE_LEAGUE: auth(p).leagues.remove(league(p, "liga_id").id); break;
					case NOW: auth(p); r.put("current_time", DATE.format(now())); break;
					case UPLOAD_TIPS: uploadTips(p); break;
					case ADD_RESULTS: addResults(p); break;
					case MATCH_DETAILS: matchDetails(p, r); break;
					case TIPS_OTHER_PLAYER: tipsOtherPlayer(p, r); break;
					case RANKLIST_TOP100: ranklistTop100(p, r); break;
					case RANKLIST_TOP_WEEKLY: ranklistWeekly(p, r); break;
					case RANKLIST_MY_POSITION: ranklistMyPosition(p, r); break;
					case CREATE_GROUP: createGroup(p, r); break;
					case GET_AVAILABLE_GROUPS: availableGroups(p, r); break;
					case JOIN_GROUP: joinGroup(p); break;
					case LEAVE_GROUP: leaveGroup(p); break;
					case LOAD_GROUP: loadGroup(p, r); break;
					case CHANGE_PROFILE: changeProfile(p); break;
					case UPLOAD_PROFILE_IMAGE: uploadProfileImage(p); break;
					case DOWNLOAD_PROFILE_IMAGE: downloadProfileImage(p, r); break;
					case CHANGE_TIPVISIBILITY: changeTipVisibility(p); break;
					case SEND_LOGS: logs.add(new LogEntry(auth(p).alias, str(p, "logs"), str(p, "description"))); break;
					case GET_LIKES_DISLIKES: getLikes(p, r); break;
					case POST_LIKE_DISLIKE: postLike(p); break;
					case GET_COMMENTS: getComments(p, r); break;
					case POST_COMMENT: postComment(p, r); break;
				}
				return r;
			} catch (Fail f) {
				return new JSONObject().put("success", 0).put("error_msg", f.response.toString());
			}
		}
	}

	/* ***************** */
	/* ACCOUNT           */
	/* ***************** */

	private static void registration(Map<String, String> p, JSONObject r) throws Exception {
		String alias = str(p, "alias");
		String password = str(p, "passwort");
		String email = str(p, "email");
		if (!Encrypt.hmac(alias + email + password, ServerManager.STANDARD_KEY).equals(str(p, "authcode")))
			throw new Fail(AUTHENTICATION_FAILED);
		if (alias.trim().isEmpty() || password.isEmpty())
			throw new Fail(DATA_INVALID_FORMAT);
		for (String known : accounts.keySet())
			if (known.equalsIgnoreCase(alias))
				throw new Fail(DUPLICATE_ACCOUNT);
		Account a = new Account();
		a.alias = alias;
		a.password = password;
		a.email = email;
		a.key = randomHex(16);
		a.registered = now();
		accounts.put(alias, a);
		r.put("key", a.key).put("registriert_seit", DATE.format(a.registered)).put("ligen", leagueList(leagues.values()));
	}

	private static void login(Map<String, String> p, JSONObject r) throws Exception {
		Account a = accounts.get(str(p, "alias"));
		if (a == null)
			throw new Fail(INVALID_ALIAS);
		if (!a.password.equals(str(p, "passwort")))
			throw new Fail(AUTHENTICATION_FAILED);
		boolean mustChoose = a.leagues.isEmpty();
		JSONObject player = new JSONObject()
				.put("key", a.key)
				.put("email", a.email)
				.put("must_set_new_password", a.mustSetNewPassword ? "1" : "0")
				.put("must_choose_leagues", mustChoose ? "1" : "0")
				.put("tipp_sichtbarkeit", a.visibility);
		for (String field : PROFILE_FIELDS)
			player.put(field, a.profile(field));
		player.put("profilbild", a.image).put("registriert_seit", DATE.format(a.registered));
		r.put("spieler", new JSONArray().put(player));
		r.put("ligen", leagueList(mustChoose ? leagues.values() : followed(a)));
		JSONArray tips = new JSONArray();
		for (int leagueId : a.leagues)
			for (Map.Entry<Integer, int[]> tip : a.tips.getOrDefault(leagueId, Map.of()).entrySet())
				tips.put(new JSONObject().put("liga_id", leagueId).put("spiel_id", tip.getKey())
						.put("tore_heim", tip.getValue()[0]).put("tore_gast", tip.getValue()[1]));
		r.put("tips", tips);
		JSONArray memberships = new JSONArray();
		for (Group g : groups.values())
			if (g.members.contains(a.alias))
				memberships.put(groupJson(g));
		r.put("gruppen", memberships);
	}

	private static void matchplanDownload(Map<String, String> p, JSONObject r) throws Exception {
		Account a = auth(p);
		List<League> chosen = new ArrayList<>();
		for (String id : str(p, "leagues").split(",", -1))
			chosen.add(league(parse(id)));
		Set<Integer> ids = new TreeSet<>();
		for (League l : chosen) {
			a.leagues.add(l.id);
			ids.add(l.id);
		}
		r.put("vereine", teamList(chosen)).put("spiele", matchList(chosen));
		JSONArray list = new JSONArray();
		for (Info info : infos.values())
			if (info.league == 0 || ids.contains(info.league))
				list.put(info.json());
		r.put("infocenter", list);
	}

	private static void forgotPassword(Map<String, String> p) throws Exception {
		Account a = accounts.get(str(p, "alias"));
		if (a == null)
			throw new Fail(INVALID_ALIAS);
		if (a.email.isEmpty() || !a.email.equalsIgnoreCase(str(p, "email").trim()))
			throw new Fail(INVALID_EMAIL);
		String password = randomHex(4);
		a.password = Encrypt.sha256(password);
		a.mustSetNewPassword = true;
		outbox.add(new Mail(a.alias, a.email, password, str(p, "language")));
	}

	private static void setNewPassword(Map<String, String> p) throws Fail {
		Account a = accounts.get(str(p, "alias"));
		if (a == null)
			throw new Fail(INVALID_ALIAS);
		if (!a.mustSetNewPassword)
			throw new Fail(AUTHENTICATION_FAILED);
		if (str(p, "passwort").isEmpty())
			throw new Fail(DATA_INVALID_FORMAT);
		a.password = str(p, "passwort");
		a.mustSetNewPassword = false;
	}

	private static void appstart(Map<String, String> p, JSONObject r) throws Exception {
		Account a = accounts.get(str(p, "alias"));
		r.put("must_sync", "0").put("update_available", "0");
		if (a == null) {
			r.put("must_sync", "1");
			return;
		}
		if (!a.key.equals(str(p, "key")))
			throw new Fail(AUTHENTICATION_FAILED);
		int lastInfoId = parse(str(p, "last_info_id"));
		Set<Integer> sent = new LinkedHashSet<>();
		List<League> changed = new ArrayList<>();
		String text = str(p, "leagues");
		for (String entry : text.isEmpty() ? new String[0] : text.split(";", -1)) {
			String[] parts = entry.split(",", -1);
			if (parts.length != 3)
				throw new Fail(DATA_INVALID_FORMAT);
			int id = parse(parts[0]), version = parse(parts[1]), season = parse(parts[2]);
			League l = leagues.get(id);
			if (l == null) {
				r.put("must_sync", "1");
				return;
			}
			sent.add(id);
			if (l.version != version || l.season != season)
				changed.add(l);
		}
		for (int id : a.leagues)
			if (!sent.contains(id))
				changed.add(leagues.get(id));
		JSONArray newer = new JSONArray();
		for (Info info : infos.values())
			if (info.id > lastInfoId && (info.league == 0 || a.leagues.contains(info.league)))
				newer.put(info.json());
		if (changed.isEmpty() && newer.length() == 0)
			return;
		r.put("update_available", "1").put("infocenter", newer).put("vereine", teamList(changed))
				.put("spiele", matchList(changed)).put("ligen", leagueList(followed(a)));
	}

	private static void deleteAccount(Map<String, String> p) throws Fail {
		Account a = auth(p);
		accounts.remove(a.alias);
		for (Group g : groups.values())
			g.members.remove(a.alias);
		groups.values().removeIf(g -> g.members.isEmpty());
	}

	/* ***************** */
	/* TIPS, RESULTS     */
	/* ***************** */

	private static void uploadTips(Map<String, String> p) throws Fail {
		Account a = auth(p);
		Scores scores = scores(str(p, "tips"));
		LocalDateTime now = now();
		for (int[] row : scores.rows)
			if (!scores.league.matches.get(row[0]).date.isAfter(now))
				throw new Fail(MATCH_IN_PAST);
		for (int[] row : scores.rows)
			a.tips.computeIfAbsent(scores.league.id, k -> new TreeMap<>()).put(row[0], new int[] {row[1], row[2]});
	}

	private static void addResults(Map<String, String> p) throws Fail {
		auth(p);
		Scores scores = scores(str(p, "results"));
		for (int[] row : scores.rows) {
			Match m = scores.league.matches.get(row[0]);
			m.goalsHome = row[1];
			m.goalsAway = row[2];
		}
		if (!scores.rows.isEmpty())
			scores.league.version++;
	}

	/**
	 * Reads "liga,spiel,heim,gast[,spiel,heim,gast...]" (just "liga" for none) of known matches.
	 */
	private static Scores scores(String text) throws Fail {
		String[] parts = text.split(",", -1);
		if ((parts.length - 1) % 3 != 0)
			throw new Fail(DATA_INVALID_FORMAT);
		Scores scores = new Scores(league(parse(parts[0])), new ArrayList<>());
		for (int i = 1; i < parts.length; i += 3) {
			int[] row = {parse(parts[i]), parse(parts[i + 1]), parse(parts[i + 2])};
			if (!scores.league.matches.containsKey(row[0]) || row[1] < 0 || row[2] < 0)
				throw new Fail(DATA_INVALID_FORMAT);
			scores.rows.add(row);
		}
		return scores;
	}

	private static void matchDetails(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		int leagueId = league(p, "liga_id").id;
		int matchId = num(p, "spiel_id");
		int home = 0, away = 0, draw = 0;
		for (Account other : accounts.values()) {
			int[] tip = other.tips.getOrDefault(leagueId, Map.of()).get(matchId);
			if (tip == null)
				continue;
			if (tip[0] > tip[1])
				home++;
			else if (tip[0] < tip[1])
				away++;
			else
				draw++;
		}
		r.put("count_team1", home).put("count_team2", away).put("count_draw", draw);
	}

	private static void tipsOtherPlayer(Map<String, String> p, JSONObject r) throws Exception {
		Account a = auth(p);
		Account other = accounts.get(str(p, "anderer_alias"));
		League l = league(p, "liga_id");
		int season = num(p, "saison_id");
		int matchday = num(p, "spieltag_id");
		boolean visible = other != null && (other == a || other.visibility == 2 || (other.visibility == 1 && shareGroup(a, other)));
		JSONArray tips = new JSONArray();
		if (visible) {
			Map<Integer, int[]> own = other.tips.getOrDefault(l.id, Map.of());
			for (Match m : l.matches.values())
				if (m.season == season && m.matchday == matchday && own.containsKey(m.id))
					tips.put(new JSONObject().put("spiel_id", m.id).put("tore_heim", own.get(m.id)[0]).put("tore_gast", own.get(m.id)[1]));
		}
		r.put("tips_available", visible ? 1 : 0).put("tipps", tips);
	}

	private static boolean shareGroup(Account a, Account b) {
		for (Group g : groups.values())
			if (g.members.contains(a.alias) && g.members.contains(b.alias))
				return true;
		return false;
	}

	/* ***************** */
	/* RANKLISTS         */
	/* ***************** */

	/**
	 * Exact result 5; right tendency and near (a win: one side exact, the other off by one; a draw:
	 * both off by one) 3; other right tendency 2; else 0.
	 */
	private static int points(int tipHome, int tipAway, int home, int away) {
		if (tipHome == home && tipAway == away)
			return 5;
		int result = Integer.signum(home - away);
		if (Integer.signum(tipHome - tipAway) != result)
			return 0;
		int offHome = Math.abs(tipHome - home), offAway = Math.abs(tipAway - away);
		boolean near = result == 0 ? offHome == 1 && offAway == 1 : offHome + offAway == 1;
		return near ? 3 : 2;
	}

	private static Stats stats(Account a, League l, int season, IntPredicate matchdays) {
		Stats s = new Stats();
		for (Map.Entry<Integer, int[]> tip : a.tips.getOrDefault(l.id, Map.of()).entrySet()) {
			Match m = l.matches.get(tip.getKey());
			if (m == null || m.season != season || !matchdays.test(m.matchday))
				continue;
			s.tipped++;
			if (!m.hasResult())
				continue;
			int points = points(tip.getValue()[0], tip.getValue()[1], m.goalsHome, m.goalsAway);
			s.points += points;
			if (points == 5)
				s.exact++;
			else if (points > 0)
				s.tendency++;
			else
				s.wrong++;
		}
		return s;
	}

	/**
	 * Matchdays of the season all of whose matches have a result.
	 */
	private static TreeSet<Integer> finishedMatchdays(League l, int season) {
		Map<Integer, Boolean> finished = new TreeMap<>();
		for (Match m : l.matches.values())
			if (m.season == season)
				finished.merge(m.matchday, m.hasResult(), Boolean::logicalAnd);
		TreeSet<Integer> ids = new TreeSet<>();
		finished.forEach((id, over) -> {
			if (over)
				ids.add(id);
		});
		return ids;
	}

	/**
	 * The players in the ranking of a league: those who follow it or have tipped in it.
	 */
	private static List<Account> players(League l) {
		List<Account> players = new ArrayList<>();
		for (Account a : accounts.values())
			if (a.leagues.contains(l.id) || !a.tips.getOrDefault(l.id, Map.of()).isEmpty())
				players.add(a);
		return players;
	}

	/**
	 * Ranking entries best first; tendenz compares each player's rank among these players before and
	 * after the latest finished matchday.
	 */
	private static List<JSONObject> ranking(League l, int season, Collection<Account> players) throws JSONException {
		TreeSet<Integer> finished = finishedMatchdays(l, season);
		int latest = finished.isEmpty() ? -1 : finished.last();
		Map<Account, Stats> total = new HashMap<>();
		Map<Account, Integer> before = new HashMap<>(), after = new HashMap<>();
		for (Account a : players) {
			total.put(a, stats(a, l, season, day -> true));
			before.put(a, stats(a, l, season, day -> day < latest).points);
			after.put(a, stats(a, l, season, day -> day <= latest).points);
		}
		List<Account> order = new ArrayList<>(players);
		order.sort(Comparator.<Account>comparingInt(a -> -total.get(a).points)
				.thenComparingInt(a -> -total.get(a).exact)
				.thenComparing(a -> a.alias, String.CASE_INSENSITIVE_ORDER));
		List<JSONObject> list = new ArrayList<>();
		for (Account a : order) {
			Stats s = total.get(a);
			int rankBefore = rank(before, a), rankAfter = rank(after, a);
			int tendency = latest < 0 || rankBefore == rankAfter ? 0 : rankAfter < rankBefore ? 1 : 2;
			list.add(entry(a, s, finished.isEmpty() ? 0 : Math.round((float) s.points / finished.size()), tendency));
		}
		return list;
	}

	private static int rank(Map<Account, Integer> points, Account a) {
		int rank = 1;
		for (int other : points.values())
			if (other > points.get(a))
				rank++;
		return rank;
	}

	private static JSONObject entry(Account a, Stats s, int average, int tendency) throws JSONException {
		JSONObject e = new JSONObject()
				.put("alias", a.alias)
				.put("punkte", s.points)
				.put("registriert_seit", DATE.format(a.registered))
				.put("getippte_spiele", s.tipped)
				.put("resultat_richtig", s.exact)
				.put("tendenz_richtig", s.tendency)
				.put("falsch_getippt", s.wrong)
				.put("durchschnitt_pro_spieltag", average)
				.put("tendenz", tendency)
				.put("tipp_sichtbarkeit", a.visibility);
		for (String field : PROFILE_FIELDS)
			e.put(field, a.profile(field));
		return e;
	}

	private static void ranklistTop100(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		League l = league(p, "liga_id");
		List<JSONObject> list = ranking(l, l.season, players(l));
		r.put("rangliste", new JSONArray(list.subList(0, Math.min(TOP, list.size()))));
	}

	/**
	 * By points on the latest finished matchday; the counts are that matchday's, as is the average.
	 */
	private static void ranklistWeekly(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		League l = league(p, "liga_id");
		TreeSet<Integer> finished = finishedMatchdays(l, l.season);
		JSONArray list = new JSONArray();
		if (!finished.isEmpty()) {
			int latest = finished.last();
			Map<Account, Stats> week = new HashMap<>();
			for (Account a : players(l))
				week.put(a, stats(a, l, l.season, day -> day == latest));
			List<Account> order = new ArrayList<>(week.keySet());
			order.sort(Comparator.<Account>comparingInt(a -> -week.get(a).points)
					.thenComparingInt(a -> -week.get(a).exact)
					.thenComparing(a -> a.alias, String.CASE_INSENSITIVE_ORDER));
			for (Account a : order.subList(0, Math.min(TOP, order.size())))
				list.put(entry(a, week.get(a), week.get(a).points, 0));
		}
		r.put("rangliste", list);
	}

	/**
	 * Pages of 50; start and end are the 0-based indexes of the page's first and last row.
	 * (-1,-1): the page holding the caller; (-1,end): the page after end; (start,-1): the page before start.
	 */
	private static void ranklistMyPosition(Map<String, String> p, JSONObject r) throws Exception {
		Account a = auth(p);
		League l = league(p, "liga_id");
		int start = num(p, "index_start"), end = num(p, "index_ende");
		List<JSONObject> list = ranking(l, l.season, players(l));
		int from;
		if (start < 0 && end < 0) {
			int own = 0;
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).getString("alias").equals(a.alias))
					own = i;
			from = own / RANKLIST_PAGE * RANKLIST_PAGE;
		} else if (start < 0) {
			from = end + 1;
		} else if (end < 0) {
			from = start - RANKLIST_PAGE;
		} else {
			from = start;
		}
		from = Math.max(0, Math.min(from, (Math.max(list.size(), 1) - 1) / RANKLIST_PAGE * RANKLIST_PAGE));
		int to = Math.min(list.size(), from + RANKLIST_PAGE);
		JSONArray page = new JSONArray();
		for (int i = from; i < to; i++)
			page.put(list.get(i).put("platz", i + 1));
		r.put("start", from).put("end", to - 1).put("has_prev", from > 0 ? 1 : 0).put("has_next", to < list.size() ? 1 : 0)
				.put("rangliste", page);
	}

	/* ***************** */
	/* GROUPS            */
	/* ***************** */

	private static void createGroup(Map<String, String> p, JSONObject r) throws Exception {
		Account a = auth(p);
		String name = str(p, "name").trim();
		String kind = str(p, "art");
		if (name.isEmpty() || !(kind.equals("0") || kind.equals("1")) || (kind.equals("0") && str(p, "passwort").isEmpty()))
			throw new Fail(DATA_INVALID_FORMAT);
		for (Group g : groups.values())
			if (g.name.equalsIgnoreCase(name))
				throw new Fail(DUPLICATE_GROUP);
		Group g = new Group();
		g.id = ++lastGroupId;
		g.name = name;
		g.kind = Integer.parseInt(kind);
		g.password = g.kind == 0 ? str(p, "passwort") : "";
		g.members.add(a.alias);
		groups.put(g.id, g);
		r.put("gruppen_id", g.id);
	}

	/**
	 * All groups, the player's own among them (the app refuses those itself).
	 */
	private static void availableGroups(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		if (groups.isEmpty())
			throw new Fail(NO_GROUPS_AVAILABLE);
		JSONArray list = new JSONArray();
		for (Group g : groups.values())
			list.put(groupJson(g));
		r.put("gruppen", list);
	}

	private static void joinGroup(Map<String, String> p) throws Fail {
		Account a = auth(p);
		Group g = groups.get(num(p, "gruppen_id"));
		if (g == null)
			throw new Fail(GROUP_DOES_NOT_EXIST);
		if (g.kind == 0 && !g.password.equals(str(p, "passwort")))
			throw new Fail(PASSWORD_INVALID);
		g.members.add(a.alias);
	}

	private static void leaveGroup(Map<String, String> p) throws Fail {
		Account a = auth(p);
		Group g = groups.get(num(p, "gruppen_id"));
		if (g == null || !g.members.remove(a.alias))
			throw new Fail(LEAVING_GROUP_ERROR);
		if (g.members.isEmpty())
			groups.remove(g.id);
	}

	private static void loadGroup(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		Group g = groups.get(num(p, "gruppen_id"));
		if (g == null)
			throw new Fail(GROUP_DOES_NOT_EXIST);
		League l = league(p, "liga_id");
		List<Account> members = new ArrayList<>();
		for (String alias : g.members)
			members.add(accounts.get(alias));
		r.put("rangliste", new JSONArray(ranking(l, num(p, "saison_id"), members)));
	}

	private static JSONObject groupJson(Group g) throws JSONException {
		return new JSONObject().put("gruppen_id", g.id).put("name", g.name).put("art", g.kind);
	}

	/* ***************** */
	/* PROFILE           */
	/* ***************** */

	private static void changeProfile(Map<String, String> p) throws Fail {
		Account a = auth(p);
		if (!PROFILE_FIELDS.contains(str(p, "feld")))
			throw new Fail(DATA_INVALID_FORMAT);
		a.profile.put(str(p, "feld"), str(p, "wert"));
	}

	private static void uploadProfileImage(Map<String, String> p) throws Fail {
		Account a = auth(p);
		String image = str(p, "image");
		try {
			if (Base64.getMimeDecoder().decode(image).length == 0)
				throw new Fail(DATA_INVALID_FORMAT);
		} catch (IllegalArgumentException e) {
			throw new Fail(DATA_INVALID_FORMAT);
		}
		a.image = image;
	}

	/**
	 * success 1 with image, or success 0 (error_msg "") when the player has none.
	 */
	private static void downloadProfileImage(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		Account other = accounts.get(str(p, "alias_other"));
		if (other == null)
			throw new Fail(INVALID_ALIAS);
		if (other.image.isEmpty())
			r.put("success", 0);
		else
			r.put("image", other.image);
	}

	private static void changeTipVisibility(Map<String, String> p) throws Fail {
		Account a = auth(p);
		String value = str(p, "tippsichtbarkeit");
		if (!List.of("0", "1", "2").contains(value))
			throw new Fail(DATA_INVALID_FORMAT);
		a.visibility = Integer.parseInt(value);
	}

	/* ***************** */
	/* INFO CENTER       */
	/* ***************** */

	private static Info info(Map<String, String> p) throws Fail {
		Info info = infos.get(num(p, "info_id"));
		if (info == null)
			throw new Fail(DATA_INVALID_FORMAT);
		return info;
	}

	private static void getLikes(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		Info info = info(p);
		r.put("likes", info.likes).put("dislikes", info.dislikes);
	}

	private static void postLike(Map<String, String> p) throws Fail {
		auth(p);
		Info info = info(p);
		switch (str(p, "is_like")) {
			case "1": info.likes++; break;
			case "0": info.dislikes++; break;
			default: throw new Fail(DATA_INVALID_FORMAT);
		}
	}

	/**
	 * Newest first, pages of 10 older than letzte_kommentar_id (0: the newest page).
	 */
	private static void getComments(Map<String, String> p, JSONObject r) throws Exception {
		auth(p);
		Info info = info(p);
		int last = num(p, "letzte_kommentar_id");
		List<Comment> older = new ArrayList<>();
		for (Comment c : info.comments)
			if (last <= 0 || c.id() < last)
				older.add(c);
		Collections.reverse(older);
		JSONArray page = new JSONArray();
		for (Comment c : older.subList(0, Math.min(COMMENT_PAGE, older.size())))
			page.put(new JSONObject().put("kommentar_id", c.id()).put("kommentar", c.text())
					.put("datum", DATE.format(c.date())).put("alias", c.alias()));
		r.put("has_more", older.size() > COMMENT_PAGE ? 1 : 0).put("kommentare", page);
	}

	private static void postComment(Map<String, String> p, JSONObject r) throws Exception {
		Account a = auth(p);
		Info info = info(p);
		String text = str(p, "kommentar").trim();
		if (text.isEmpty())
			throw new Fail(DATA_INVALID_FORMAT);
		Comment c = new Comment(++lastCommentId, a.alias, text, now());
		info.comments.add(c);
		r.put("kommentar_id", c.id()).put("datum", DATE.format(c.date()));
	}

	/* ***************** */
	/* HELPERS           */
	/* ***************** */

	private static String str(Map<String, String> p, String name) {
		String value = p.get(name);
		return value == null ? "" : value;
	}

	private static int parse(String text) throws Fail {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new Fail(DATA_INVALID_FORMAT);
		}
	}

	private static int num(Map<String, String> p, String name) throws Fail {
		return parse(str(p, name));
	}

	private static Account auth(Map<String, String> p) throws Fail {
		Account a = accounts.get(str(p, "alias"));
		if (a == null || !a.key.equals(str(p, "key")))
			throw new Fail(AUTHENTICATION_FAILED);
		return a;
	}

	private static League league(int id) throws Fail {
		League l = leagues.get(id);
		if (l == null)
			throw new Fail(DATA_INVALID_FORMAT);
		return l;
	}

	private static League league(Map<String, String> p, String name) throws Fail {
		return league(num(p, name));
	}

	private static List<League> followed(Account a) {
		List<League> list = new ArrayList<>();
		for (int id : a.leagues)
			list.add(leagues.get(id));
		return list;
	}

	private static JSONArray leagueList(Collection<League> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (League l : list)
			array.put(new JSONObject().put("liga_id", l.id).put("name", l.name).put("spieltage", l.matchdays)
					.put("version", l.version).put("aktuelle_saison", l.season));
		return array;
	}

	private static JSONArray teamList(Collection<League> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (League l : list)
			for (Map.Entry<Integer, String> team : l.teams.entrySet())
				array.put(new JSONObject().put("verein_id", team.getKey()).put("name", team.getValue()));
		return array;
	}

	/**
	 * The matches of the leagues' current seasons; goals without a result are "".
	 */
	private static JSONArray matchList(Collection<League> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (League l : list)
			for (Match m : l.matches.values())
				if (m.season == l.season)
					array.put(new JSONObject().put("liga_id", l.id).put("saison_id", m.season).put("spiel_id", m.id)
							.put("spieltag_id", m.matchday).put("heim", m.home).put("gast", m.away).put("art", m.kind)
							.put("tore_heim", m.hasResult() ? (Object) m.goalsHome : "")
							.put("tore_gast", m.hasResult() ? (Object) m.goalsAway : "")
							.put("datum", DATE.format(m.date)));
		return array;
	}

	private static LocalDateTime now() {
		return LocalDateTime.now().withNano(0);
	}

	private static String randomHex(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		StringBuilder sb = new StringBuilder();
		for (byte b : random)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/* ***************** */
	/* SEED              */
	/* ***************** */

	private static void seed() {
		leagues.clear();
		infos.clear();
		accounts.clear();
		groups.clear();
		outbox.clear();
		logs.clear();
		lastGroupId = 0;
		lastCommentId = 0;
		seasonStart = now();
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend_seed.json")) {
			if (in == null)
				throw new IllegalStateException("backend_seed.json is not on the classpath");
			JSONObject seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
			JSONArray leagueArray = seed.getJSONArray("ligen");
			for (int i = 0; i < leagueArray.length(); i++) {
				JSONObject o = leagueArray.getJSONObject(i);
				League l = new League();
				l.id = o.getInt("liga_id");
				l.name = o.getString("name");
				l.matchdays = o.getInt("spieltage");
				l.version = o.getInt("version");
				l.season = o.getInt("aktuelle_saison");
				JSONArray teams = o.getJSONArray("vereine");
				for (int t = 0; t < teams.length(); t++)
					l.teams.put(teams.getJSONObject(t).getInt("verein_id"), teams.getJSONObject(t).getString("name"));
				JSONArray plan = o.getJSONArray("plan");
				for (int d = 0; d < plan.length(); d++) {
					JSONObject day = plan.getJSONObject(d);
					LocalDateTime kickoff = seasonStart.plusDays(day.getInt("tage")).plusMinutes(day.optInt("minuten"));
					JSONArray matches = day.getJSONArray("spiele");
					for (int k = 0; k < matches.length(); k++) {
						JSONArray row = matches.getJSONArray(k);
						Match m = new Match();
						m.id = l.matches.size() + 1;
						m.season = l.season;
						m.matchday = day.getInt("spieltag_id");
						m.home = row.getInt(0);
						m.away = row.getInt(1);
						m.kind = 1;
						if (row.length() == 4) {
							m.goalsHome = row.getInt(2);
							m.goalsAway = row.getInt(3);
						}
						m.date = kickoff.plusHours(2L * k);
						l.matches.put(m.id, m);
					}
				}
				leagues.put(l.id, l);
			}
			JSONArray infoArray = seed.getJSONArray("infocenter");
			for (int i = 0; i < infoArray.length(); i++) {
				JSONObject o = infoArray.getJSONObject(i);
				Info info = new Info();
				info.id = o.getInt("info_id");
				info.league = o.getInt("liga_id");
				info.hasImage = o.getInt("hat_bild");
				info.titleEn = o.getString("titel_englisch");
				info.titleDe = o.getString("titel_deutsch");
				info.textEn = o.getString("text_englisch");
				info.textDe = o.getString("text_deutsch");
				info.date = seasonStart.plusDays(o.getInt("tage"));
				infos.put(info.id, info);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read backend_seed.json", e);
		}
	}

	/* ***************** */
	/* STATE             */
	/* ***************** */

	private static final class League {
		int id, matchdays, version, season;
		String name;
		final Map<Integer, String> teams = new LinkedHashMap<>();
		final Map<Integer, Match> matches = new LinkedHashMap<>();
	}

	private static final class Match {
		int id, season, matchday, home, away, kind;
		Integer goalsHome, goalsAway;
		LocalDateTime date;

		boolean hasResult() {
			return goalsHome != null && goalsAway != null;
		}
	}

	private static final class Info {
		int id, league, hasImage, likes, dislikes;
		String titleEn, titleDe, textEn, textDe;
		LocalDateTime date;
		final List<Comment> comments = new ArrayList<>();

		JSONObject json() throws JSONException {
			return new JSONObject().put("info_id", id).put("titel_englisch", titleEn).put("titel_deutsch", titleDe)
					.put("text_englisch", textEn).put("text_deutsch", textDe).put("datum", DATE.format(date))
					.put("hat_bild", hasImage).put("liga_id", league);
		}
	}

	private record Comment(int id, String alias, String text, LocalDateTime date) {}

	private static final class Account {
		String alias, password, email, key, image = "";
		LocalDateTime registered;
		int visibility = 2;
		boolean mustSetNewPassword;
		final Map<String, String> profile = new HashMap<>();
		final Set<Integer> leagues = new LinkedHashSet<>();
		/** league id -> match id -> {home, away} */
		final Map<Integer, Map<Integer, int[]>> tips = new TreeMap<>();

		String profile(String field) {
			return profile.getOrDefault(field, "");
		}
	}

	private static final class Group {
		int id, kind;
		String name, password;
		final Set<String> members = new LinkedHashSet<>();
	}

	private static final class Stats {
		int points, tipped, exact, tendency, wrong;
	}

	private record Scores(League league, List<int[]> rows) {}

	private static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final SERVER_RESPONSE response;

		Fail(SERVER_RESPONSE response) {
			super(response.toString(), null, false, false);
			this.response = response;
		}
	}
}
