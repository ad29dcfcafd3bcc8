package de.pridavan.tipandwin_soccer.model;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Holds a matchday with its id, season and league ids, start and end dates and its list of
 * matches. The list is stored as given, so changes made by the caller show up here.
 */
public class Matchday {
	public int id = -1;
	public int seasonId = -1;
	public int leagueId = -1;
	public DateTime startDate = null;
	public DateTime endDate = null;
	public ArrayList<Match> matches = null;

	public Matchday(int id, ArrayList<Match> matches, int seasonID, int leagueId, DateTime startDate, DateTime endDate) {
		super();
		
		this.id = id;
		this.matches = matches;
		this.seasonId = seasonID;
		this.leagueId = leagueId;
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
