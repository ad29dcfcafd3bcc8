package de.pridavan.tipandwin_soccer.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Stand-in for the outside news site: its soccer RSS feed (XmlParser.NEWS_URL, read by
 * XmlParser.getNewsForLeague) and its article pages (downloaded and cut by NewsDetailFragment).
 * Served by the backend stand-in's HttpServer (BackendServer.start() calls register()):
 * <ul>
 * <li>{@code /news/fussball.rss}: the feed. Runs point the app at it with the Java system property
 * {@code tipandwin.news_feed_url=http://127.0.0.1:8765/news/fussball.rss}.</li>
 * <li>{@code /news/artikel/N.html}: the article of item N, the items' links.</li>
 * </ul>
 * The feed is pretty-printed, so that an item's child nodes 1, 3, 5, 7 and 13 are title,
 * description, link, pubDate (with a "+" offset) and the enclosure with its {@code url}; one item has
 * no enclosure. A page holds the item's teaser paragraph followed by the article paragraph.
 * The enclosures name a loopback address where nothing can listen (port 0): NewsAdapter asks for
 * every image over https, which this plain-HTTP server cannot answer (such a request would hang),
 * so the image downloads fail at once and the rows keep their spinner.
 */
public class NewsSite {

	/** headline, teaser, article, image (null: the item has no enclosure) */
	private static final String[][] ITEMS = {
		{ "Bayern gewinnt das Spitzenspiel in Dortmund",
			"Der Rekordmeister setzt sich im Topspiel mit 2:1 durch und baut die Tabellenführung aus.",
			"Vor ausverkauftem Haus brachte ein Kopfball nach einer Ecke die Gäste in Führung. Dortmund glich kurz nach der Pause aus, doch zehn Minuten vor Schluss fiel der Siegtreffer per Distanzschuss.",
			"1_sm-kl.jpg" },
		{ "Schalke verpflichtet einen neuen Innenverteidiger",
			"Der Revierklub hat sich die Dienste eines erfahrenen Abwehrspielers gesichert.",
			"Der Spieler unterschreibt einen Vertrag bis 2017 und soll schon am Wochenende im Kader stehen. Über die Ablöse vereinbarten beide Vereine Stillschweigen.",
			"2_sm-kl.jpg" },
		{ "Trainerwechsel beim Tabellenletzten",
			"Nach der fünften Niederlage in Folge hat der Klub seinen Trainer beurlaubt.",
			"Bis ein Nachfolger gefunden ist, übernimmt der Coach der zweiten Mannschaft. Der Vorstand will in den nächsten Tagen eine Entscheidung treffen.",
			null },
		{ "Nationalmannschaft startet in die WM-Vorbereitung",
			"Der Bundestrainer hat seinen vorläufigen Kader für das Trainingslager benannt.",
			"Im Trainingslager stehen zwei Testspiele auf dem Programm. Drei Spieler kehren nach langen Verletzungen zurück in den Kreis der Nationalmannschaft.",
			"4_sm-kl.jpg" },
	};

	/** Adds the feed and the article pages to the backend stand-in's server. */
	public static void register() {
		BackendServer.context("/news/fussball.rss", NewsSite::feed);
		BackendServer.context("/news/artikel/", NewsSite::article);
	}

	private static void feed(HttpExchange exchange) throws IOException {
		String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/news/";
		DateTimeFormatter rfc822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Berlin")).withNano(0);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n\t<channel>\n");
		xml.append("\t\t<title>Fußball</title>\n\t\t<link>").append(base).append("</link>\n");
		xml.append("\t\t<description>Fußball-Nachrichten</description>\n");
		for (int i = 0; i < ITEMS.length; i++) {
			String link = base + "artikel/" + (i + 1) + ".html";
			xml.append("\t\t<item>\n");
			xml.append("\t\t\t<title>").append(ITEMS[i][0]).append("</title>\n");
			xml.append("\t\t\t<description><![CDATA[<p>").append(ITEMS[i][1]).append("</p>]]></description>\n");
			xml.append("\t\t\t<link>").append(link).append("</link>\n");
			xml.append("\t\t\t<pubDate>").append(now.minusHours(3 * i + 1).format(rfc822)).append("</pubDate>\n");
			xml.append("\t\t\t<guid>").append(link).append("</guid>\n");
			xml.append("\t\t\t<category>Fußball</category>\n");
			if (ITEMS[i][3] != null)
				xml.append("\t\t\t<enclosure url=\"http://127.0.0.1:0/news/bilder/").append(ITEMS[i][3])
						.append("\" type=\"image/jpeg\" length=\"0\"/>\n");
			xml.append("\t\t</item>\n");
		}
		xml.append("\t</channel>\n</rss>\n");
		BackendServer.send(exchange, 200, "application/rss+xml; charset=UTF-8", xml.toString());
	}

	private static void article(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/news/artikel/".length());
		for (int i = 0; i < ITEMS.length; i++) {
			if (name.equals((i + 1) + ".html")) {
				BackendServer.send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>"
						+ ITEMS[i][0] + "</title>\n</head>\n<body>\n<h1>" + ITEMS[i][0] + "</h1>\n<p>" + ITEMS[i][1]
						+ "</p>\n<p>" + ITEMS[i][2] + "</p>\n<p>Wir schicken dir gerne die wichtigsten Nachrichten per Newsletter.</p>\n"
						+ "<p>Weitere Artikel</p>\n</body>\n</html>\n");
				return;
			}
		}
		BackendServer.send(exchange, 404, "text/plain; charset=UTF-8", "not found");
	}
}
