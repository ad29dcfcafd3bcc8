/*
 * Shows the top-100 ranking for the currently selected league. onViewCreated registers the hosting
 * RanklistStatisticsActivity as the list's click listener, starts a download and marks this tab as
 * active. The AsyncTask sends the alias, league id and key to the server and parses the first
 * response object's "rangliste" array into Player objects. On success, the UI thread replaces the
 * public ranklist field and rebuilds the adapter; the activity reads that field when a row is
 * tapped. A failure shows its message as a toast.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.pridavan.tipandwin_soccer.adapter.RanklistAdapter;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Player;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class RanklistTop100Fragment extends Fragment {
	
	public static final String TAG = RanklistTop100Fragment.class.getSimpleName();
	
	private MultipanelActivity parent = null;
	private ListView lv_list = null;
	private RanklistAdapter adapter = null;
	
	public ArrayList<Player> ranklist = null;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
        Log.d("TipAndWin", "onCreateView() RanklistTop100Fragment entered...");
        
        View v = inflater.inflate(R.layout.ranklist_top100_fragment, container, false);
        
        lv_list = (ListView) v.findViewById(R.id.lv_list);
        
        return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
        parent = (MultipanelActivity) getActivity();
        
        // The cast requires the host to be a RanklistStatisticsActivity. Its onItemClick looks up
        // ranklist by row position, so the adapter rows must come from that same list.
        lv_list.setOnItemClickListener((RanklistStatisticsActivity) parent);
        
        // The download is asynchronous, so the active tag below is set before any result arrives.
        refreshView();
        
        //Set active fragment
        ((RanklistStatisticsActivity) parent).setActiveFragmentTag(RanklistTop100Fragment.TAG);     
	}
	
	/**
	 * Each call starts a separate task. The shown list changes only when a task succeeds.
	 */
	public void refreshView() {	
		new DownloadTop100Task().execute();
	}
	
	/**
	 * Fill ranklist 
	 */
	private void fillRanklistTop100() {

		// A new adapter is built over the current ranklist on every successful download, and the
		// logged-in alias is passed to it.
		adapter = new RanklistAdapter(parent, R.layout.row_ranklist, ranklist);		
		adapter.setOwnAlias(parent.getDatabaseManager().getAlias());		
		lv_list.setAdapter(adapter);
	}
	
	/**
	 * Download data (rankings)
	 */
	private class DownloadTop100Task extends AsyncTask<Void, Void, Void> {
		
		/**
		 * These fields carry the result from doInBackground to onPostExecute. success starts as
		 * true and becomes false only in the catch block.
		 */
		String resultMsg = "";
		boolean success = true;
		ArrayList<Player> downloadedRanklist = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();	

			Log.d("TipAndWin", "DownloadTop100Task entered...");
			
			//Show spinning circle 
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.loading_data));
		}

		@Override
		protected Void doInBackground(Void... params) {		
			
			try {
				//Load ranklist top 100
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("liga_id", String.valueOf(parent.getPreferenceManager().getCurrentLeague(parent))));
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				
				// A null response is treated as a failure to reach the server and falls through to
				// the catch block.
				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.RANKLIST_TOP100, data);
				if (serverResponse == null)
					throw new Exception(getString(R.string.error_contacting_server));
				
				// This local int shadows the task field of the same name. It holds the server's
				// flag, while the field records the task outcome.
				int success = serverResponse.getJSONObject(0).getInt("success");
				String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
				
				// A server flag of 0 becomes an exception whose localized message is later shown
				// as a toast. For example, AUTHENTICATION_FAILED maps to error_authentication, and
				// any unlisted error maps to general_error.
				if (success == 0) {
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
						throw new Exception(getString(R.string.error_authentication));
					}
					else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) {
						throw new Exception(getString(R.string.error_select_server));
					}
					else {
						throw new Exception(getString(R.string.general_error));
					}
				}
				
				// Rows are collected into a separate list, so a failure partway through parsing
				// leaves ranklist unchanged.
				downloadedRanklist = new ArrayList<Player>();
				
				// Every "registriert_seit" value must match this pattern. A mismatch makes
				// parseDateTime throw, and the whole download then counts as failed.
				DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
				
				// The last constructor argument is i+1, the 1-based position in the server's
				// array; the first entry gets 1. The server's order therefore decides these
				// numbers.
				for (int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("rangliste").length(); i++) {					
					downloadedRanklist.add(new Player(serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("alias"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("punkte"),
							formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("registriert_seit")),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("getippte_spiele"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("resultat_richtig"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("tendenz_richtig"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("falsch_getippt"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("durchschnitt_pro_spieltag"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("tendenz"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("tipp_sichtbarkeit"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("lieblings_spieler"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("lieblings_verein"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("lieblings_nation"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("stadt"),
							serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("land"),
							i+1));
				}
			} 
			catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadTop100Task: " + e.getMessage());
				
				success = false;
				resultMsg = e.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			parent.dismissProgressDialog(); // Remove "loading data"-spinner			
			
			// On failure the adapter is not rebuilt and the list keeps its previous rows. On success
			// the rows and the list that taps read are replaced together, here on the UI thread.
			if (success==false)
				parent.showToast(resultMsg);
			else {
				ranklist = downloadedRanklist;
				fillRanklistTop100();
			}
		}
	}	
}
