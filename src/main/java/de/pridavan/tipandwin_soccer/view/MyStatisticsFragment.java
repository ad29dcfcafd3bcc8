/*
 * Shows the player's tip statistics for the current league and season: counts read from the
 * database manager plus an average of points per finished matchday. onResume stores the hosting
 * activity, registers this fragment's tag with it and then calls refreshView. That order matters
 * because refreshView and the static points helper both reach the preference and database managers
 * through that activity. getPointsPerMatchday scores each tipped match that has a result on the
 * finished matchdays, sums the points per matchday, and is reused by other fragments.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Matchday;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class MyStatisticsFragment extends Fragment {

	/** Static TAG for reference */
	public static final String TAG = MyStatisticsFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private TextView tv_typedMatches = null;
	private TextView tv_correctResult = null;
	private TextView tv_correctTendency = null;
	private TextView tv_typedWrong = null;
	private TextView tv_avgPerMatchday = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() MyStatisticsFragment entered...");
		View v = inflater.inflate(R.layout.my_statistics_fragment, container, false);

		// Get view-references
		tv_typedMatches = (TextView) v.findViewById(R.id.tv_typed_matches);
		tv_correctResult = (TextView) v.findViewById(R.id.tv_correct_result);
		tv_correctTendency = (TextView) v.findViewById(R.id.tv_correct_tendency);
		tv_typedWrong = (TextView) v.findViewById(R.id.tv_typed_wrong);
		tv_avgPerMatchday = (TextView) v.findViewById(R.id.tv_avg_per_matchday);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Get parent
		parent = (MultipanelActivity) getActivity();

		// Set activeFragmentTag and refresh view
		((RanklistStatisticsActivity) parent).setActiveFragmentTag(TAG);
		// Runs after parent is assigned; the cast to RanklistStatisticsActivity just above throws
		// a ClassCastException under any other host.
		refreshView();
	}

	/**
	 * Retrieves the statistics data from the database managers an displays it to the fragment's view.
	 */
	public void refreshView() {
		int currentLeagueID = parent.getPreferenceManager().getCurrentLeague(parent);
		int currentSeasonID = parent.getDatabaseManager().getCurrentSeasonIdForLeague(currentLeagueID);

		int typedMatches = parent.getDatabaseManager().getTypedMatches(currentLeagueID,
				currentSeasonID);
		int typedResultCorrect = parent.getDatabaseManager().getTypedCorrectResult(currentLeagueID,
				currentSeasonID, -1);
		int typedTendencyCorrect = parent.getDatabaseManager().getTypedCorrectTendency(currentLeagueID,
				currentSeasonID, -1);
		int typedWrong = parent.getDatabaseManager().getTypedWrong(currentLeagueID, currentSeasonID, -1);

		tv_typedMatches.setText(String.valueOf(typedMatches));
		tv_correctResult.setText(String.valueOf(typedResultCorrect));
		tv_correctTendency.setText(String.valueOf(typedTendencyCorrect));
		tv_typedWrong.setText(String.valueOf(typedWrong));

		// Calculate the avgPerMatchday points
		float matchdaysToCount = 0;
		float points = 0;
		// Counts the finished matchdays and adds up their points; both totals are floats, so the
		// division below is not integer division.
		for (int matchdayPoints : getPointsPerMatchday(parent)) {
			matchdaysToCount++;
			points += matchdayPoints;
		}
		// Rounds to two decimals: 17 points over 3 matchdays give 5.666…, times 100 is 566.67,
		// rounded to 567, divided by 100 gives 5.67.
		float avgPerMatchday = Math.round(points / matchdaysToCount * 100) / 100f;
		tv_avgPerMatchday.setText(String.valueOf(avgPerMatchday));
	}

	/**
	 * The player's points on each finished matchday of the current league and season, in matchday
	 * order. Also used by PointsProgressionFragment and PointsPerMatchdayFragment.
	 */
	public static ArrayList<Integer> getPointsPerMatchday(MultipanelActivity parent) {
		ArrayList<Integer> pointsPerMatchday = new ArrayList<Integer>();
		int currentLeagueID = parent.getPreferenceManager().getCurrentLeague(parent);
		int currentSeasonID = parent.getDatabaseManager().getCurrentSeasonIdForLeague(currentLeagueID);

		ArrayList<Matchday> matchdays = parent.getDatabaseManager().getMatchdays(currentLeagueID,
				currentSeasonID);
		// getMatchdays returns null when the season has no matches
		for (int i = 0; matchdays != null && i < matchdays.size(); i++) {
			// Only matchdays whose end date lies before now are scored, so running and future
			// matchdays are skipped; Joda's compareTo gives -1 for the earlier instant.
			if (matchdays.get(i).endDate.compareTo(new DateTime()) == -1) {
				float points = 0;

				for (Match m : matchdays.get(i).matches) {
					// -1:-1 is a match without a result
					if (m.tip != null && m.goalsHome >= 0 && m.goalsAway >= 0) {
						// Points per match: an exact result gives 5. The right tendency with one
						// side off by exactly one goal and the other side equal gives 3, e.g.
						// result 2:1 tipped 3:1. Any other right tendency gives 2, e.g. 2:1 tipped
						// 4:1. A wrong tendency adds nothing.
						if (m.goalsHome == m.tip.goalsHome && m.goalsAway == m.tip.goalsAway) {
							// Correct result
							points += 5.0F;
						} else if (m.goalsHome > m.goalsAway && m.tip.goalsHome > m.tip.goalsAway) {
							// Correct tendency (home win) & near result
							if (((m.tip.goalsHome == m.goalsHome - 1 || m.tip.goalsHome == m.goalsHome + 1) && m.tip.goalsAway == m.goalsAway)
									|| ((m.tip.goalsAway == m.goalsAway - 1 || m.tip.goalsAway == m.goalsAway + 1) && m.tip.goalsHome == m.goalsHome)) {
								points += 3.0F;
							} else {
								points += 2.0F;
							}
						} else if (m.goalsAway > m.goalsHome && m.tip.goalsAway > m.tip.goalsHome) {
							// Correct tendency (away win) & near result
							if (((m.tip.goalsHome == m.goalsHome - 1 || m.tip.goalsHome == m.goalsHome + 1) && m.tip.goalsAway == m.goalsAway)
									|| ((m.tip.goalsAway == m.goalsAway - 1 || m.tip.goalsAway == m.goalsAway + 1) && m.tip.goalsHome == m.goalsHome)) {
								points += 3.0F;
							} else {
								points += 2.0F;
							}
						} else if (m.goalsAway == m.goalsHome && m.tip.goalsAway == m.tip.goalsHome) {
							// Correct tendency (draw)
							if (((m.tip.goalsHome == m.goalsHome - 1 || m.tip.goalsHome == m.goalsHome + 1) && (m.tip.goalsAway == m.goalsAway - 1 || m.tip.goalsAway == m.goalsAway + 1))) {
								// Near result (draw)
								points += 3.0F;
							} else {
								// Reached for a tipped draw that is neither exact nor one goal off
								// on both sides, e.g. 1:1 tipped 3:3; 1:1 tipped 0:0 or 2:2 takes
								// the 3-point branch above.
								points += 2.0F;
							}
						}
					}
				}
				// points only ever holds whole numbers, so rounding just turns it back into an
				// int. A finished matchday with no scored match still adds 0 and counts towards
				// the average.
				pointsPerMatchday.add(Math.round(points));
			}
		}
		// Empty when no matchday has ended yet or the season has no matchdays.
		return pointsPerMatchday;
	}
}
