package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Comment;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter for the ListView with the comments.
 */
public class CommentAdapter extends ArrayAdapter<Comment> {
	
	/** Reference to the context. */
	private Context context = null;
	
	/** The list of comments to show in the view. */
	private ArrayList<Comment> comments = null;
	
	/** The array of holders. */
	private CommentHolder[] holders = null;
	
	/**
	 * Built once in the constructor and reused for every row.
	 */
	private DateTimeFormatter formatter = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context Reference to the context.
	 * @param textViewResourceId Resource id for the view of a row.
	 * @param comments The list of comments to show in the view.
	 */
	public CommentAdapter(Context context, int textViewResourceId, ArrayList<Comment> comments) {
		super(context, textViewResourceId, comments);
		
		this.context = context;
		this.comments = comments;
		holders = new CommentHolder[comments.size()];
		
		// Two-digit day and month, four-digit year, and 24-hour time, e.g. "05.03.2014 14:07".
		formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CommentHolder holder;
		
		if (row == null) {
			// The context must be an Activity, or this cast throws a ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_comment, parent, false);
			
			holder = new CommentHolder();
			
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.tv_text = (TextView) row.findViewById(R.id.tv_text);
			holder.tv_date = (TextView) row.findViewById(R.id.tv_date);
			holder.tv_alias = (TextView) row.findViewById(R.id.tv_alias);
			
			row.setTag(holder);
		} else {
			holder = (CommentHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		holders[position].tv_text.setText(comments.get(position).text);
		// The comment date must not be null. The formatted date is followed by a space and the
		// localized R.string.oclock text.
		holders[position].tv_date.setText(comments.get(position).date.toString(formatter) + " " + context.getString(R.string.oclock));
		holders[position].tv_alias.setText(comments.get(position).alias);
		
		// Even positions get listview_1_selector and odd positions get listview_2_selector.
		if (position % 2 == 0) {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_1_selector);
		} else {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_2_selector);
		}
		
		return row;
	}

	/**
	 * The row count comes from the list read by getView, which setComments may replace.
	 */
	@Override
	public int getCount() {
		return comments.size();
	}

	/**
	 * Replaces the list read by getView and getCount and resizes holders to match.
	 */
	public void setComments(ArrayList<Comment> comments) {
		holders = new CommentHolder[comments.size()];
		this.comments = comments;
	}
	
	/**
	 * Class to easier get the handles for the rows in the ListView.<br>
	 * <br>
	 * With this approach the findViewById-method only has to be called once for every row.
	 */
	private class CommentHolder {
		/** The holder for the RelativeLayout (the root). */
		private RelativeLayout rl_root = null;
		
		/** The holder for the TextView where the comment text is showed. */
		private TextView tv_text = null;
		
		/** The holder for the TextView where the date of comment is showed. */
		private TextView tv_date = null;
		
		/** The holder for the TextView where the alias of comment is showed. */
		private TextView tv_alias = null;
	}
}
