package de.pridavan.tipandwin_soccer.model;

import org.joda.time.DateTime;

/**
 * Holds a player's ranking data, tip statistics, tip visibility and profile details. The
 * two-argument constructor sets only alias and points; every other int stays 0 and every other
 * string or date stays null.
 */
public class Player {
	public int rank;
	public int tendency;
	public int points;
	public int typedMatches;
	public int correctResult;
	public int correctTendency;
	public int wrongTips;
	public int averagePerMatchday;
	public int tipVisibility = 0;
	public String alias = null;
	public String favPlayer = null;
	public String favTeam = null;	
	public String favNation = null;
	public String homeTown = null;
	public String homeLand = null;
	public DateTime registeredSince = null;	
	
	public Player(String alias, int points) {
		super();
		this.alias = alias;
		this.points = points;
	}

	/**
	 * The full constructor sets every field; its trend argument is stored as tendency, which
	 * RanklistAdapter reads to choose the arrow colour.
	 */
	public Player(String alias, int points, DateTime registeredSince, int typedMatches, 
			int correctResult, int correctTendency, int wrongTips, 
			int averagePerMatchday, int trend, int tipVisibility, String favPlayer, 
			String favTeam, String favNation, String homeTown, String homeLand, int rank) {
		super();
		this.alias = alias;
		this.points = points;
		this.registeredSince = registeredSince;
		this.typedMatches = typedMatches;
		this.correctResult = correctResult;
		this.correctTendency = correctTendency;
		this.wrongTips = wrongTips;
		this.averagePerMatchday = averagePerMatchday;
		this.tendency = trend;
		this.rank = rank;
		this.tipVisibility = tipVisibility;
		this.favPlayer = favPlayer;
		this.favTeam = favTeam;
		this.favNation = favNation;
		this.homeTown = homeTown;
		this.homeLand = homeLand;
	}
	
	
}
