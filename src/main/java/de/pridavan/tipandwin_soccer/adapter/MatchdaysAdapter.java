package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter to show the several matchdays.<br>
 * <br>
 * A matchday from the given list will be shown with the index in the list<br>
 * and the period from its start to its end.
 */
public class MatchdaysAdapter extends ArrayAdapter<Matchday> {
	
	/** Reference to the context. */
	private Context context = null;
	
	/** The list of matchdays to show in the view. */
	private ArrayList<Matchday> matchdays = null;
	
	/** The array of holders. */
	private MatchdayHolder[] holders = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context Reference to the context.
	 * @param textViewResourceId Resource id for the view of a row.
	 * @param matchdays The list of matchdays to show in the view.
	 */
	public MatchdaysAdapter(Context context, int textViewResourceId, ArrayList<Matchday> matchdays) {
		// The same list goes to the superclass, so the row count follows matchdays.
		super(context, textViewResourceId, matchdays);
		
		this.context = context;
		this.matchdays = matchdays;
		// Sized once to the list length. Every position must stay below it.
		holders = new MatchdayHolder[matchdays.size()];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MatchdayHolder holder;
		
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_matchdays, parent, false);
			
			holder = new MatchdayHolder();
			
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.tv_whichMatchday = (TextView) row.findViewById(R.id.tv_which_matchday);
			holder.tv_date = (TextView) row.findViewById(R.id.tv_date);
			
			row.setTag(holder);
		} else {
			holder = (MatchdayHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		// The label comes from the row position, not from the matchday data. Position 0 shows "1.
		// " followed by the matchday string.
		int which = position + 1;
		
		// Date only, with no time. A new formatter is created on every call.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
		
		holders[position].tv_whichMatchday.setText(which + ". " + context.getString(R.string.matchday));
		// startDate and endDate must both be non-null. They are shown as "start - end".
		holders[position].tv_date.setText(matchdays.get(position).startDate.toString(formatter) + " - " + matchdays.get(position).endDate.toString(formatter));
		
		if (position % 2 == 0) {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_1_selector);
		} else {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_2_selector);
		}
		
		return row;
	}
	
	/**
	 * Returns the matchday at the given index.
	 * 
	 * @param index The index of the matchday to return.
	 * 
	 * @return The matchday at the given index.
	 */
	public Matchday getMatchdayAtIndex(int index) {
		// Uses the same index as the row position, so index 0 is the row labelled "1.".
		return matchdays.get(index);
	}
	
	/**
	 * Class to easier get the handles for the rows in the ListView.<br>
	 * <br>
	 * With this approach the findViewById-method only has to be called once for every row.
	 */
	private class MatchdayHolder {
		/** The holder for the RelativeLayout (the root). */
		private RelativeLayout rl_root = null;
		
		/** The holder for the TextView where the index of the matchday is showed. */
		private TextView tv_whichMatchday = null;
		
		/** The holder for the TextView where the date of the matchday is showed. */
		private TextView tv_date = null;
	}
}
