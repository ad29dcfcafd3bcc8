package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Matchday;

import java.util.ArrayList;

public class MatchdaysActivity extends MultipanelActivity {

	/** Contains the matchday-ID (optional) */
	public static final String EXTRA_MATCHDAY_ID = "matchday_id";
	/** Contains the player-name (optional) */
	public static final String EXTRA_OTHER_PLAYER = "other_player";

	/**
	 * Creates an instance of {@link MatchdaysActivity}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TipAndWin", "onCreate() MatchdaysActivity entered...");

		// Determine if the app is running on a tablet
		setIsTablet((LinearLayout) findViewById(R.id.ll_fragments) != null);

		// Get view-references
		tv_header = (TextView) findViewById(R.id.tv_header);
		iv_selectedLeague = (ImageView) findViewById(R.id.iv_selected_league);

		// Add fragments dynamically
		if (isTablet()) {
			// ListView on the left
			Fragment matchdaysFragment = new MatchdaysFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment1, matchdaysFragment, MatchdaysFragment.TAG);
			ft.commit();

			// MatchdayDetails on the right
			Fragment matchdayDetailFragment = new MatchdayDetailFragment();
			ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment2, matchdayDetailFragment, MatchdayDetailFragment.TAG);
			ft.commit();

			// Set selectedLeagueIcon
			setSelectedLeagueIcon();
		} else {
			// ListView only
			Fragment matchdaysFragment = new MatchdaysFragment();

			// Look for extras
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Pass the other player's name on, if any
				Bundle arguments = new Bundle();
				arguments.putString("other_player", extras.getString(MatchdaysActivity.EXTRA_OTHER_PLAYER));
				matchdaysFragment.setArguments(arguments);
			}

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment, matchdaysFragment, MatchdaysFragment.TAG);
			ft.commit();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Refresh the child fragments
	 */
	@Override
	public void onLeagueChanged(int leagueID) {
		MatchdaysFragment matchdaysFragment = (MatchdaysFragment) getSupportFragmentManager().findFragmentByTag(
				MatchdaysFragment.TAG);
		if (matchdaysFragment != null) {
			matchdaysFragment.refreshView();
		}

		MatchdayDetailFragment matchdayDetailFragment = (MatchdayDetailFragment) getSupportFragmentManager()
				.findFragmentByTag(MatchdayDetailFragment.TAG);
		if (matchdayDetailFragment != null) {
			// Show the first matchday of the newly selected league. A season without matches gives
			// null: the detail then stays as it is, like the list.
			ArrayList<Matchday> matchdays = getDatabaseManager().getMatchdays(leagueID,
					getDatabaseManager().getCurrentSeasonIdForLeague(leagueID));
			if (matchdays != null)
				matchdayDetailFragment.refreshView(matchdays.get(0), null);
		}
	}

	/**
	 * Shows a clicked matchday
	 * 
	 * @param matchday Matchday
	 * @param otherPlayer Other player (optional)
	 */
	public void showMatchdayDetailFragment(Matchday matchday, String otherPlayer) {
		if (isTablet()) {
			// Refresh the current fragment
			MatchdayDetailFragment matchdayDetailFragment = (MatchdayDetailFragment) getSupportFragmentManager()
					.findFragmentByTag(MatchdayDetailFragment.TAG);
			if (matchdayDetailFragment != null) {
				matchdayDetailFragment.refreshView(matchday, null);
			}
		} else {
			// Pass extras
			Bundle extras = new Bundle();
			extras.putInt(MatchdaysActivity.EXTRA_MATCHDAY_ID, matchday.id);
			if (otherPlayer != null) {
				extras.putString(MatchdaysActivity.EXTRA_OTHER_PLAYER, otherPlayer);
			}

			// Replace fragment and add to backstack
			Fragment fragment = new MatchdayDetailFragment();
			fragment.setArguments(extras);
			getSupportFragmentManager().beginTransaction();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment, fragment, MatchdayDetailFragment.TAG);
			ft.addToBackStack(null);
			ft.commit();
		}
	}
}
