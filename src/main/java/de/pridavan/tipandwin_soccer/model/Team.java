/*
 * Plain value holder pairing a team's numeric id with its name.
 */
package de.pridavan.tipandwin_soccer.model;

public class Team {
	public int id = -1;
	public String name = null;

	public Team(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
}
