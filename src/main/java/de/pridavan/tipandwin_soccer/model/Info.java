/*
 * Holds one info message with a title and text each in English and German, its date, its league
 * id, whether it has an image and whether it is new. Ids default to -1; the constructor sets every
 * field.
 */
package de.pridavan.tipandwin_soccer.model;

import org.joda.time.DateTime;

public class Info {
	public int id = -1;
	public boolean hasImage = false;
	public int leagueId = -1;
	public String titleEnglish = null;
	public String titleGerman = null;
	public String textEnglish = null;
	public String textGerman = null;
	public DateTime date = null;
	public boolean isNew = false;

	public Info(int id, String titleEnglish, String titleGerman, String textEnglish, 
			String textGerman, DateTime date, boolean hasImage, int leagueId, boolean isNew) {
		super();
		this.id = id;
		this.titleEnglish = titleEnglish;
		this.titleGerman = titleGerman;
		this.textEnglish = textEnglish;
		this.textGerman = textGerman;
		this.date = date;
		this.hasImage = hasImage;
		this.leagueId = leagueId;
		this.isNew = isNew;
	}
}
