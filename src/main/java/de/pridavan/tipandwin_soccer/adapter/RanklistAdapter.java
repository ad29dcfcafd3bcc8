/*
 * Binds Player entries to rank list rows showing a tendency arrow, place, alias and points. The
 * row for the player whose alias matches ownAlias gets a red background; other rows alternate
 * between two backgrounds by position. setOwnAlias must be called before the first getView, and
 * setShouldDisplayTendency decides whether arrows are shown.
 */
package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Player;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

public class RanklistAdapter extends ArrayAdapter<Player> {
	private Context context = null;
	private ArrayList<Player> players = null;
	private RanklistHolder[] holders = null;
	private boolean shouldDisplayTendency = true;
	/**
	 * Compared with equals in getView, so a null value throws as soon as a row is drawn.
	 */
	private String ownAlias = null;

	public RanklistAdapter(Context context, int textViewResourceId, ArrayList<Player> objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.players = objects;
		this.holders = new RanklistHolder[objects.size()];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RanklistHolder holder = null;

		if (row == null) {
			row = ((Activity) context).getLayoutInflater().inflate(
					R.layout.row_ranklist, parent, false);
			
			holder = new RanklistHolder();
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.iv_tendecy = (ImageView) row.findViewById(R.id.iv_tendency);
			holder.tv_place = (TextView) row.findViewById(R.id.tv_place);
			holder.tv_alias = (TextView) row.findViewById(R.id.tv_alias);
			holder.tv_points = (TextView) row.findViewById(R.id.tv_points);
			row.setTag(holder);
		}
		else {
			holder = (RanklistHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		if(shouldDisplayTendency) {
			// Tendency 0 shows a yellow arrow, 1 green and 2 red. Any other value sets no image,
			// so a recycled row keeps whatever arrow it had before.
			if (players.get(position).tendency == 0) {
				holders[position].iv_tendecy.setImageResource(R.drawable.pfeil_gelb);
			} else if (players.get(position).tendency == 1) {
				holders[position].iv_tendecy.setImageResource(R.drawable.pfeil_gruen);
			}
			if (players.get(position).tendency == 2) {
				holders[position].iv_tendecy.setImageResource(R.drawable.pfeil_rot);
			}
		}
		else {
			holders[position].iv_tendecy.setVisibility(View.GONE);
		}
		
		// For example, rank 3 is shown as "3. ".
		holders[position].tv_place.setText(players.get(position).rank + ". ");
		holders[position].tv_alias.setText(players.get(position).alias);
		holders[position].tv_points.setText(String.valueOf(players.get(position).points));

		// Position 0 gets listview_1_selector, position 1 gets listview_2_selector, and so on,
		// unless the row is the player's own.
		if (ownAlias.equals(players.get(position).alias)) {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_red_selector);
		} else {
            if(position % 2 == 0) {
            	holders[position].rl_root.setBackgroundResource(R.drawable.listview_1_selector);
            }            
            else {
            	holders[position].rl_root.setBackgroundResource(R.drawable.listview_2_selector);
            }           
		}
			
		return row;
	}
	
	public void setShouldDisplayTendency(boolean shouldDisplayTendency) {
		this.shouldDisplayTendency = shouldDisplayTendency;
	}
	
	public void setOwnAlias(String alias) {
		this.ownAlias = alias;
	}

	private class RanklistHolder {
		private RelativeLayout rl_root;
		private ImageView iv_tendecy;
		private TextView tv_place;
		private TextView tv_alias;
		private TextView tv_points;
	}
}
