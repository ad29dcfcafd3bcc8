package de.pridavan.tipandwin_soccer.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Matchday;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Start screen on tablets once a player exists (MainMenuActivity.showOverviewFragment): the
 * counterpart of MainMenuFragment, whose onResume sets the title and the header icons. Beside the
 * menu on the left it shows the player's alias and, for each of the player's leagues, the current
 * matchday and how many of its matches are tipped, all read from the local database.
 */
public class OverviewFragment extends MainMenuFragment
{
	public static final String TAG = OverviewFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private TextView tv_alias = null;
	private LinearLayout ll_leagues = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() OverviewFragment entered...");

		// inflate the layout for this fragment
		View v = inflater.inflate(R.layout.overview_fragment, container, false);

		this.tv_alias = (TextView)v.findViewById(R.id.tv_alias);
		this.ll_leagues = (LinearLayout)v.findViewById(R.id.ll_leagues);

		return v;
	}

	@Override
	public void onResume()
	{
		// Title and header icons as on the phone's main menu. The fragment stays attached (hidden)
		// when a must_sync drops the database, so the player is checked again here.
		super.onResume();
		this.parent = (MultipanelActivity)getActivity();

		if(this.parent.getDatabaseManager().playerExists())
			fillOverview();
	}

	/**
	 * Alias and, per league, the matchday holding the next match and the count of its tipped
	 * matches. Every league of the player is listed, so a league change needs no refresh.
	 */
	private void fillOverview()
	{
		this.tv_alias.setText(getString(R.string.overview_hello).replace("X", this.parent.getDatabaseManager().getAlias()));

		this.ll_leagues.removeAllViews();

		ArrayList<League> leagues = this.parent.getDatabaseManager().getLeagues();
		if(leagues == null)
			return;

		for(League league : leagues)
		{
			TextView tv_league = new TextView(this.parent);
			tv_league.setText(league.name);
			tv_league.setTextColor(0xFF000000);
			tv_league.setTextSize(18);
			tv_league.setTypeface(null, Typeface.BOLD);
			tv_league.setPadding(0, 20, 0, 5);
			this.ll_leagues.addView(tv_league);

			TextView tv_matchday = new TextView(this.parent);
			tv_matchday.setTextColor(0xFF222222);
			tv_matchday.setTextSize(16);

			// null when no match of the league lies ahead
			Matchday matchday = this.parent.getDatabaseManager().getCurrentMatchday(new DateTime(), league.id);
			if(matchday == null)
				tv_matchday.setText(getString(R.string.no_current_matchday));
			else
			{
				int tipped = 0;
				for(Match match : matchday.matches)
					if(match.tip != null)
						tipped++;

				tv_matchday.setText(matchday.id + ". " + getString(R.string.matchday) + ": "
						+ getString(R.string.overview_tips_set).replace("X", String.valueOf(tipped)).replace("Y", String.valueOf(matchday.matches.size())));
			}
			this.ll_leagues.addView(tv_matchday);
		}
	}
}
