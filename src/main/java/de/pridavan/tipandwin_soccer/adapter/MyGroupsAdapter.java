package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.view.GroupsFragment;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

/**
 * Adapter to show the users groups in the ListView.<br>
 * <br>
 * Every group has an ImageView to leave this group.
 */
public class MyGroupsAdapter extends ArrayAdapter<Group> {
	
	/** Reference to the context. */
	private Context context = null;
	
	/** The list of groups to show in the view. */
	private ArrayList<Group> groups = null;
	
	/** The array of holders. */
	private GroupHolder[] holders = null;
	
	/** Reference to the groups fragment to call leaveGroup(group) method. */
	private GroupsFragment groupsFragment = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context Reference to the context.
	 * @param textViewResourceId Resource id for the view of a row.
	 * @param groups The list of groups to show in the view.
	 */
	public MyGroupsAdapter(Context context, int textViewResourceId, ArrayList<Group> groups) {
		// The same list goes to the superclass. getCount reads groups directly.
		super(context, textViewResourceId, groups);
		
		this.context = context;
		this.groups = groups;
		holders = new GroupHolder[groups.size()];
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		GroupHolder holder;
		
		if (row == null) {
			// The context must be an Activity, or this cast throws a ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_my_groups, parent, false);
			
			holder = new GroupHolder();
			
			holder.rl_root = (RelativeLayout) row.findViewById(R.id.rl_root);
			holder.tv_groupName = (TextView) row.findViewById(R.id.tv_name);
			holder.iv_deleteGroup = (ImageView) row.findViewById(R.id.iv_delete_group);
			
			row.setTag(holder);
		} else {
			holder = (GroupHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		holders[position].tv_groupName.setText(groups.get(position).name);
		
		// A new listener is set on every bind, so a recycled row always leaves the group at its
		// current position.
		holders[position].iv_deleteGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These checks keep the click from reading past the end of groups after a removal
				// has shortened the list.
				if (groups != null && groups.size() > position && groups.get(position) != null) {
					// setFragment must have been called, and releaseFragment not yet, for
					// groupsFragment to be non-null here.
					groupsFragment.leaveGroup(groups.get(position));
				}
			}
		});
		
		if (position % 2 == 0) {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_1_selector);
		} else {
			holders[position].rl_root.setBackgroundResource(R.drawable.listview_2_selector);
		}
		
		return row;
	}
	
	@Override
	public int getCount() {
		// Reads groups, so a removal shows up in the row count at once.
		return groups.size();
	}
	
	@Override
	public void remove(Group group) {
		// Removes the group from the superclass's list and from groups. This method then resizes
		// holders and redraws the list.
		super.remove(group);
		
		groups.remove(group);
		// Holders are recreated to fit the smaller list, so later positions stay within bounds.
		holders = new GroupHolder[groups.size()];
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the group at the given index.
	 * 
	 * @param index The index of the group to return.
	 * @return      The group at the given index.
	 */
	public Group getGroupAtIndex(int index) {
		return groups.get(index);
	}
	
	/**
	 * Set the fragment to call the leaveGroup(group) method of that one.
	 * 
	 * @param f The fragment to call the leaveGroup(group) method of that one.
	 */
	public void setFragment(GroupsFragment f) {
		groupsFragment = f;
	}
	
	/**
	 * Set the fragment null so that the fragment can be destroyed.
	 */
	public void releaseFragment() {
		// After this, clicking leave on a row needs setFragment to be called again first.
		groupsFragment = null;
	}
	
	/**
	 * Class to easier get the handles for the rows in the ListView.<br>
	 * <br>
	 * With this approach the findViewById-method only has to be called once for every row.
	 */
	private class GroupHolder {
		/** The holder for the RelativeLayout (the root). */
		private RelativeLayout rl_root = null;
		
		/** The holder for the TextView where the name of the group is showed. */
		private TextView tv_groupName = null;
		
		/** The holder for the ImageView to leave the group. */
		private ImageView iv_deleteGroup = null;
	}
}
