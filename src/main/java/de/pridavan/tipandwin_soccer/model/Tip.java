/*
 * Holds a user's predicted score for one match in one league; all fields default to -1.
 */
package de.pridavan.tipandwin_soccer.model;

public class Tip {
	public int leagueId = -1;
	public int matchId = -1;
	public int goalsHome = -1;
	public int goalsAway = -1;
	
	public Tip(int leagueId, int matchId, int goalsHome, int goalsAway) {
		super();
		
		this.leagueId = leagueId;
		this.matchId = matchId;
		this.goalsHome = goalsHome;
		this.goalsAway = goalsAway;
	}
}
