/*
 * Shows the matchdays of the current league and season as a list and hands a tapped matchday to
 * the hosting activity. onResume picks up the hosting MultipanelActivity and stores it in parent,
 * which refreshView needs for its managers, so refreshView can only work after onResume has run.
 * After that, an activity can call refreshView again when its league changes. An optional
 * other-player name, read from the arguments in onCreateView, changes the title and is passed
 * along with each click.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pridavan.tipandwin_soccer.adapter.MatchdaysAdapter;
import de.pridavan.tipandwin_soccer.model.Matchday;

import java.util.ArrayList;

public class MatchdaysFragment extends Fragment implements AdapterView.OnItemClickListener {

	/** Static TAG for reference */
	public static final String TAG = MatchdaysFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private ListView lv_list = null;
	private MatchdaysAdapter adapter = null;
	/**
	 * Set only from the arguments; null means the user's own matchdays are listed.
	 */
	private String otherPlayer = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() MatchdaysFragment entered...");
		View v = inflater.inflate(R.layout.matchdays_fragment, container, false);

		// Get view-references
		lv_list = (ListView) v.findViewById(R.id.lv_list);
		Bundle args = getArguments();
		if (args != null) {
			otherPlayer = args.getString(MatchdaysActivity.EXTRA_OTHER_PLAYER);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Get parent
		parent = (MultipanelActivity) getActivity();

		if (!parent.isTablet()) {
			// Fragment is shown single-panel
			if (otherPlayer == null) {
				parent.setTitle(getString(R.string.matchdays));
				parent.setSelectedLeagueIcon();
			} else {
				// Each X in the title text is replaced by the other player's name.
				parent.setTitle(getString(R.string.tips_of_other_player).replace("X", otherPlayer));
				parent.hideSelectedLeagueIcon();
			}
		} else {
			// Fragment is shown multi-panel
			if (parent instanceof GroupsActivity) {
				// In two-panel mode only GroupsActivity hides the league icon; other hosts leave
				// it as it is.
				parent.hideSelectedLeagueIcon();
			}
		}

		// Fill fragment with data
		refreshView();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Dispatches by the host's type because each activity declares its own
		// showMatchdayDetailFragment; any other host ignores the click. The index refers to the
		// adapter built by the most recent refreshView that got data.
		if (parent instanceof MatchdaysActivity) {
			// Open matchday-details
			((MatchdaysActivity) parent).showMatchdayDetailFragment(adapter.getMatchdayAtIndex(index), otherPlayer);
		} else if (parent instanceof RanklistStatisticsActivity) {
			// Open matchday-details 
			((RanklistStatisticsActivity) parent).showMatchdayDetailFragment(adapter.getMatchdayAtIndex(index), otherPlayer);
		} else if (parent instanceof GroupsActivity) {
			((GroupsActivity) parent).showMatchdayDetailFragment(adapter.getMatchdayAtIndex(index), otherPlayer);
		}
	}

	/**
	 * Fills the fragment with content
	 */
	public void refreshView() {
		ArrayList<Matchday> matchdays = parent.getDatabaseManager().getMatchdays(
				parent.getPreferenceManager().getCurrentLeague(parent),
				parent.getDatabaseManager().getCurrentSeasonIdForLeague(
						parent.getPreferenceManager().getCurrentLeague(parent)));
		// When the database gives null, the previous adapter and listener stay, so the list keeps
		// its earlier content.
		if (matchdays != null) {
			adapter = new MatchdaysAdapter(parent, R.layout.row_matchdays, matchdays);
			lv_list.setAdapter(adapter);
			lv_list.setOnItemClickListener(this);
		}
	}
}
