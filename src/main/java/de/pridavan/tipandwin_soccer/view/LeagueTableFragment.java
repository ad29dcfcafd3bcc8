/*
 * Builds a soccer standings table as a TableLayout filled row by row in code. It recomputes every
 * figure from the stored match results of the current league and season each time the fragment
 * resumes. onCreateView finds the table, onResume stores the hosting activity in parent and calls
 * refreshView, which clears the table, lets fillLeagueTableItemArray compute the standings and
 * then adds header and team rows. fillLeagueTableItemArray produces either one ranked list in
 * items or, for tournaments, one ranked list per group in groups built by createGroups, and sets
 * isTournament so refreshView knows which to render.
 */
package de.pridavan.tipandwin_soccer.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.LeagueTableItem;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.model.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LeagueTableFragment extends Fragment {

	public static final String TAG = LeagueTableFragment.class.getSimpleName();

	/**
	 * Host activity, set in onResume. Every view built here uses its application context, and it
	 * also supplies the device checks, team images and database, so building rows before the first
	 * onResume fails on a null parent.
	 */
	private MultipanelActivity parent = null;
	/**
	 * Table container from the inflated layout; set in onCreateView, then cleared and refilled by
	 * each refreshView.
	 */
	private TableLayout tl_leagueTable = null;
	/**
	 * All teams of the league, rebuilt on each fill. In league mode it is sorted and ranked
	 * directly; in tournament mode the same objects are also held in groups.
	 */
	private ArrayList<LeagueTableItem> items = null;
	/**
	 * Tournament teams split by kind, one inner list per kind in ascending kind order; only
	 * rebuilt when isTournament is true.
	 */
	private ArrayList<ArrayList<LeagueTableItem>> groups = null;
	/**
	 * Set in fillLeagueTableItemArray from the first match's kind; chooses whether refreshView
	 * renders items or groups.
	 */
	private boolean isTournament = false;

	/**
	 * Android recreates fragments through a public no-argument constructor, so it stays even
	 * though empty.
	 */
	public LeagueTableFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() LeagueTableFragment entered...");

		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.league_table_fragment, container, false);
		tl_leagueTable = (TableLayout) v.findViewById(R.id.tl_league_table);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host must be a MultipanelActivity or this cast throws ClassCastException. It is
		// fetched on every resume so parent refers to the activity currently hosting the fragment.
		parent = (MultipanelActivity) getActivity();

		// Set parent actionbar title and icon
		parent.setTitle(getString(R.string.leaguetable));
		parent.setSelectedLeagueIcon();

		// Recalculate league table
		refreshView();
	}

	/**
	 * Must run after onCreateView and onResume, since it needs tl_leagueTable and parent. Removing
	 * all views first keeps repeated calls from stacking a second table under the first. The last
	 * row of each block gets the bottom background so each table or group closes visually.
	 */
	public void refreshView() {
		tl_leagueTable.removeAllViews();

		fillLeagueTableItemArray();

		if (!isTournament) {

			// Single header for the whole table
			addTableHeader(-1, false);

			for (int i = 0; i < items.size(); i++) {
				// Only the final team row gets isLast true; with 18 teams that is index 17.
				addTableRow(((i == items.size() - 1) ? true : false), items.get(i));
			}

		} else {

			// Tournament

			for (int i = 0; i < groups.size(); i++) {

				// The first group header gets no top margin, and every later one is pushed down to
				// separate the groups. The label comes from the kind of the group's first item.
				if (i == 0) {
					addTableHeader(groups.get(i).get(0).kind, false);
				} else {
					addTableHeader(groups.get(i).get(0).kind, true);
				}

				for (int j = 0; j < groups.get(i).size(); j++) {
					addTableRow(((j == groups.get(i).size() - 1) ? true : false), groups.get(i).get(j));
				}
			}
		}
	}

	/**
	 * Sorts items by kind in ascending order and cuts the sorted list into one list per run of
	 * equal kind. lastGroup starts at 2, so teams of kind 2 go into the list created up front, and
	 * each new kind opens a new list. Example: kinds 4,2,3,2 sort to 2,2,3,4 and give
	 * [[2,2],[3],[4]]. The lists hold the same LeagueTableItem objects as items, so tallies made
	 * through groups also show in items.
	 */
	private void createGroups() {

		groups = new ArrayList<ArrayList<LeagueTableItem>>();
		groups.add(new ArrayList<LeagueTableItem>());
		int lastGroup = 2;
		int currentIndex = 0;

		// Sort by group first
		Collections.sort(items, new Comparator<LeagueTableItem>() {
			@Override
			public int compare(LeagueTableItem lhs, LeagueTableItem rhs) {
				// Compares kinds explicitly rather than by subtraction; teams of equal kind keep
				// their relative order because Collections.sort is stable.
				return lhs.kind == rhs.kind ? 0 : lhs.kind < rhs.kind ? -1 : 1;
			}
		});

		for (LeagueTableItem item : items) {

			if (item.kind != lastGroup) {
				lastGroup = item.kind;
				currentIndex++;
				groups.add(new ArrayList<LeagueTableItem>());
				groups.get(currentIndex).add(item);
			} else {
				groups.get(currentIndex).add(item);
			}
		}
	}

	/**
	 * Adds one header row with titles for columns 4 to 8, plus a group name spanning columns 0 to
	 * 2 when kind is not -1; refreshView passes -1 for a plain league. withMargin adds 20 pixels
	 * above the row. Labels use a short phone text or a longer tablet text, and the text size is
	 * 12sp when isTablet is true and isKindle false, otherwise 10sp.
	 */
	private void addTableHeader(int kind, boolean withMargin) {
		TableRow tableRow = new TableRow(parent.getApplicationContext());
		TableLayout.LayoutParams lpTableRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		if (withMargin) {
			lpTableRow.setMargins(0, 20, 0, 0);
		}
		tableRow.setLayoutParams(lpTableRow);
		tableRow.setBackgroundResource(R.drawable.table_top);

		// Group name for tournament tables
		if (kind != -1) {
			TextView textViewGroup = new TextView(parent.getApplicationContext());
			TableRow.LayoutParams lpTextViewGroup = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			lpTextViewGroup.gravity = Gravity.CENTER;
			lpTextViewGroup.column = 0;
			lpTextViewGroup.span = 3;
			textViewGroup.setLayoutParams(lpTextViewGroup);
			if (parent.isTablet() && !parent.isKindle()) {
				textViewGroup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			} else {
				textViewGroup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
			textViewGroup.setGravity(Gravity.CENTER);
			textViewGroup.setTextColor(Color.BLACK);
			textViewGroup.setTypeface(null, Typeface.BOLD);
			// Kinds 2 to 9 map in order to groups A to H. Any other kind leaves the group cell
			// without text, but it still spans columns 0 to 2.
			switch (kind) {
			case 2:
				textViewGroup.setText(getString(R.string.group_a));
				break;
			case 3:
				textViewGroup.setText(getString(R.string.group_b));
				break;
			case 4:
				textViewGroup.setText(getString(R.string.group_c));
				break;
			case 5:
				textViewGroup.setText(getString(R.string.group_d));
				break;
			case 6:
				textViewGroup.setText(getString(R.string.group_e));
				break;
			case 7:
				textViewGroup.setText(getString(R.string.group_f));
				break;
			case 8:
				textViewGroup.setText(getString(R.string.group_g));
				break;
			case 9:
				textViewGroup.setText(getString(R.string.group_h));
				break;
			default:
				break;
			};
			tableRow.addView(textViewGroup);
		}

		TextView textViewMatches = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewMatches = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewMatches.gravity = Gravity.CENTER;
		// Explicit column indexes line these labels up with the data cells that addTableRow puts
		// in the same columns.
		lpTextViewMatches.column = 4;
		textViewMatches.setLayoutParams(lpTextViewMatches);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewMatches.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			textViewMatches.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		textViewMatches.setGravity(Gravity.CENTER);
		textViewMatches.setTextColor(Color.BLACK);
		textViewMatches.setTypeface(null, Typeface.BOLD);
		if (parent.isTablet()) {
			textViewMatches.setText(getString(R.string.matches_tablet));
		} else {
			textViewMatches.setText(getString(R.string.matches_phone));
		}
		// Vertical padding on this cell raises the whole row's height, since the row is as tall as
		// its tallest cell.
		textViewMatches.setPadding(0, 10, 0, 10);
		tableRow.addView(textViewMatches);

		TextView textViewGoals = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewGoals = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewGoals.gravity = Gravity.CENTER;
		lpTextViewGoals.column = 5;
		textViewGoals.setLayoutParams(lpTextViewGoals);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			textViewGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		textViewGoals.setGravity(Gravity.CENTER);
		textViewGoals.setTextColor(Color.BLACK);
		textViewGoals.setTypeface(null, Typeface.BOLD);
		if (parent.isTablet()) {
			textViewGoals.setText(getString(R.string.goals_tablet));
		} else {
			textViewGoals.setText(getString(R.string.goals_phone));
		}
		tableRow.addView(textViewGoals);

		TextView textViewOpponentGoals = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewOpponentGoals = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewOpponentGoals.gravity = Gravity.CENTER;
		lpTextViewOpponentGoals.column = 6;
		textViewOpponentGoals.setLayoutParams(lpTextViewOpponentGoals);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewOpponentGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			textViewOpponentGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		textViewOpponentGoals.setGravity(Gravity.CENTER);
		textViewOpponentGoals.setTextColor(Color.BLACK);
		textViewOpponentGoals.setTypeface(null, Typeface.BOLD);
		// Unlike the other labels here, the long text is chosen only when isKindle is also false,
		// so on such tablets this column keeps the phone text.
		if (parent.isTablet() && !parent.isKindle()) {
			textViewOpponentGoals.setText(getString(R.string.opponent_goals_tablet));
		} else {
			textViewOpponentGoals.setText(getString(R.string.opponent_goals_phone));
		}
		tableRow.addView(textViewOpponentGoals);

		TextView textViewDiff = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewDiff = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewDiff.gravity = Gravity.CENTER;
		lpTextViewDiff.column = 7;
		textViewDiff.setLayoutParams(lpTextViewDiff);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewDiff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			textViewDiff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		textViewDiff.setGravity(Gravity.CENTER);
		textViewDiff.setTextColor(Color.BLACK);
		textViewDiff.setTypeface(null, Typeface.BOLD);
		if (parent.isTablet()) {
			textViewDiff.setText(getString(R.string.difference_tablet));
		} else {
			textViewDiff.setText(getString(R.string.difference_phone));
		}
		tableRow.addView(textViewDiff);

		TextView textViewPoints = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewPoints = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewPoints.gravity = Gravity.CENTER;
		lpTextViewPoints.column = 8;
		textViewPoints.setLayoutParams(lpTextViewPoints);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			textViewPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		textViewPoints.setGravity(Gravity.CENTER);
		textViewPoints.setTextColor(Color.BLACK);
		// Right padding keeps the last column off the row's right edge.
		textViewPoints.setPadding(0, 0, 10, 0);
		textViewPoints.setTypeface(null, Typeface.BOLD);
		if (parent.isTablet()) {
			textViewPoints.setText(getString(R.string.points_tablet));
		} else {
			textViewPoints.setText(getString(R.string.points_phone));
		}
		tableRow.addView(textViewPoints);

		tl_leagueTable.addView(tableRow);
	}

	/**
	 * Appends one team row. Tendency arrow, rank, team image and name fill columns 0 to 3 in the
	 * order they are added, while matches, goals, goals against, difference and points sit at
	 * columns 4 to 8 to match the header. isLast picks the bottom background instead of the middle
	 * one.
	 */
	private void addTableRow(boolean isLast, LeagueTableItem item) {
		// Team table row
		TableRow tableRow = new TableRow(parent.getApplicationContext());
		TableLayout.LayoutParams lpTableRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tableRow.setLayoutParams(lpTableRow);
		if (isLast) {
			tableRow.setBackgroundResource(R.drawable.table_bottom_selector);
		} else {
			tableRow.setBackgroundResource(R.drawable.table_middle_selector);
		}

		ImageView imageViewTendency = new ImageView(parent.getApplicationContext());
		TableRow.LayoutParams lpImageViewTendency = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpImageViewTendency.gravity = Gravity.CENTER_VERTICAL;
		imageViewTendency.setLayoutParams(lpImageViewTendency);
		// Tendency 0 (unchanged or no earlier rank) shows the yellow arrow, 1 (moved up) green,
		// and any other value red; the codes are set in fillLeagueTableItemArray.
		if (item.tendency == 0) {
			imageViewTendency.setImageResource(R.drawable.pfeil_gelb);
		} else if (item.tendency == 1) {
			imageViewTendency.setImageResource(R.drawable.pfeil_gruen);
		} else {
			imageViewTendency.setImageResource(R.drawable.pfeil_rot);
		}
		tableRow.addView(imageViewTendency);

		TextView textViewRank = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewRank = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewRank.gravity = Gravity.CENTER_VERTICAL;
		if (parent.isTablet()) {
			lpTextViewRank.setMargins(5, 0, 0, 0);
		}
		textViewRank.setLayoutParams(lpTextViewRank);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewRank.setGravity(Gravity.CENTER_VERTICAL);
		textViewRank.setTextColor(Color.BLACK);
		textViewRank.setTypeface(null, Typeface.BOLD);
		// Rank is 1-based within the list being shown, so in tournaments it restarts at 1 in each
		// group; rank 3 shows as "3. ".
		textViewRank.setText(item.rank + ". ");
		tableRow.addView(textViewRank);

		ImageView imageViewTeam = new ImageView(parent.getApplicationContext());
		TableRow.LayoutParams lpImageViewTeam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.MATCH_PARENT);
		lpImageViewTeam.gravity = Gravity.CENTER_VERTICAL;
		imageViewTeam.setLayoutParams(lpImageViewTeam);
		// The team id selects both the image resource and its drawable level.
		imageViewTeam.setImageResource(parent.getImageResourceIdFromString(item.team.id));
		imageViewTeam.setImageLevel(item.team.id);
		tableRow.addView(imageViewTeam);

		TextView textViewName = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewName = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewName.gravity = Gravity.CENTER_VERTICAL;
		textViewName.setLayoutParams(lpTextViewName);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewName.setGravity(Gravity.CENTER_VERTICAL);
		textViewName.setTextColor(Color.BLACK);
		textViewName.setTypeface(null, Typeface.BOLD);
		textViewName.setText(item.team.name);
		tableRow.addView(textViewName);

		TextView textViewMatches = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewMatches = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewMatches.gravity = Gravity.CENTER;
		lpTextViewMatches.column = 4;
		textViewMatches.setLayoutParams(lpTextViewMatches);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewMatches.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewMatches.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewMatches.setGravity(Gravity.CENTER);
		textViewMatches.setTextColor(Color.BLACK);
		textViewMatches.setTypeface(null, Typeface.BOLD);
		textViewMatches.setText(String.valueOf(item.matches));
		// Same vertical padding as the header's matches cell, so data rows get the same height.
		textViewMatches.setPadding(0, 10, 0, 10);
		tableRow.addView(textViewMatches);

		TextView textViewGoals = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewGoals = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewGoals.gravity = Gravity.CENTER;
		lpTextViewGoals.column = 5;
		textViewGoals.setLayoutParams(lpTextViewGoals);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewGoals.setGravity(Gravity.CENTER);
		textViewGoals.setTextColor(Color.BLACK);
		textViewGoals.setTypeface(null, Typeface.BOLD);
		textViewGoals.setText(String.valueOf(item.goals));
		tableRow.addView(textViewGoals);

		TextView textViewOpponentGoals = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewOpponentGoals = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewOpponentGoals.gravity = Gravity.CENTER;
		lpTextViewOpponentGoals.column = 6;
		textViewOpponentGoals.setLayoutParams(lpTextViewOpponentGoals);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewOpponentGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewOpponentGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewOpponentGoals.setGravity(Gravity.CENTER);
		textViewOpponentGoals.setTextColor(Color.BLACK);
		textViewOpponentGoals.setTypeface(null, Typeface.BOLD);
		textViewOpponentGoals.setText(String.valueOf(item.opponentGoals));
		tableRow.addView(textViewOpponentGoals);

		TextView textViewDiff = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewDiff = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewDiff.gravity = Gravity.CENTER;
		lpTextViewDiff.column = 7;
		textViewDiff.setLayoutParams(lpTextViewDiff);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewDiff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewDiff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewDiff.setGravity(Gravity.CENTER);
		textViewDiff.setTextColor(Color.BLACK);
		textViewDiff.setTypeface(null, Typeface.BOLD);
		// The difference is computed here, not stored: 7 goals and 9 against show "-2", and
		// positive values get no plus sign.
		textViewDiff.setText(String.valueOf(item.goals - item.opponentGoals));
		tableRow.addView(textViewDiff);

		TextView textViewPoints = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTextViewPoints = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpTextViewPoints.gravity = Gravity.CENTER;
		lpTextViewPoints.column = 8;
		textViewPoints.setLayoutParams(lpTextViewPoints);
		if (parent.isTablet() && !parent.isKindle()) {
			textViewPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			textViewPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		textViewPoints.setGravity(Gravity.CENTER);
		textViewPoints.setTextColor(Color.BLACK);
		textViewPoints.setTypeface(null, Typeface.BOLD);
		textViewPoints.setPadding(0, 0, 10, 0);
		textViewPoints.setText(String.valueOf(item.points));
		tableRow.addView(textViewPoints);

		tl_leagueTable.addView(tableRow);
	}

	/**
	 * Rebuilds items, or groups, from every stored matchday of the current league's current
	 * season, then sorts and ranks them. Teams come from the first matchday only, one item per
	 * home side and one per away side, so a team that does not play on it gets no row. A result
	 * counts only when neither goal value is -1, since -1 marks a match without a result. The
	 * order after an earlier matchday is kept as oldRank to derive each tendency.
	 */
	private void fillLeagueTableItemArray() {
		// The current league is read from preferences twice, once for the matchdays and once for
		// the season id lookup.
		ArrayList<Matchday> matchdays = parent.getDatabaseManager().getMatchdays(
				parent.getPreferenceManager().getCurrentLeague(parent),
				parent.getDatabaseManager().getCurrentSeasonIdForLeague(
						parent.getPreferenceManager().getCurrentLeague(parent)));

		// Fill the items array
		items = new ArrayList<LeagueTableItem>();
		// A season without matches gives null: the table stays empty
		if (matchdays == null) {
			this.isTournament = false;
			return;
		}
		// Each item starts with all counters at 0 and carries the kind of its first-matchday
		// match, which later decides the mode and the grouping.
		for (int i = 0; i < matchdays.get(0).matches.size(); i++) {
			items.add(new LeagueTableItem(new Team(matchdays.get(0).matches.get(i).home, parent
					.getDatabaseManager().getTeamNameById(matchdays.get(0).matches.get(i).home)), 0, 0, 0, 0, 0, 0,
					0, matchdays.get(0).matches.get(i).kind));
			items.add(new LeagueTableItem(new Team(matchdays.get(0).matches.get(i).away, parent
					.getDatabaseManager().getTeamNameById(matchdays.get(0).matches.get(i).away)), 0, 0, 0, 0, 0, 0,
					0, matchdays.get(0).matches.get(i).kind));
		}

		// Matchday ids are used as 1-based positions in matchdays: id n is read at index n - 1
		// below.
		int currentMatchday = parent.getDatabaseManager().getCurrentMatchdayId(
				parent.getPreferenceManager().getCurrentLeague(parent));
		// Season over (no match ahead): the last matchday counts as the current one
		if (currentMatchday == -1) {
			currentMatchday = matchdays.get(matchdays.size() - 1).id;
		}

		// Determine if league is a tournament (Kind > 1)
		this.isTournament = ((matchdays.get(0).matches.get(0).kind > 1) ? true : false);

		// Check if current matchday is still running
		boolean currentMatchdayStillRunning = false;
		// The current matchday counts as running if any of its matches still has both goals at -1.
		for (Match m : matchdays.get(currentMatchday - 1).matches) {
			if (m.goalsHome == -1 && m.goalsAway == -1) {
				currentMatchdayStillRunning = true;
				break;
			}
		}

		if (!isTournament) {

			// Iterate over all matchdays and fill table
			for (int i = 0; i < matchdays.size(); i++) {
				// For every match
				for (int j = 0; j < matchdays.get(i).matches.size(); j++) {
					// Each match is checked against every item by team id, so a fill takes
					// matchdays times matches times teams steps.
					for (int k = 0; k < items.size(); k++) {
						if (items.get(k).team.id == matchdays.get(i).matches.get(j).home) {

							// Example: a 2:1 home win adds 1 match, 2 goals, 1 goal against and 3
							// points to the home team, and the away branch adds 1 match, 1 goal, 2
							// against and no points. A 1:1 gives each side 1 point.
							if (matchdays.get(i).matches.get(j).goalsHome != (-1)
									&& matchdays.get(i).matches.get(j).goalsAway != (-1)) {
								items.get(k).matches++;
								items.get(k).goals += matchdays.get(i).matches.get(j).goalsHome;
								items.get(k).opponentGoals += matchdays.get(i).matches.get(j).goalsAway;

								if (matchdays.get(i).matches.get(j).goalsHome > matchdays.get(i).matches.get(j).goalsAway) {
									items.get(k).points += 3;
								} else if (matchdays.get(i).matches.get(j).goalsHome == matchdays.get(i).matches
										.get(j).goalsAway) {
									items.get(k).points += 1;
								}
							}

						} else if (items.get(k).team.id == matchdays.get(i).matches.get(j).away) {

							if (matchdays.get(i).matches.get(j).goalsHome != (-1)
									&& matchdays.get(i).matches.get(j).goalsAway != (-1)) {
								items.get(k).matches++;
								items.get(k).goals += matchdays.get(i).matches.get(j).goalsAway;
								items.get(k).opponentGoals += matchdays.get(i).matches.get(j).goalsHome;

								if (matchdays.get(i).matches.get(j).goalsAway > matchdays.get(i).matches.get(j).goalsHome) {
									items.get(k).points += 3;
								} else if (matchdays.get(i).matches.get(j).goalsAway == matchdays.get(i).matches
										.get(j).goalsHome) {
									items.get(k).points += 1;
								}
							}

						}
					}

				}

				// Takes the order used for oldRank. If the current matchday is finished, it is the
				// order after the matchday before it; if it is still running, the order two
				// matchdays back. Example: with current matchday 10 that is after matchday 9, or
				// after 8 while 10 is running. Sorting items mid-loop does not affect tallying,
				// because each match scans all items by id.
				if (!currentMatchdayStillRunning && matchdays.get(i).id == currentMatchday - 1) {
					Collections.sort(items);
					for (int j = 0; j < items.size(); j++) {
						items.get(j).oldRank = j + 1;
					}
				} else if (currentMatchdayStillRunning && matchdays.get(i).id == currentMatchday - 2) {
					Collections.sort(items);
					for (int j = 0; j < items.size(); j++) {
						items.get(j).oldRank = j + 1;
					}
				}
			}

			// The final order follows LeagueTableItem's own compareTo, and positions become ranks
			// from 1 upward.
			Collections.sort(items);
			for (int j = 0; j < items.size(); j++) {
				items.get(j).rank = j + 1;

				// Set tendency
				if (items.get(j).oldRank == 0) {
					items.get(j).tendency = 0;
				} else if (items.get(j).rank < items.get(j).oldRank) {
					items.get(j).tendency = 1;
				} else if (items.get(j).rank > items.get(j).oldRank) {
					items.get(j).tendency = 2;
				} else {
					items.get(j).tendency = 0;
				}
			}

		} else {
			// Tournament
			createGroups();

			// createGroups has already run, so results are tallied through groups on the same
			// objects that items holds.
			for (int i = 0; i < matchdays.size(); i++) {
				// For every match
				for (int j = 0; j < matchdays.get(i).matches.size(); j++) {

					// Kinds below 90 are group matches and feed the group tables; matches of kind
					// 90 and above add nothing to any team.
					if (matchdays.get(i).matches.get(j).kind < 90) { 
						// Group Matches

						for (int k = 0; k < groups.size(); k++) {
							for (int l = 0; l < groups.get(k).size(); l++) {

								if (groups.get(k).get(l).team.id == matchdays.get(i).matches.get(j).home) {
									// A team's kind is overwritten by the kind of each group match
									// it plays, so the kind that refreshView reads for the group
									// header is that of the team's latest group match.
									groups.get(k).get(l).kind = matchdays.get(i).matches.get(j).kind;

									if (matchdays.get(i).matches.get(j).goalsHome != (-1)
											&& matchdays.get(i).matches.get(j).goalsAway != (-1)) {
										groups.get(k).get(l).matches++;
										groups.get(k).get(l).goals += matchdays.get(i).matches.get(j).goalsHome;
										groups.get(k).get(l).opponentGoals += matchdays.get(i).matches.get(j).goalsAway;

										if (matchdays.get(i).matches.get(j).goalsHome > matchdays.get(i)
												.matches.get(j).goalsAway) {
											groups.get(k).get(l).points += 3;
										} else if (matchdays.get(i).matches.get(j).goalsHome == matchdays.get(i)
												.matches.get(j).goalsAway) {
											groups.get(k).get(l).points += 1;
										}
									}

								} else if (groups.get(k).get(l).team.id == matchdays.get(i).matches.get(j).away) {
									groups.get(k).get(l).kind = matchdays.get(i).matches.get(j).kind;

									if (matchdays.get(i).matches.get(j).goalsHome != (-1)
											&& matchdays.get(i).matches.get(j).goalsAway != (-1)) {
										groups.get(k).get(l).matches++;
										groups.get(k).get(l).goals += matchdays.get(i).matches.get(j).goalsAway;
										groups.get(k).get(l).opponentGoals += matchdays.get(i).matches.get(j).goalsHome;

										if (matchdays.get(i).matches.get(j).goalsAway > matchdays.get(i)
												.matches.get(j).goalsHome) {
											groups.get(k).get(l).points += 3;
										} else if (matchdays.get(i).matches.get(j).goalsAway == matchdays.get(i)
												.matches.get(j).goalsHome) {
											groups.get(k).get(l).points += 1;
										}
									}

								}

							}
						}

					} else {
						// Other matches are not counted in the group tables

						switch (matchdays.get(i).matches.get(j).kind) {
						case 100:
							break;
						case 99:
							break;
						case 98:
							break;
						default:
							break;
						}

					}
				}

				// Same oldRank rule as in league mode, applied within each group, so oldRank is a
				// position inside the team's group.
				if (!currentMatchdayStillRunning && matchdays.get(i).id == currentMatchday - 1) {

					for (int z = 0; z < groups.size(); z++) {
						Collections.sort(groups.get(z));
					}

					for (int z = 0; z < groups.size(); z++) {
						for (int y = 0; y < groups.get(z).size(); y++) {
							groups.get(z).get(y).oldRank = y + 1;
						}
					}
				} else if (currentMatchdayStillRunning && matchdays.get(i).id == currentMatchday - 2) {

					for (int z = 0; z < groups.size(); z++) {
						Collections.sort(groups.get(z));
					}

					for (int z = 0; z < groups.size(); z++) {
						for (int y = 0; y < groups.get(z).size(); y++) {
							groups.get(z).get(y).oldRank = y + 1;
						}
					}
				}

			}

			// Sort tournament table
			for (int z = 0; z < groups.size(); z++) {
				// Each group is sorted on its own, and the groups keep the kind order that
				// createGroups gave them.
				Collections.sort(groups.get(z));
			}

			// Set rank
			for (int z = 0; z < groups.size(); z++) {
				for (int y = 0; y < groups.get(z).size(); y++) {
					// Rank restarts at 1 in every group, and tendency uses the same codes as in
					// league mode.
					groups.get(z).get(y).rank = y + 1;

					// Set tendency
					if (groups.get(z).get(y).oldRank == 0) {
						groups.get(z).get(y).tendency = 0;
					} else if (groups.get(z).get(y).rank < groups.get(z).get(y).oldRank) {
						groups.get(z).get(y).tendency = 1;
					} else if (groups.get(z).get(y).rank > groups.get(z).get(y).oldRank) {
						groups.get(z).get(y).tendency = 2;
					} else {
						groups.get(z).get(y).tendency = 0;
					}
				}
			}

		}
	}
}
