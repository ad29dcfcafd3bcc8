package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

/**
 * Adapter class for the ListView to select one or several leagues.<br>
 * <br>
 * The selected leagues are saved in a boolean<br>
 * array and can be received by calling {@link #getSelectedLeagues()}.
 */
public class ChooseLeaguesAdapter extends ArrayAdapter<League> {
	
	/** Reference to the context. */
	private Context context = null;
	
	/** The list of leagues to show in the view. */
	private League[] leagues = null;
	
	/** The selected leagues saved by their position in the list. */
	private boolean[] selectedLeagues = null;
	
	/** The array of holders. */
	private LeagueHolder[] holders = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context Reference to the context.
	 * @param textViewResourceId Resource id for the view of a row.
	 * @param leagues The list of leagues to show in the view.
	 */
	public ChooseLeaguesAdapter(Context context, int textViewResourceId, League[] leagues) {
		// The array goes to the superclass, so the row count is leagues.length.
		super(context, textViewResourceId, leagues);
		
		this.context = context;
		this.leagues = leagues;
		holders = new LeagueHolder[leagues.length];
		// There is one flag per league, at the same index as in leagues. getSelectedLeagues
		// depends on this pairing.
		selectedLeagues = new boolean[leagues.length];
		
		// by default none of the leagues is selected
		for (int i=0; i < selectedLeagues.length; i++) {
			selectedLeagues[i] = false;
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LeagueHolder holder;
		
		if (row == null) {
			// The context must be an Activity, or this cast throws a ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_choose_leagues, parent, false);
			
			holder = new LeagueHolder();
			
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.iv_leagueIcon = (ImageView) row.findViewById(R.id.iv_league_icon);
			holder.tv_leagueName = (TextView) row.findViewById(R.id.tv_league_name);
			holder.cb_league = (CheckBox) row.findViewById(R.id.cb_league);
			holder.cb_league.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    selectedLeagues[(Integer) buttonView.getTag()] = checked;
                }
            });
			
			// Keeping the holder as the row's tag lets a recycled convertView skip the
			// findViewById calls.
			row.setTag(holder);
		} else {
			holder = (LeagueHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		holders[position].tv_leagueName.setText(leagues[position].name);
		holders[position].cb_league.setTag(position);
		holders[position].cb_league.setChecked(selectedLeagues[position]);
		
		// Plain colours are used here, not the selector drawables used by the other lists. Even
		// positions are light grey and odd positions are white.
		if (position % 2 == 0) {
			holders[position].rl_root.setBackgroundColor(Color.LTGRAY);
		} else {
			holders[position].rl_root.setBackgroundColor(Color.WHITE);
		}

		// Only ids 1 to 5 set an icon. For any other id, a recycled row keeps its previous image.
		switch (leagues[position].id) {
		case 1: // bundesliga
			holders[position].iv_leagueIcon.setImageResource(R.drawable.bundesliga);
			break;
		case 2: // bundesliga 2
			holders[position].iv_leagueIcon.setImageResource(R.drawable.bundesliga2);
			break;
		case 3: // premier league
			holders[position].iv_leagueIcon.setImageResource(R.drawable.premierleague);
			break;
		case 4: // champions leage
			holders[position].iv_leagueIcon.setImageResource(R.drawable.championsleague);
			break;
		case 5: // wm
			holders[position].iv_leagueIcon.setImageResource(R.drawable.wm);
			break;
		}
		
		return row;
	}

	/**
	 * @return The list of the selected leagues.
	 */
	public ArrayList<League> getSelectedLeagues() {
		// This local list shadows the field, so the flags are reached through
		// this.selectedLeagues. The result keeps list order: flags {true, false, true} give
		// leagues[0] and leagues[2]. If nothing is checked, the list is empty, never null.
		ArrayList<League> selectedLeagues = new ArrayList<League>();
		
		for (int i = 0; i < this.selectedLeagues.length; i++) {
			if (this.selectedLeagues[i]) {
				selectedLeagues.add(leagues[i]);
			}
		}
		
		return selectedLeagues;
	}
	
	/**
	 * Class to easier get the handles for the rows in the ListView.<br>
	 * <br>
	 * With this approach the findViewById-method only has to be called once for every row.
	 */
	private class LeagueHolder {
		/** The holder for the RelativeLayout (the root). */
		private RelativeLayout rl_root = null;
		
		/** The holder for the TextView where the league name is showed. */
		private TextView tv_leagueName = null;
		
		/** The holder for the ImageView where the league icon is showed. */
		private ImageView iv_leagueIcon = null;
		
		/** The holder for the CheckBox for the chooseable leagues. */
		private CheckBox cb_league = null;
	}
}
