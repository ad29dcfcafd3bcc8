/*
 * Shows the groups the user can join, filters them as the user types, and joins the tapped group
 * through the server. Each onResume starts GetGroupsTask, which fetches and sorts the groups off
 * the UI thread and then puts a GroupJoinAdapter on the list. After that, each keystroke in the
 * search field filters that adapter. A tap first checks the local database for membership, then
 * either joins at once or asks GroupsActivity for a password, and that path comes back through
 * doGroupJoin. JoinGroupTask sends the join request, stores the group locally on success, and
 * updates the screen for the tablet or handheld layout.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.pridavan.tipandwin_soccer.R;
import de.pridavan.tipandwin_soccer.adapter.GroupJoinAdapter;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.model.Group;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class GroupJoinFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {
	public static final String TAG = GroupJoinFragment.class.getSimpleName();
	/**
	 * Set in onResume and null until then; both tasks and onItemClick reach the database, server
	 * and dialogs through it, so they rely on onResume having run first.
	 */
	private MultipanelActivity parent = null;
	private ListView lv_list = null;
	private EditText et_search = null;
	/**
	 * Stays null until GetGroupsTask succeeds. onTextChanged checks for that, while onItemClick
	 * can skip the check because the list has no rows before an adapter is set.
	 */
	private GroupJoinAdapter adapter = null;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() GroupJoinFragment entered...");
		View v = inflater.inflate(R.layout.group_join_fragment, container, false);
		lv_list = (ListView) v.findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(this);
		et_search = (EditText) v.findViewById(R.id.et_search);
		et_search.addTextChangedListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		parent = (MultipanelActivity) getActivity();
		parent.setTitle(getString(R.string.group_join));
		if (!parent.isTablet()) {
			parent.hideSelectedLeagueIcon();
		}
		// Every resume downloads the list again and, on success, replaces the adapter, so a filter
		// typed before the reload is not carried over.
		new GetGroupsTask().execute();
	}
	
	/**
	 * AsyncTask takes a single parameter type, so the group and password are packed into one list.
	 * JoinGroupTask reads index 0 as the Group and index 1 as the String. An empty password sends
	 * an empty field instead of a hash.
	 */
	public void doGroupJoin(Group group, String password) {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(group);
		params.add(password);
		new JoinGroupTask().execute(params);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Group group = adapter.getGroupAtIndex(position);
		// Check if user is already in group before doing any furthers checking
		ArrayList<Group> myGroups = parent.getDatabaseManager().getGroups();
		boolean userAlreadyInGroup = false;
		for (Group g : myGroups) {
			if (g.id == group.id) {
				userAlreadyInGroup = true;
				break;
			}
		}
		if (userAlreadyInGroup) {
			parent.showToast(getString(R.string.user_already_in_group));
		} else {
			// Groups of kind 1 are joined straight away with an empty password. Any other kind
			// opens the password dialog in the host, which must be a GroupsActivity for this cast,
			// and the dialog later calls doGroupJoin.
			if (group.kind == 1) {				
				doGroupJoin(group, "");
			} else {
				((GroupsActivity)parent).showAlertDialogForGroupPassword(group);
			}
		}
	}
		
	@Override
	public void afterTextChanged(Editable s) {
		// Nothing
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (adapter != null) {
			// Each keystroke passes the whole current text to the filter, not just the changed
			// characters.
			adapter.getFilter().filter(s);
		}
	}

	/**
	 * Loads the joinable groups. Any failure, including malformed JSON, ends up as an exception
	 * message that onPostExecute shows as a toast.
	 */
	private class GetGroupsTask extends AsyncTask<Void, Void, Void> {
		private String resultMsg = "";
		private boolean success = true;
		private ArrayList<Group> groups = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "GetGroupTask entered...");
			// Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog on
			// both the success and the failure path.
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.downloading_groups));
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				// The stored alias and key go with the request as credentials, so a wrong key
				// comes back as AUTHENTICATION_FAILED.
				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.GET_AVAILABLE_GROUPS, data);
				if (serverResponse == null) {
					throw new Exception(getString(R.string.error_contacting_server));
				} else {
					// Only the first object of the response is read. A success of 0 maps the known
					// error codes to localized messages, which travel out through the exception
					// message.
					int success = serverResponse.getJSONObject(0).getInt("success");
					String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");					
					if (success == 0) {
						if (errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
							throw new Exception(getString(R.string.error_authentication));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.NO_GROUPS_AVAILABLE.toString())) {
							throw new Exception(getString(R.string.no_groups_available));
						} else {
							throw new Exception(getString(R.string.general_error));
						}
					}
				}
				// Create groups and sort them
				groups = new ArrayList<Group>();
				// Each entry of "gruppen" becomes a Group built from gruppen_id, name and art. For
				// example, an entry with art 1 becomes a group that onItemClick joins without
				// asking for a password.
				for (int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("gruppen").length(); i++) {
					groups.add(
							new Group(
									serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getInt("gruppen_id"), 
									serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getString("name"), 
									serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getInt("art")));
				}
				// Sorting relies on Group being Comparable, so the order shown is whatever its
				// comparison defines.
				Collections.sort(groups);
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in GetGroupsTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialog();
			if (!success) {
				// An empty message falls back to the general error text, so the user always sees a
				// toast on failure.
				if (!resultMsg.equals("")) {
					parent.showToast(resultMsg);
				} else {
					parent.showToast(parent.getString(R.string.general_error));
				}
			} else if (isAdded()) {
				// A fragment that left its activity (e.g. one recreated meanwhile) shows nothing;
				// the new one loads the list in its own onResume.
				adapter = new GroupJoinAdapter(parent, R.layout.row_group_join, groups);
				lv_list.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Sends the join request. Local storage and screen changes happen only after the server
	 * reports success.
	 */
	private class JoinGroupTask extends AsyncTask<ArrayList<Object>, Void, Void> {
		private String resultMsg = "";
		private boolean success = true;
		private Group group = null;
		private String password = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "JoinGroupTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.group_joining_group));
		}
	
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(ArrayList<Object>... params) {
			try {
				group = (Group)params[0].get(0);
				password = (String)params[0].get(1);
				// Create URL parameters and send them to server				
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("gruppen_id", String.valueOf(group.id))); 
				// A non-empty password is sent as its SHA-256 hash, never in plain form. Null or
				// empty sends an empty passwort field, which is the case for kind 1 groups.
				if (password != null && !password.equals("")) {
					data.add(new BasicNameValuePair("passwort", Encrypt.sha256(password)));
				} else {
					data.add(new BasicNameValuePair("passwort", ""));
				}
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.JOIN_GROUP, data);
				if (serverResponse == null) {
					throw new Exception(getString(R.string.error_contacting_server));
				} else {
					int success = serverResponse.getJSONObject(0).getInt("success");
					String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");					
					// Known server error codes (authentication, insert, select, missing group,
					// wrong password) each map to their own message; anything else falls back to
					// the general error.
					if (success == 0) {
						if (errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
							throw new Exception(getString(R.string.error_authentication));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString())) {
							throw new Exception(getString(R.string.error_insert_into_server));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) {
							throw new Exception(getString(R.string.error_select_server));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.GROUP_DOES_NOT_EXIST.toString())) {
							throw new Exception(getString(R.string.group_does_not_exist));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.PASSWORD_INVALID.toString())) {
							throw new Exception(getString(R.string.password_invalid));
						} else {
							throw new Exception(getString(R.string.general_error));
						}
					}
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in JoinGroupTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialog();
			if (!success) {
				if (!resultMsg.equals("")) {
					parent.showToast(resultMsg);
				} else {
					parent.showToast(parent.getString(R.string.general_error));
				}
			} else {
				// The group is written to the local database only after the server accepted the
				// join. If storing fails, a client-side error toast is shown and the screen is
				// left as it is.
				if (!parent.getDatabaseManager().addGroup(group)) {
					parent.showToast(parent.getString(R.string.error_adding_group_client));
				} else if (isAdded()) {
					// The group is stored even when this fragment has left its activity meanwhile;
					// only the screen is then left as it is.
					// On tablets the list is refreshed and the new group opens in the detail pane
					// with its ranklist loading. On handhelds popping the back stack returns to
					// the previous screen.
					if (parent.isTablet()) {
						((GroupsActivity)parent).refreshGroupsFragment();
						((GroupsActivity)parent).showGroupDetailFragment(group.id, true);
					} else {
						((GroupsActivity)parent).getSupportFragmentManager().popBackStack();
					}
				}
            }
		}
	}
}
