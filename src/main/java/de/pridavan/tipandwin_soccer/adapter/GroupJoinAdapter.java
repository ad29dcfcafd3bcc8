package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

/**
 * Adapter for the AutoCompleteTextView to join a group.
 */
public class GroupJoinAdapter extends ArrayAdapter<Group> implements Filterable {
	/**	Reference to the context. */
	private Context context = null;
	
	/** The list of all groups. */
	private ArrayList<Group> allGroups = null;
	
	/** The list of groups to list in the view. */
	private ArrayList<Group> groups = null;
	
	/** The array of holders. */
	private GroupHolder[] holders = null;
	
	/** Reference to the filter. */
	private GroupFilter filter = null;
	
	/**
	 * groups is both the superclass list and the list shown. The filter later replaces groups with
	 * its results.
	 */
	public GroupJoinAdapter(Context context, int textViewResourceId, ArrayList<Group> groups) {
		super(context, textViewResourceId, groups);
		
		this.context = context;
		this.groups = groups;
		holders = new GroupHolder[groups.size()];
	}
	
	/**
	 * @return A filter to filter the groups by their name.
	 */
	@Override
	public Filter getFilter() {
		// Created once and reused, so the snapshot of all groups it takes survives between filter
		// runs.
		if (filter == null) {
			filter = new GroupFilter();
		}
		
		return filter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		GroupHolder holder;
		
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_group_join, parent, false);
			
			holder = new GroupHolder();
			
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.tv_groupName = (TextView) row.findViewById(R.id.tv_name);
			holder.iv_groupPrivate = (ImageView) row.findViewById(R.id.iv_group_private);
			
			row.setTag(holder);
		} else {
			holder = (GroupHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		holders[position].tv_groupName.setText(groups.get(position).name);
		
		// Only kind 0 shows the private lock. INVISIBLE hides the icon but keeps its space, so
		// names stay aligned.
		if (groups.get(position).kind == 0) {
			holders[position].iv_groupPrivate.setImageResource(R.drawable.group_private);
			holders[position].iv_groupPrivate.setVisibility(View.VISIBLE);
		} else {
			holders[position].iv_groupPrivate.setVisibility(View.INVISIBLE);
		}
		
		if (position % 2 == 0) {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_1_selector);
		} else {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_2_selector);
		}
		
		return row;
	}
	
	@Override
	public int getCount() {
		// The count follows the current filtered list, not the superclass list.
		return groups.size();
	}
	
	@Override
	public Group getItem(int position) {
		// Like getCount, this reads the current filtered list.
		return groups.get(position);
	}
	
	/**
	 * Returns the group at the given index.
	 * 
	 * @param index The index of the group to return.
	 * @return      The group at the given index.
	 */
	public Group getGroupAtIndex(int index) {
		// The index refers to the filtered list, so pass the position exactly as it is shown.
		return groups.get(index);
	}
	
	/**
	 * Holder for the AutoCompleteTextView.
	 */
	private class GroupHolder {
		/** The holder for the RelativeLayout (the root). */
		private RelativeLayout rl_root = null;
		
		/** The holder for the TextView of the name. */
		private TextView tv_groupName = null;
		
		/** The holder for the ImageView for the private lock. */
		private ImageView iv_groupPrivate = null;
	}
	
	private class GroupFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The full list is copied on the first filter run, before groups is replaced by
			// results. Every later run filters this copy, so groups added to the original list
			// afterwards are not included.
			if (allGroups == null) {
				allGroups = new ArrayList<Group>();
				allGroups.addAll(groups);
			}
			
			// Lowercasing both sides makes the match case-insensitive. An empty constraint returns
			// every group.
			String prefix = constraint.toString().toLowerCase();
			
			FilterResults result = new FilterResults();
			
			if (prefix == null || prefix.length() == 0) {
				result.values = allGroups;
				result.count = allGroups.size();
			} else {
				ArrayList<Group> groupList = new ArrayList<Group>();
				for (Group g : allGroups) {
					// This is a prefix match on the whole name: "bay" matches "Bayern Fans" but
					// not "FC Bay".
					if (g.name.toLowerCase().startsWith(prefix.toString().toLowerCase())) {
						groupList.add(g);
					}
				}
				
				result.values = groupList;
				result.count = groupList.size();
			}
			
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter calls this on the UI thread. groups must be replaced before
			// notifyDataSetChanged so that getCount and getView read the new list.
			groups = (ArrayList<Group>) results.values;
			
			notifyDataSetChanged();
		}
	}
}
