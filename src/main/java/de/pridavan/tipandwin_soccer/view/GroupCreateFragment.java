/*
 * Lets the user create a betting group. A form with a name, password, confirmation and a
 * public/private spinner is validated, sent to the server in a background task, and on success the
 * new group is stored locally before the screen moves on. The spinner listener toggles the
 * password fields and isGroupValid gates onClick_doCreateGroup. CreateGroupTask reads the form in
 * onPreExecute on the UI thread, posts the request in doInBackground and updates the UI in
 * onPostExecute. The parent activity reference is set in onResume and used by validation and by
 * every task phase, so those steps rely on onResume having run first.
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
import android.widget.EditText;
import android.widget.Spinner;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.model.Group;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class GroupCreateFragment extends Fragment
{
    public static final String TAG = GroupCreateFragment.class.getSimpleName();
    /**
     * Host activity, assigned in onResume and null until then; isGroupValid and CreateGroupTask
     * both go through it for toasts, dialogs, the database and the server.
     */
    private MultipanelActivity parent = null;

    private EditText et_groupName = null;
    private EditText et_groupPassword = null;
    private EditText et_groupPasswordConfirmation = null;
    private Spinner sp_groupPublicPrivate = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("TipAndWin", "onCreateView() GroupCreateFragment entered...");
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view itself.
        View v = inflater.inflate( R.layout.group_create_fragment, container, false);
        et_groupName = (EditText) v.findViewById(R.id.et_group_name);
        et_groupPassword = (EditText) v.findViewById(R.id.et_group_password);
        et_groupPasswordConfirmation = (EditText) v.findViewById(R.id.et_group_password_repeat);
        sp_groupPublicPrivate = (Spinner) v.findViewById(R.id.sp_group_public_private);
        // Position 0 disables both password fields and any other position enables them;
        // isGroupValid only checks the passwords when position 1 is selected.
        sp_groupPublicPrivate.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                if (position == 0)
                {
                    et_groupPassword.setEnabled(false);
                    et_groupPasswordConfirmation.setEnabled(false);
                }
                else
                {
                    et_groupPassword.setEnabled(true);
                    et_groupPasswordConfirmation.setEnabled(true);
                }
            }

            // With nothing selected, the password fields keep whatever enabled state they had.
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        return v;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The cast expects the hosting activity to be a MultipanelActivity; any other host throws
        // ClassCastException here.
        parent = (MultipanelActivity) getActivity();
        parent.setTitle(getString(R.string.group_create));
        // The league icon is hidden on phones only; on tablets it is left as it is.
        if (!parent.isTablet())
        {
            parent.hideSelectedLeagueIcon();
        }
    }

    /**
     * Shows a toast for the first failing rule only and returns false: a name shorter than 3
     * characters, then for position 1 an empty password, then a confirmation that differs.
     * Example: the name "ab" fails at once and the passwords are never checked.
     */
    private boolean isGroupValid()
    {
        boolean groupValid = true;
        String groupName = et_groupName.getText().toString().trim();
        String groupPassword = et_groupPassword.getText().toString().trim();
        String groupPasswordConfirmation = et_groupPasswordConfirmation.getText().toString().trim();
        int kind = sp_groupPublicPrivate.getSelectedItemPosition();

        // The length is taken after trimming, so "  ab  " counts as 2 characters and is rejected.
        if (groupName == null || groupName.length() < 3)
        {
            parent.showToast(getString(R.string.group_no_name));
            groupValid = false;
        }
        else if (kind == 1)
        {
            // A password of only spaces trims to empty and is rejected here.
            if (groupPassword == null || groupPassword.equals(""))
            {
                parent.showToast(getString(R.string.group_no_password));
                groupValid = false;
            }
            else if (groupPasswordConfirmation == null || !groupPassword.equals(groupPasswordConfirmation))
            {
                parent.showToast(getString(R.string.group_password_not_equals_password_confirm));
                groupValid = false;
            }
        }

        return groupValid;
    }

    /**
     * No listener is registered for this in the fragment, so it is called from outside. A new task
     * is created on each call because an AsyncTask instance can run only once.
     */
    public void onClick_doCreateGroup()
    {
        if (isGroupValid())
        {
            new CreateGroupTask().execute();
        }
    }

    /**
     * The inputs are copied into fields in onPreExecute, so doInBackground never reads views off
     * the UI thread; success and resultMsg carry the outcome to onPostExecute.
     */
    private class CreateGroupTask extends AsyncTask<Void, Void, Void>
    {
        private String resultMsg = "";
        private boolean success = true;
        private int groupId = -1;
        private String groupName = null;
        private String password = null;
        private int kind = -1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d("TipAndWin", "CreateGroupTask entered...");

            // Read again here on the UI thread rather than taken from isGroupValid, just before
            // the background work starts.
            this.groupName = et_groupName.getText().toString().trim();
            this.password = et_groupPassword.getText().toString().trim();
            this.kind = sp_groupPublicPrivate.getSelectedItemPosition();

            // Spinner position 1 maps to kind 0, every other position to kind 1
            if (this.kind == 1)
            {
                this.kind = 0;
            }
            else
            {
                this.kind = 1;
            }

            // The dialog stays up until onPostExecute dismisses it, which happens on both the
            // success and the failure paths.
            parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.group_creating_group));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Parameters use the server's field names; alias and key are read from the local
                // database manager.
                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
                data.add(new BasicNameValuePair("name", this.groupName));
                // For kind 1 the password is sent as entered; for kind 0 (spinner position 1) its
                // SHA-256 digest from Encrypt is sent instead.
                if (this.kind == 1)
                {
                    data.add(new BasicNameValuePair("passwort", this.password));
                }
                else
                {
                    data.add(new BasicNameValuePair("passwort", Encrypt.sha256(this.password)));
                }
                data.add(new BasicNameValuePair("art", String.valueOf(this.kind)));
                data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));

                // A null response is treated as a failure to reach the server.
                JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.CREATE_GROUP, data);

                if (serverResponse != null)
                {
                    // Only the first object of the response array is read. Any non-zero success
                    // value counts as success, and gruppen_id becomes the id of the new group.
                    int success = serverResponse.getJSONObject(0).getInt("success");
                    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
                    if (success != 0)
                    {
                        this.groupId = serverResponse.getJSONObject(0).getInt("gruppen_id");
                        this.resultMsg = getString(R.string.group_create_successful);
                    }
                    else
                    {
                        // Each known server error string becomes a localized message by throwing
                        // it; the catch below stores it in resultMsg, and unknown errors get the
                        // general message.
                        if (errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
                        {
                            throw new Exception(getString(R.string.error_authentication));
                        }
                        else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.DATA_INVALID_FORMAT.toString()))
                        {
                            throw new Exception(getString(R.string.error_data_invalid_format));
                        }
                        else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString()))
                        {
                            throw new Exception(getString(R.string.error_insert_into_server));
                        }
                        else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.DUPLICATE_GROUP.toString()))
                        {
                            throw new Exception(getString(R.string.error_group_create_duplicate_group));
                        }
                        else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.ERROR_ADDING_PLAYER_TO_GROUP.toString()))
                        {
                            throw new Exception(getString(R.string.error_group_adding_player));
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
                // JSON errors, such as a missing key or an empty response array, are caught here
                // too and mark the task as failed.
                Log.d("TipAndWin", "Error in CreateGroupTask: " + e.getMessage());
                success = false;
                resultMsg = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismissed first, so the progress dialog is closed whichever branch follows.
            parent.dismissProgressDialog();
            if (!success)
            {
                // An empty message falls back to the general error text.
                if (!resultMsg.equals(""))
                {
                    parent.showToast(resultMsg);
                }
                else
                {
                    parent.showToast(getString(R.string.general_error));
                }
            }
            else
            {
                if (resultMsg.equals(ServerManager.SERVER_RESPONSE.ERROR_ADDING_PLAYER_TO_GROUP.toString()))
                {
                    parent.showToast(resultMsg);
                }
                else
                {
                    // The group is built from the id returned by the server and the name and kind
                    // captured in onPreExecute, then saved in the local database.
                    Group createdGroup = new Group(this.groupId, this.groupName, this.kind);
                    boolean addGroupSuccess = parent.getDatabaseManager().addGroup(createdGroup);

                    // If the local insert fails, an error is shown and this screen stays open. On
                    // a tablet the group list is refreshed and the new group's detail is opened
                    // with ranklist loading turned off, which relies on the host being a
                    // GroupsActivity.
                    if (!addGroupSuccess)
                    {
                        resultMsg = getString(R.string.error_adding_group_client);
                        parent.showToast(resultMsg);
                    }
                    else if (parent.isTablet())
                    {
                        ((GroupsActivity) parent).refreshGroupsFragment();
                        ((GroupsActivity) parent).showGroupDetailFragment(createdGroup.id, false);
                    }
                    else
                    {
                        // On phones this create screen is popped off the back stack, which returns
                        // to the previous fragment.
                        parent.getSupportFragmentManager().popBackStack();
                    }
                }
            }
        }
    }
}
