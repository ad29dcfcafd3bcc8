/*
 * Holds one user comment with its id, the id of the info item it belongs to, its text, date and
 * author alias. Ids default to -1 until the constructor sets them.
 */
package de.pridavan.tipandwin_soccer.model;

import org.joda.time.DateTime;

public class Comment {
	public int commentId = -1;
	public int infoId = -1;
	public DateTime date = null;
	public String text = null;
	public String alias = null;
	
	public Comment(int commentId, int infoId, String text, DateTime date, String alias) {
		super();
		this.commentId = commentId;
		this.infoId = infoId;
		this.text = text;
		this.date = date;
		this.alias = alias;
	}
}
