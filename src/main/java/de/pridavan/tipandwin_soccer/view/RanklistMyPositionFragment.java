/*
 * Shows a page of the current league's ranking around the user's own position, with buttons to
 * move to the previous or next page. Each refresh starts a task that sends the alias, league id,
 * start and end indexes and key to the server, and parses the "rangliste" array into Player
 * objects off the UI thread. On the UI thread the task then adopts the returned indexes and list,
 * rebuilds the adapter and scrolls near the user's own row. Paging clears one index before
 * requesting: next clears the start, previous clears the end. The host must be both a
 * MultipanelActivity and a RanklistStatisticsActivity, since both casts are made.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class RanklistMyPositionFragment extends Fragment {

	// Identifier of this fragment
	public final static String TAG =
			RanklistMyPositionFragment.class.getSimpleName();

	/**
	 * Assigned in onViewCreated, before the first download starts.
	 */
	private MultipanelActivity parent = null;

	private ListView lv_list = null;
	private RanklistAdapter adapter = null;
	private ImageButton ib_prev = null;
	private ImageButton ib_next = null;

	/**
	 * Replaced whole by each successful response that reaches a live view. It is null until the
	 * first one.
	 */
	public ArrayList<Player> ranklist = null;

	/**
	 * -1 marks an index as unset and is sent to the server as is. Every successful response that
	 * reaches the shown view overwrites both indexes.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	/**
	 * Unlike the indexes, these flags are written straight from the background thread as soon as
	 * they are read. They take effect on buttons only at the next fillRanklistMyPosition.
	 */
	private boolean hasNext = true;
	private boolean hasPrev = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("TipAndWin",
				"onCreateView() RanklistMyPositionFragment entered...");

		View v = inflater.inflate(R.layout.ranklist_my_position_fragment,
				container, false);
		lv_list = (ListView) v.findViewById(R.id.lv_list);
		ib_prev = (ImageButton) v.findViewById(R.id.ib_prev);
		ib_next = (ImageButton) v.findViewById(R.id.ib_next);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		parent = (MultipanelActivity) getActivity();

		// The host activity handles row clicks, so it must be a RanklistStatisticsActivity.
		lv_list.setOnItemClickListener((RanklistStatisticsActivity) parent);

		// Every new view loads once. onDestroyView reset the indexes, so this request asks for the
		// default page.
		refreshView();

		((RanklistStatisticsActivity) parent).setActiveFragmentTag(TAG);
	}

	public void refreshView() {
		new DownloadRanklistMyPositionTask().execute();
	}

	/**
	 * Shows both buttons, enables each one by its has-flag, and builds a new adapter with the
	 * user's own row marked. ranklist must be non-null.
	 */
	private void fillRanklistMyPosition() {

		ib_prev.setVisibility(View.VISIBLE);
		ib_next.setVisibility(View.VISIBLE);
		ib_prev.setEnabled(hasPrev);
		ib_next.setEnabled(hasNext);

		// Get own alias for marking row
		final String ownAlias = parent.getDatabaseManager().getAlias();

		adapter = new RanklistAdapter(parent, R.layout.row_ranklist, ranklist);
		adapter.setOwnAlias(ownAlias);
		lv_list.setAdapter(adapter);

		// Scrolls to the first row with the user's own alias. In a 50-row page with own row 10,
		// the target is 13. With own row 48, 51 exceeds the last index 49, so the target is 48.
		// When the alias is absent, no scroll happens.
		for (int i = 0; i < ranklist.size(); i++) {

			if (ranklist.get(i).alias.equals(ownAlias)) {
				final int scrollTo;
				if (ranklist.size() - 1 >= i + 3) {
					scrollTo = i + 3;
				} else {
					scrollTo = i;
				}
				// The scroll is posted with a 100 ms delay instead of run at once, after the new
				// adapter was set.
				lv_list.postDelayed(new Runnable() {

					@Override
					public void run() {
						lv_list.smoothScrollToPosition(scrollTo);
					}
				}, 100);
				break;
			}
		}
	}

	/**
	 * With both indexes unset, the next request asks for the default window. onDestroyView() does
	 * this, so a new view of the tab loads from the start.
	 */
	public void resetIndexes() {
		startIndex = -1;
		endIndex = -1;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		resetIndexes();
	}

	/**
	 * Keeps the end of the current page and sends start as -1. For example, after a page spanning
	 * 1 to 50 the request carries index_start=-1 and index_ende=50, and the reply's start and end
	 * then replace both.
	 */
	public void loadNextFivty() {
		startIndex = -1;
		refreshView();
	}

	/**
	 * The mirror case of loadNextFivty: the current start is sent and index_ende is -1.
	 */
	public void loadPreviousFivty() {
		endIndex = -1;
		refreshView();
	}

	private class DownloadRanklistMyPositionTask extends
			AsyncTask<Void, Void, Void> {

		/**
		 * success is cleared only in the catch block. The int read from the response in
		 * doInBackground is a local variable that shadows this field.
		 */
		String resultMsg = "";
		boolean success = true;
		// The page and its indexes, taken over in onPostExecute
		ArrayList<Player> page = null;
		/**
		 * These stay -1 unless a successful response is parsed.
		 */
		int start = -1;
		int end = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Log.d("TipAndWin", "DownloadRanklistMyPositionTask entered...");

			// Disable buttons
			ib_prev.setClickable(false);
			ib_next.setClickable(false);

			// The dialog is dismissed in onPostExecute whether the request succeeded or failed.
			parent.showProgressDialog(
					getString(R.string.please_wait),
					getString(R.string.loading_data));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Unset indexes go out as the string "-1".
			try {

				// Include parameters for MySQL
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent
						.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("liga_id", String.valueOf(parent.getPreferenceManager().
						 getCurrentLeague(parent))));
				data.add(new BasicNameValuePair("index_start", String
						.valueOf(startIndex)));
				data.add(new BasicNameValuePair("index_ende", String
						.valueOf(endIndex)));
				data.add(new BasicNameValuePair("key", parent
						.getDatabaseManager().getKey()));

				// Request server side part with JSONArray for response
				JSONArray serverResponse = parent.getServerManager().request(
						parent,
						ServerManager.SERVER_COMMAND.RANKLIST_MY_POSITION,
						data);

				// Get response code
				if (serverResponse == null)
					throw new Exception(
							getString(R.string.error_contacting_server));

				int success = serverResponse.getJSONObject(0).getInt("success");
				// error_msg is read before success is checked, so a response missing that key
				// throws and counts as a failure even when success is 1.
				String errorMsg = serverResponse.getJSONObject(0).getString(
						"error_msg");
				// A success value of 0 always throws. Known error codes map to specific messages
				// and any other code to the general error. Any non-zero value is treated as
				// success.
				if (success == 0) {
					if (errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED
							.toString())) {
						throw new Exception(
								getString(R.string.error_authentication));
					}
					if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR
							.toString())) {
						throw new Exception(
								getString(R.string.error_select_server));
					}
					if (errorMsg.equals(ServerManager.SERVER_RESPONSE.JSON_ENCODE_ERROR
							.toString())) {
						throw new Exception(
								getString(R.string.error_json_encode_server));
					}

					throw new Exception(getString(R.string.general_error));

				} else {

					// start and end go only into the task's own fields, so the fragment's indexes
					// change only in onPostExecute.
					start = serverResponse.getJSONObject(0).getInt("start");
					end = serverResponse.getJSONObject(0).getInt("end");
					hasNext = serverResponse.getJSONObject(0).getInt("has_next") == 1;
					hasPrev = serverResponse.getJSONObject(0).getInt("has_prev") == 1;
					
					page = new ArrayList<Player>();

					// Parses the server's timestamps. A date in any other format throws, and the
					// whole page is discarded.
					DateTimeFormatter formatter = DateTimeFormat
							.forPattern("yyyy-MM-dd HH:mm:ss");

					// Fill ranklist
					for (int i = 0; i < serverResponse.getJSONObject(0)
							.getJSONArray("rangliste").length(); i++) {

						// Arguments follow the Player constructor's order. A missing key or wrong
						// type in any row throws and drops the entire page.
						page.add(new Player(
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i).getString("alias"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i).getInt("punkte"),
								formatter.parseDateTime(serverResponse
										.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getString("registriert_seit")),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getInt("getippte_spiele"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getInt("resultat_richtig"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getInt("tendenz_richtig"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getInt("falsch_getippt"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getInt("durchschnitt_pro_spieltag"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i).getInt("tendenz"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getInt("tipp_sichtbarkeit"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getString("lieblings_spieler"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getString("lieblings_verein"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i)
										.getString("lieblings_nation"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i).getString("stadt"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i).getString("land"),
								serverResponse.getJSONObject(0)
										.getJSONArray("rangliste")
										.getJSONObject(i).getInt("platz")));
					}
				}

			} catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadRanklistMyPositionTask: "
						+ e.getMessage());
				// Any exception, including a JSON one, marks failure, and its message becomes the
				// toast text.
				success = false;
				resultMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Enable buttons
			ib_prev.setClickable(true);
			ib_next.setClickable(true);

			parent.dismissProgressDialog();

			// On failure, the previous list and button states stay unchanged. A page that arrives
			// after onDestroyView is dropped, so the indexes it reset stay reset.
			if (!success) {
				parent.showToast(resultMsg);
			} else if (getView() != null) {
				// Adopting the returned indexes here means loadNextFivty and loadPreviousFivty
				// send the bounds of the page that is actually shown.
				startIndex = start;
				endIndex = end;
				ranklist = page;
				fillRanklistMyPosition();
			}

		}
	}

}
