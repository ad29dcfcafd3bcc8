package de.pridavan.tipandwin_soccer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside news site: its soccer RSS feed (XmlParser.NEWS_URL, read by
 * XmlParser.getNewsForLeague) and its article pages (downloaded and cut by NewsDetailFragment).
 * Served by the backend stand-in's HttpServer (BackendServer.start() calls register()):
 * <ul>
 * <li>{@code /news/fussball.rss}: the feed. Runs point the app at it with the Java system property
 * {@code tipandwin.news_feed_url=http://127.0.0.1:8765/news/fussball.rss}.</li>
 * <li>{@code /news/artikel/N.html}: the article of item N, the items' links.</li>
 * <li>{@code /news/bilder/N…}: the image of item N, a JPEG in the item's colour ({@link #COLOURS}),
 * served over HTTPS only, as NewsAdapter asks for every image over https: by a listener of its own
 * on 127.0.0.1 at a free port, whose key and self-signed certificate (for 127.0.0.1) are the
 * keystore that the test JVM trusts, {@code javax.net.ssl.trustStore} (stubs/server/resources/news_site.p12,
 * made with keytool; its password {@code javax.net.ssl.trustStorePassword}). The feed's enclosures
 * name it with "http", which NewsAdapter turns into "https".</li>
 * </ul>
 * The feed is pretty-printed, so that an item's child nodes 1, 3, 5, 7 and 13 are title,
 * description, link, pubDate (with a "+" offset) and the enclosure with its {@code url}; one item has
 * no enclosure. A page holds the item's teaser paragraph followed by the article paragraph.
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

	/** The items' image colours (RGB); item 3 has no image. */
	public static final int[] COLOURS = { 0xC62828, 0x2E7D32, 0x000000, 0x1565C0 };

	private static HttpsServer images;

	/** Adds the feed and the article pages to the backend stand-in's server, and starts the image listener once. */
	public static void register() {
		BackendServer.context("/news/fussball.rss", NewsSite::feed);
		BackendServer.context("/news/artikel/", NewsSite::article);
		if (images == null) {
			try {
				char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
					keys.load(in, password);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, password);
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(keyManagers.getKeyManagers(), null, null);
				images = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				images.setHttpsConfigurator(new HttpsConfigurator(tls));
			} catch (Exception e) {
				throw new IllegalStateException("news image listener: javax.net.ssl.trustStore must name stubs/server/resources/news_site.p12", e);
			}
			images.createContext("/news/bilder/", NewsSite::image);
			images.start();
		}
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
				xml.append("\t\t\t<enclosure url=\"http://127.0.0.1:").append(images.getAddress().getPort()).append("/news/bilder/").append(ITEMS[i][3])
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

	/** The image of item N (its name starts with N), a 160×120 JPEG in the item's colour. */
	private static void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/news/bilder/".length());
		int item = Integer.parseInt(name.replaceAll("\\D.*", ""));
		BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = picture.getGraphics();
		graphics.setColor(new Color(COLOURS[item - 1]));
		graphics.fillRect(0, 0, 160, 120);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", jpeg);
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		exchange.sendResponseHeaders(200, jpeg.size());
		try (OutputStream out = exchange.getResponseBody()) {
			jpeg.writeTo(out);
		}
	}
}
