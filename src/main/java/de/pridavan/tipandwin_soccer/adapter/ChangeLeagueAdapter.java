package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

/**
 * Adapter class for the ListView to select a league to change to.<br>
 * <br>
 * When the user has clicked on the row an Broadcast-Event is send to inform the Activity.
 */
public class ChangeLeagueAdapter extends ArrayAdapter<League> implements AdapterView.OnItemClickListener {
	
	/** The key for the intent-action. */
	public static final String ACTION_LEAGUE_CHANGE = "de.pridavan.tipandwin_soccer.ACTION_LEAGUE_CHANGE";
	
	/** Reference to the context. */
	private Context context = null;
	
	/** The list of leagues to show in the view. */
	private ArrayList<League> leagues = null;
	
	/** The array of holders. */
	private LeagueHolder[] holders = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context Reference to the context.
	 * @param textViewResourceId Resource id for the view of a row.
	 * @param leagues The list of leagues to show in the view.
	 */
	public ChangeLeagueAdapter(Context context, int textViewResourceId, ArrayList<League> leagues) {
		// The same list goes to the superclass, so ArrayAdapter's row count follows the list that
		// getView reads.
		super(context, textViewResourceId, leagues);
		
		this.context = context;
		this.leagues = leagues;
		// Sized once to the initial list length. getView stores each holder at its position, so
		// every position must stay below this length.
		holders = new LeagueHolder[leagues.size()];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LeagueHolder holder;
		
		if (row == null) {
			// The context must be an Activity, or this cast throws a ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_change_league, parent, false);
			
			holder = new LeagueHolder();
			
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.tv_leagueName = (TextView) row.findViewById(R.id.tv_league_name);
			holder.iv_leagueIcon = (ImageView) row.findViewById(R.id.iv_league_icon);
			
			// Keeping the holder as the row's tag lets a recycled convertView skip the
			// findViewById calls.
			row.setTag(holder);
		} else {
			holder = (LeagueHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		holders[position].tv_leagueName.setText(leagues.get(position).name);
		
		// Only ids 1 to 5 set an icon. For any other id the image is left alone, so a recycled row
		// keeps the icon it showed before.
		switch (leagues.get(position).id) {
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
		
		// Rows alternate backgrounds: positions 0, 2, 4 get listview_1_selector, and positions 1,
		// 3, 5 get listview_2_selector.
		if (position % 2 == 0) {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_1_selector);
		} else {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_2_selector);
		}
		
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// send the league id in an event to the activity
		Intent intent = new Intent();
		intent.setAction(ACTION_LEAGUE_CHANGE);
		// Receivers must listen for ACTION_LEAGUE_CHANGE and read the int extra under the key
		// "league_id". No receiver class is set, so every receiver registered for this action gets
		// it.
		intent.putExtra("league_id", leagues.get(position).id);
		context.sendBroadcast(intent);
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
	}
}
