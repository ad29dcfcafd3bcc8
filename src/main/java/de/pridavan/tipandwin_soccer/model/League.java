package de.pridavan.tipandwin_soccer.model;

/**
 * Holds a league's id, name, number of matchdays, version and current season; the int fields
 * default to -1.
 */
public class League {
	public int id = -1;
	public int version = -1;
	public int matchdays = -1;
	public int currentSeason = -1;
	public String name = null;

	public League(int id, String name, int matchdays, int version, int currentSeason) {
		super();
		this.id = id;
		this.name = name;
		this.matchdays = matchdays;
		this.version = version;
		this.currentSeason = currentSeason;
	}
}
