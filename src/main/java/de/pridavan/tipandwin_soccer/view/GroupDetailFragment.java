/*
 * Shows one group's ranking. The group id and a load flag come from the fragment arguments, and
 * the title and group name come from the local database. The member list comes from the server
 * through a background task or, when the flag is false, holds only the current user at rank 1 with
 * 0 points. onCreateView binds the views and reads the arguments, onViewCreated gets the parent
 * activity and either reloads or reattaches the adapter kept in a field, and refreshView picks
 * between loading from the server and the single-row list. Tapping another member's row passes
 * that player to the hosting GroupsActivity.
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

public class GroupDetailFragment extends Fragment implements AdapterView.OnItemClickListener
{
    public static final String TAG = GroupDetailFragment.class.getSimpleName();
    /**
     * Set in onViewCreated; refreshView and the task use it, so they must not run before the view
     * has been created.
     */
    private MultipanelActivity parent = null;
    private TextView tv_groupName = null;
    private ListView lv_list = null;
    /**
     * Kept as a field across view recreation, for example when the fragment returns from the back
     * stack, so a filled list can be reattached without a new server request.
     */
    private RanklistAdapter adapter = null;
    /**
     * Stays -1 unless the group_id argument is present; getGroup is called with whatever value
     * this holds.
     */
    private int groupId = -1;
    /**
     * Defaults to true when the argument is missing; false shows only the current user instead of
     * loading from the server.
     */
    private boolean shouldLoadGroupRanklist = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("TipAndWin", "onCreateView() GroupDetailFragment entered...");
        View v = inflater.inflate( R.layout.group_detail_fragment, container, false);
        tv_groupName = (TextView) v.findViewById(R.id.tv_groupname);
        lv_list = (ListView) v.findViewById(R.id.lv_list);
        lv_list.setOnItemClickListener(this);
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // Bundle.
        Bundle extras = getArguments();
        if (extras.containsKey("group_id"))
        {
            this.groupId = extras.getInt("group_id");
        }

        if (extras.containsKey("should_load_group_ranklist"))
        {
            this.shouldLoadGroupRanklist = extras.getBoolean("should_load_group_ranklist");
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The cast expects a MultipanelActivity host, as in onResume of the create screen.
        parent = (MultipanelActivity) getActivity();
        parent.setTitle(parent.getDatabaseManager().getGroup(this.groupId).name);
        parent.setSelectedLeagueIcon();

        // A missing or empty adapter triggers a full refresh. Otherwise the cached ranking is
        // reattached and only the group name and own alias are read again from the database.
        if (adapter == null || adapter.getCount() == 0)
        {
            refreshView();
        }
        else
        {
            tv_groupName.setText(parent.getDatabaseManager().getGroup(this.groupId).name);
            adapter.setOwnAlias(parent.getDatabaseManager().getAlias());
            lv_list.setAdapter(adapter);
        }
    }

    /**
     * Lets the host find out which group is on screen.
     */
    public int getSelectedGroupId()
    {
        return this.groupId;
    }

    /**
     * Public so the host can force a reload; the group name is only set once the view exists.
     */
    public void refreshView()
    {
        if (tv_groupName != null)
        {
            tv_groupName.setText(parent.getDatabaseManager().getGroup(this.groupId).name);
        }

        if (this.shouldLoadGroupRanklist)
        {
            new GetGroupMemberTask().execute();
        }
        else
        {
            // A one-entry ranking with the own alias, 0 points and rank 1, built without
            // contacting the server.
            ArrayList<Player> onlyMe = new ArrayList<Player>();
            Player player = new Player(parent.getDatabaseManager().getAlias(), 0);
            player.rank = 1;
            onlyMe.add(player);
            adapter = new RanklistAdapter(parent, R.layout.row_ranklist, onlyMe);
            adapter.setOwnAlias(parent.getDatabaseManager().getAlias());
            lv_list.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
    {
        // A row whose alias equals the own alias does nothing. Any other player goes to
        // GroupsActivity, so clicks rely on that activity being the host.
        Player otherPlayer = this.adapter.getItem(position);
        if (otherPlayer != null)
        {
            if (!otherPlayer.alias.equals(parent.getDatabaseManager().getAlias()))
            {
                ((GroupsActivity) parent).showAlertDialogForChooseTipsOrProfile(otherPlayer);
            }

        }
    }

    /**
     * Loads the ranking for groupId in the current league and season. groupMember is filled in
     * doInBackground and only read in onPostExecute while success is still true.
     */
    private class GetGroupMemberTask extends AsyncTask<Void, Void, Void>
    {
        private String resultMsg = "";
        private boolean success = true;
        private ArrayList<Player> groupMember = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d("TipAndWin", "GetGroupMemberTask entered...");
            parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.loading_group_list));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
                data.add(new BasicNameValuePair("gruppen_id", String.valueOf(groupId)));
                // The league id comes from preferences, and the season id is looked up for that
                // same league, so both refer to one competition.
                data.add(new BasicNameValuePair("liga_id", String.valueOf(parent.getPreferenceManager()
                        .getCurrentLeague(parent))));
                data.add(new BasicNameValuePair("saison_id", String
                        .valueOf(parent.getDatabaseManager().getCurrentSeasonIdForLeague(
                                parent.getPreferenceManager().getCurrentLeague(parent)))));
                data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
                JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.LOAD_GROUP,
                        data);

                if (serverResponse != null)
                {
                    // As in group creation, only the first response object is read, and any
                    // non-zero success value counts as success.
                    int success = serverResponse.getJSONObject(0).getInt("success");
                    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");

                    if (success != 0)
                    {
                        this.groupMember = new ArrayList<Player>();
                        // Expected format of registriert_seit; a string in another format makes
                        // parseDateTime throw, and the catch turns that into a failed load.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                        // Each ranking entry becomes a Player built from its fields in constructor
                        // order. The rank is the position in the server's list plus one, so the
                        // server's order decides the ranks: the first entry gets rank 1 and the
                        // third gets rank 3.
                        for (int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("rangliste").length(); i++)
                        {
                            groupMember.add(new Player(serverResponse.getJSONObject(0).getJSONArray("rangliste")
                                    .getJSONObject(i).getString("alias"), serverResponse.getJSONObject(0)
                                    .getJSONArray("rangliste").getJSONObject(i).getInt("punkte"), formatter
                                    .parseDateTime(serverResponse.getJSONObject(0).getJSONArray("rangliste")
                                            .getJSONObject(i).getString("registriert_seit")), serverResponse
                                    .getJSONObject(0).getJSONArray("rangliste").getJSONObject(i)
                                    .getInt("getippte_spiele"), serverResponse.getJSONObject(0)
                                    .getJSONArray("rangliste").getJSONObject(i).getInt("resultat_richtig"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i)
                                            .getInt("tendenz_richtig"), serverResponse.getJSONObject(0)
                                            .getJSONArray("rangliste").getJSONObject(i).getInt("falsch_getippt"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i)
                                            .getInt("durchschnitt_pro_spieltag"), serverResponse.getJSONObject(0)
                                            .getJSONArray("rangliste").getJSONObject(i).getInt("tendenz"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i)
                                            .getInt("tipp_sichtbarkeit"), serverResponse.getJSONObject(0)
                                            .getJSONArray("rangliste").getJSONObject(i).getString("lieblings_spieler"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i)
                                            .getString("lieblings_verein"), serverResponse.getJSONObject(0)
                                            .getJSONArray("rangliste").getJSONObject(i).getString("lieblings_nation"),
                                    serverResponse.getJSONObject(0).getJSONArray("rangliste").getJSONObject(i)
                                            .getString("stadt"), serverResponse.getJSONObject(0)
                                            .getJSONArray("rangliste").getJSONObject(i).getString("land"), i + 1));
                        }
                    }
                    else
                    {
                        // Known server errors map to localized messages; anything else gets the
                        // general message, and all of them reach the catch below.
                        if (errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
                        {
                            throw new Exception(getString(R.string.error_authentication));
                        }
                        else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
                        {
                            throw new Exception(getString(R.string.error_select_server));
                        }
                        else
                        {
                            throw new Exception(getString(R.string.general_error));
                        }
                    }
                }
                else
                {
                    throw new Exception(getString(R.string.error_contacting_server));
                }
            }
            catch (Exception e)
            {
                // Any failure, including JSON parsing errors, ends here with success false and the
                // exception message kept for the toast.
                Log.d("TipAndWin", "Error in GetGroupMemberTask: " + e.getMessage());
                success = false;
                resultMsg = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            parent.dismissProgressDialog();
            // On success the new adapter replaces the field, so a later onViewCreated can reuse
            // it. On failure the message is shown and the list keeps whatever adapter it had.
            if (success)
            {
                adapter = new RanklistAdapter(parent, R.layout.row_ranklist, groupMember);
                adapter.setOwnAlias(parent.getDatabaseManager().getAlias());
                lv_list.setAdapter(adapter);
            }
            else
            {
                parent.showToast(resultMsg);
            }
        }
    }
}
