package de.pridavan.tipandwin_soccer.model;

/**
 * Holds a news item's headline, text, publication date, image URL and link, all as strings.
 * NewsAdapter uses imageUrl as its cache key.
 */
public class News {
	public String headline = null;
	public String text = null;
	public String pubDate = null;
	public String imageUrl = null;
	public String link = null;

	public News(String headline, String text, String pubDate, String imageUrl, String link) {
		this.headline = headline;
		this.text = text;
		this.pubDate = pubDate;
		this.imageUrl = imageUrl;
		this.link = link;
	}
}
