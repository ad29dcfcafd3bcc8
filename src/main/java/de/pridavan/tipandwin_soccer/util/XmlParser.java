package de.pridavan.tipandwin_soccer.util;

import de.pridavan.tipandwin_soccer.model.News;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParser {

	public static final String NEWS_URL = "https://www.1asport.de/fussball.rss";

	/**
	 * Downloads the feed and builds one News per item. Any item that does not fit the expected
	 * layout throws, and no list is returned.
	 */
	public static ArrayList<News> getNewsForLeague(boolean useLargeImages) throws Exception {
		// Nachrichten-Liste initialisieren
		final ArrayList<News> news = new ArrayList<News>();
		
		// RSS-Feed von 1asport herunterladen (die System-Property tipandwin.news_feed_url ersetzt die Adresse)
		URL url = new URL(System.getProperty("tipandwin.news_feed_url", NEWS_URL));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Externe Entitäten nicht auflösen
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Parser unterstützt diese Einstellungen nicht
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(url.openStream()));
		
		// Jedes enthaltene Item (hier: eine Nachricht) auslesen
		String imgUrl = "";
		NodeList item = doc.getElementsByTagName("item");
		for (int i = 0; i < item.getLength(); i++) {
			// Children are read by fixed position (1, 3, 5, 7, 13), which relies on whitespace
			// text nodes between the elements. A different layout yields wrong fields or a
			// NullPointerException.
			NodeList children = item.item(i).getChildNodes();
			
			// Alle für uns wichtigen Daten der Nachricht auslesen...
			String title = children.item(1).getFirstChild().getNodeValue();
			String description = children.item(3).getFirstChild().getNodeValue();
			description = description.replace("<p>", "");
			description = description.replace("</p>", "");
			String link = children.item(5).getFirstChild().getNodeValue();
			String date = children.item(7).getFirstChild().getNodeValue();
			// Keeps the text after the first comma up to the first plus sign, spaces included. If
			// there is no plus sign, indexOf gives -1 and substring throws.
			date = date.substring(date.indexOf(",")  + 1, date.indexOf("+"));
			Node newImageNode = children.item(13);
			// An item with no node at position 13 keeps the image URL of the previous item.
			if (newImageNode != null) {
				imgUrl = newImageNode.getAttributes().getNamedItem("url").getNodeValue();
			}
			
			// Wenn hochauflösende Bilder benötigt werden und ein neues Bild angegeben wurde...
			if (useLargeImages && newImageNode != null) {
				// Applied only to a URL read from this item, so a carried-over URL is not
				// processed again.
				imgUrl = imgUrl.replace("_sm", "");
			}
			
			// ...und der Liste hinzufügen
			final News newsItem = new News(title, description, date, imgUrl, link);
			news.add(newsItem);
		}
			
		return news;
	}
		
}
