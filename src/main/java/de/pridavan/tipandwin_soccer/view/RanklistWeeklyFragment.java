/*
 * Shows a league's weekly top ranking in a list. Once the view exists, an AsyncTask sends the
 * stored alias, current league and key to the server and turns the returned rows into Player
 * objects numbered by their order. Back on the UI thread it swaps the list and a new adapter in.
 * The host activity is cast both to MultipanelActivity and to RanklistStatisticsActivity, so the
 * fragment only works inside the latter. A failed download shows a toast and keeps the list shown
 * before.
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
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.adapter.RanklistAdapter;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Player;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class RanklistWeeklyFragment extends Fragment
{
    /**
     * Used as this fragment's tag and reported to the host as the active fragment.
     */
    public static final String TAG = RanklistWeeklyFragment.class.getSimpleName();

    private MultipanelActivity parent = null;
    private ListView           lv_list = null;
    private RanklistAdapter    adapter = null;
    /**
     * Stays null until the first successful download and is replaced only in onPostExecute, never
     * changed in place.
     */
    public ArrayList<Player>   ranklist = null;
    private TextView           tv_noDataAvailable = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("TipAndWin", "onCreateView() RanklistWeeklyFragment entered...");

        // Get view and elements
        View v = inflater.inflate(R.layout.ranklist_weekly_fragment, container, false);

        // Views are looked up here because onCreateView runs before onViewCreated, which fills the
        // list and sets the click listener on it.
        lv_list              = (ListView)v.findViewById(R.id.lv_list);
        tv_noDataAvailable   = (TextView)v.findViewById(R.id.tv_no_data_available);

        return v;
    }


    /**
     * The parent must be set before refreshView, because the task's onPreExecute and
     * doInBackground read it at once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Call parent
        super.onViewCreated(view, savedInstanceState);

        // Get parent activity
        this.parent = (MultipanelActivity)getActivity();

        // Set callback listeners
        lv_list.setOnItemClickListener((RanklistStatisticsActivity)parent);

        // Fill list with data
        refreshView();

        // Set this fragment as active in the parent activity
        ((RanklistStatisticsActivity)parent).setActiveFragmentTag(RanklistWeeklyFragment.TAG);
    }


    /**
     * Starts a new download each time it is called; AsyncTask.execute must be called on the UI
     * thread.
     */
    public void refreshView()
    {
        // Fill list with data
        new DownloadTopWeeklyTask().execute();
    }


    /**
     * Its fields are written in doInBackground and read in onPostExecute; AsyncTask makes the
     * background writes visible on the UI thread.
     */
    private class DownloadTopWeeklyTask extends AsyncTask<Void, Void, Void>
    {
        String resultMsg = "";
        /**
         * Starts true and is set false only by the catch block, so any thrown exception marks the
         * run as failed.
         */
        boolean success = true;
        ArrayList<Player> downloadedRanklist = null;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Log.d("TipAndWin", "DownloadTopWeeklyTask entered...");

            // Show progress dialog
            parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.loading_data));
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                // Create parameter array
                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                // Request parameters are the alias and key from the database manager plus the
                // current league id from the preferences.
                data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
                data.add(new BasicNameValuePair("liga_id", String.valueOf(parent.getPreferenceManager().getCurrentLeague(parent))));
                data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));

                // Do the server request
                JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.RANKLIST_TOP_WEEKLY, data);

                // A null response becomes an exception, so its message reaches the user through
                // the toast in onPostExecute.
                if(serverResponse == null)
                    throw new Exception(getString(R.string.error_contacting_server));
                else
                {
                    // Read values
                    int success = serverResponse.getJSONObject(0).getInt("success");
                    // The local int success here shadows the task field; the field is changed only
                    // in the catch block below.
                    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");

                    // Check result
                    if(success == 0)
                    {
                        // Known server error codes map to specific messages; any other code on
                        // failure shows the general error.
                        if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
                            throw new Exception(getString(R.string.error_authentication));
                        else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
                            throw new Exception(getString(R.string.error_select_server));
                        else
                            throw new Exception(getString(R.string.general_error));
                    }
                    else
                    {
                        // Create new list
                        downloadedRanklist = new ArrayList<Player>();

                        // Fill list
                        DateTimeFormatter f = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

                        // Rows come from the "rangliste" array of the first response object. If
                        // any row is missing a key or has a date not matching the pattern, the
                        // exception aborts the loop. The half-filled list is then never shown,
                        // because success becomes false.
                        for(int i=0; i<serverResponse.getJSONObject(0).getJSONArray("rangliste").length(); i++)
                        {
                            // The last argument is the rank: server order gives row 0 rank 1, row
                            // 1 rank 2 and so on.
                            downloadedRanklist.add(new Player(
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("alias"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("punkte"),
                                    f.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("registriert_seit")),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("getippte_spiele"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("resultat_richtig"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("tendenz_richtig"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("falsch_getippt"),
                                    0,
                                    0,
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getInt("tipp_sichtbarkeit"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("lieblings_spieler"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("lieblings_verein"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("lieblings_nation"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("stadt"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i).getString("land"),
                                    i+1));
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception message, from the server checks or from JSON and date parsing,
                // becomes the toast text.
                Log.d("TipAndWin", "Error in DownloadTopWeeklyTask: " + e.getMessage());
                success = false;
                resultMsg = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg0)
        {
            super.onPostExecute(arg0);

            // Dismiss progress dialog
            parent.dismissProgressDialog();

            // The rows and the list that taps read are replaced together, here on the UI thread
            if(!success)
                parent.showToast(resultMsg);
            else
            {
                // Assigning here on the UI thread keeps the list that item taps read in step with
                // the adapter's rows.
                ranklist = downloadedRanklist;
                fillRanklistTopWeekly();
            }
        }
    }


    /**
     * Builds a new adapter over the current ranklist each time; it needs a successful download
     * first, since ranklist is null before that.
     */
    private void fillRanklistTopWeekly()
    {
        // Fill adapter
        adapter = new RanklistAdapter(parent, R.layout.row_ranklist, ranklist);
        // Tendency display is switched off for this weekly list.
        adapter.setShouldDisplayTendency(false);
        adapter.setOwnAlias(parent.getDatabaseManager().getAlias());

        // Fill ranklist
        lv_list.setAdapter(adapter);

        // An empty download shows the no-data text; any other size hides it again.
        if(ranklist.size() == 0)
            tv_noDataAvailable.setVisibility(View.VISIBLE);
        else
            tv_noDataAvailable.setVisibility(View.GONE);
    }
}
