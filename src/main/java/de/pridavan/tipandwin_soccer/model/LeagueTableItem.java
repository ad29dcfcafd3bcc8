/*
 * Holds one team's row in a league table: current and previous rank, matches played, goals for and
 * against, points, tendency and kind. compareTo orders rows the way a standings table does, so
 * sorting a list puts the leader first.
 */
package de.pridavan.tipandwin_soccer.model;

public class LeagueTableItem implements Comparable<LeagueTableItem> {
	public int rank = -1;
	public int oldRank = -1;
	public int matches = -1;
	public int goals = -1;
	public int opponentGoals = -1;
	public int points = -1;
	public int tendency = -1;
	public int kind = -1;
	public Team team = null;

	public LeagueTableItem(Team team, int rank, int oldRank, int matches, int goals, 
			int opponentGoals, int points, int tendency, int kind) {
		super();
		this.rank = rank;
		this.oldRank = oldRank;
		this.team = team;
		this.matches = matches;
		this.goals = goals;
		this.opponentGoals = opponentGoals;
		this.points = points;
		this.tendency = tendency;
		this.kind = kind;
	}
	
	/**
	 * Erster der Liste ist groesser.
	 * Through this function, sorting the table items is comfortable.
	 */
	public int compareTo(LeagueTableItem item) {
		// Ranks by points, then by goal difference, then by goals scored, with the higher value
		// first; it returns 0 only when all three are equal. Example: two teams on 40 points, one
		// with 30:20 and one with 25:15, both have a difference of +10, so 30 > 25 gives -1 and
		// the first team sorts ahead.
		int ret = 0;
		
		if(this.points > item.points) {
			ret = -1;
		}			
		else if(this.points < item.points) {
			ret = + 1;
		}
		else if((this.points == item.points)&&((this.goals - this.opponentGoals) > (item.goals - item.opponentGoals))) {
			ret = -1;
		}
		else if((this.points == item.points)&&((this.goals - this.opponentGoals) < (item.goals - item.opponentGoals))) {
			ret = 1;
		}
		else if((this.points == item.points)&&((this.goals - this.opponentGoals) == (item.goals - item.opponentGoals))&&(this.goals > item.goals)) {
			ret = -1;
		}
		else if((this.points == item.points)&&((this.goals - this.opponentGoals) == (item.goals - item.opponentGoals))&&(this.goals < item.goals)) {
			ret = 1;
		}
		
        return ret;
    }
}
