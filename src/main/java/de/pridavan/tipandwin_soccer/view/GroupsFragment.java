/*
 * Lists the groups stored in the local database, sorted, and lets the user open one or leave one.
 * parent is set in onResume, so refreshMyGroupsAdapter and leaveGroup rely on onResume having run
 * first. Each resume builds a new MyGroupsAdapter with a back-reference to this fragment, and
 * onDestroyView releases it. leaveGroup starts LeaveGroupTask. The task shows a progress dialog,
 * sends the leave request in the background, then on the UI thread either deletes the group from
 * the database and the adapter or shows the error as a toast.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pridavan.tipandwin_soccer.adapter.MyGroupsAdapter;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Group;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class GroupsFragment extends Fragment implements AdapterView.OnItemClickListener{
	public static final String TAG = GroupsFragment.class.getSimpleName();

	private MultipanelActivity parent = null;

	private ListView lv_list = null;
	private MyGroupsAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() GroupsFragment entered...");

		// inflate the layout for this fragment
		View v = inflater.inflate(R.layout.groups_fragment, container, false);

		lv_list = (ListView)v.findViewById(R.id.lv_list);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// parent is taken here, not in onCreateView, and every later method and the task read it
		// from this field.
		this.parent = (MultipanelActivity)getActivity();

		this.parent.setTitle(this.getString(R.string.groups));

		// Only phones hide the selected-league icon; on a tablet it is left as it is.
		if(!this.parent.isTablet())
		{
			this.parent.hideSelectedLeagueIcon();
		}

		// The list is rebuilt from the database on every resume.
		refreshMyGroupsAdapter();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Pairs with the setFragment call in refreshMyGroupsAdapter. A view destroyed before any
		// onResume (the activity made anew replaces the restored fragment) has no adapter yet.
		if(this.adapter != null)
			this.adapter.releaseFragment();
	}

	public void refreshMyGroupsAdapter()
	{
		// get groups from database
		ArrayList<Group> myGroups = this.parent.getDatabaseManager().getGroups();
		// Sorting uses Group's natural ordering, so the order on screen is whatever
		// Group.compareTo defines.
		Collections.sort(myGroups);

		// set adapter
		this.adapter = new MyGroupsAdapter(getActivity(), R.layout.row_my_groups, myGroups);
		// The adapter gets this fragment so it can call back into it, for example leaveGroup;
		// onDestroyView undoes this.
		this.adapter.setFragment(this);
		this.lv_list.setAdapter(this.adapter);
		this.lv_list.setOnItemClickListener(this);
	}

	public void leaveGroup(Group group)
	{
		new LeaveGroupTask().execute(group);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		((GroupsActivity)this.parent).showGroupDetailFragment(this.adapter.getGroupAtIndex(position).id, true);
	}

	/***********************************************************************************************
	 ** LeaveGroupTask
	 **/
	private class LeaveGroupTask extends AsyncTask<Group, Void, Void>
	{
		private String resultMsg = "";
		/**
		 * success starts true and is only set false in the catch below, so any thrown error flips
		 * it.
		 */
		private boolean success = true;
		private Group groupToLeave = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Log.d("TipAndWin", "LeaveGroupTask entered...");

			GroupsFragment.this.parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.group_leaving_group));
		}

		@Override
		protected Void doInBackground(Group... params)
		{
			try
			{
				this.groupToLeave = params[0];

				// build parameters for server request
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", GroupsFragment.this.parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("gruppen_id", String.valueOf(this.groupToLeave.id)));
				data.add(new BasicNameValuePair("key", GroupsFragment.this.parent.getDatabaseManager().getKey()));

				// send request to server
				JSONArray serverResponse = GroupsFragment.this.parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.LEAVE_GROUP, data);
				if(serverResponse == null)
				{
					throw new Exception(getString(R.string.error_contacting_server));
				}

				// Only the first object of the response is read; if a key is missing, a
				// JSONException is thrown and its message becomes the toast.
				int success = serverResponse.getJSONObject(0).getInt("success");
				String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");

				// handle server errors
				if(success == 0)
				{
					// error_msg is compared against the enum names, and any unknown value falls
					// through to the general error.
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					{
						throw new Exception(getString(R.string.error_authentication));
					}
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_select_server));
					}
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.LEAVING_GROUP_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_leaving_group_server));
					}
					else
					{
						throw new Exception(getString(R.string.general_error));
					}
				}
			}
			catch (Exception e)
			{
				Log.d("TipAndWin", "Error in LeaveGroupTask: " + e.getMessage());
				// Every failure above, including the errors thrown with localized messages, ends
				// here and is later shown by onPostExecute.
				this.success = false;
				this.resultMsg = e.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// The dialog is dismissed before either outcome is handled.
			GroupsFragment.this.parent.dismissProgressDialog();

			if(this.success)
			{
				// The group is deleted locally only after the server has confirmed. If the
				// deletion fails, a toast is shown and the row stays.
				if(!GroupsFragment.this.parent.getDatabaseManager().leaveGroup(this.groupToLeave))
				{
					GroupsFragment.this.parent.showToast(getString(R.string.error_leaving_group_client));
				}
				else
				{
					if(GroupsFragment.this.parent.isTablet())
					{
						// On a tablet, if the detail pane shows the group just left, that pane is
						// switched to the create-group view.
						if(((GroupsActivity)GroupsFragment.this.parent).getSelectedGroupIdInGroupDetailFragment() == this.groupToLeave.id)
						{
							((GroupsActivity)GroupsFragment.this.parent).showGroupCreateFragment();
						}
					}

					// Removing the group from the adapter updates the list without rereading the
					// database.
					GroupsFragment.this.adapter.remove(this.groupToLeave);
				}
			}
			else
			{
				GroupsFragment.this.parent.showToast(this.resultMsg);
			}
		}
	}
}
