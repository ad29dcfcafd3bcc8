/*
 * Holds one match: home and away team ids, goals on each side, kick-off date, matchday id, kind,
 * season id and the user's Tip for it, which may be null. The int fields default to -1.
 */
package de.pridavan.tipandwin_soccer.model;

import org.joda.time.DateTime;

public class Match {
	public int id = -1;
	public int home = -1;
	public int away = -1;
	public int goalsHome = -1;
	public int goalsAway = -1;
	public int matchdayId = -1;
	public int kind = -1;
	public int seasonId = -1;
	public DateTime date = null;
	public Tip tip = null;
	
	public Match(int id, int home, int away, int goalsHome, int goalsAway, 
			DateTime date, int matchdayId, int kind, int seasonID, Tip tip) {
		super();
		
		this.id = id;
		this.home = home;
		this.away = away;
		this.goalsHome = goalsHome;
		this.goalsAway = goalsAway;
		this.date = date;
		this.matchdayId = matchdayId;
		this.kind = kind;
		this.seasonId = seasonID;
		this.tip = tip;
	}
}
