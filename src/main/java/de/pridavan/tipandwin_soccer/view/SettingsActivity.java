package de.pridavan.tipandwin_soccer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.League;

/**
 * Class for the SettingsActivity screen
 */
public class SettingsActivity extends MultipanelActivity
{
    // UI
    private AlertDialog alertDialogDelete = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("TipAndWin", "onCreate() SettingsActivity entered...");

        // Set layout depending on device size
        setIsTablet(((LinearLayout)findViewById(R.id.ll_fragments)) != null);

        // Get UI elements
        tv_header           = (TextView)findViewById(R.id.tv_header);
        iv_selectedLeague   = (ImageView)findViewById(R.id.iv_selected_league);

        // Show settings fragment
        showSettingsFragment();
    }

    @Override
    protected void onResume()
    {
        // Call parent
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Call parent
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // A confirmation dialog still shown goes with the screen, so its window does not leak
        if(alertDialogDelete != null && alertDialogDelete.isShowing())
            alertDialogDelete.dismiss();

        // Call parent
        super.onDestroy();
    }

    @Override
    public void onLeagueChanged(int newLeagueID)
    {
        // actually, not used in here
    }


    /** Shows the settings fragment by replacing the main fragment */
    public void showSettingsFragment()
    {
        // Show settings fragment
        Fragment settingsFragment = new SettingsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Add the fragment depending on screen width
        if(!isTablet())
            ft.replace(R.id.fl_fragment, settingsFragment, SettingsFragment.TAG);
        else
            ft.replace(R.id.fl_fragment1, settingsFragment, SettingsFragment.TAG);

        // Finish fragment transaction
        ft.commit();
    }


    public void onClick_goToFacebookSeanber(View v)
    {
        // Set the intent to throw into the internet
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pridavan_facebook)));

        // Check if intent can be handled, then start it...
        if(isIntentAvailable(browserIntent))
            startActivity(browserIntent);
        else
            showToast(getString(R.string.no_service_for_intent));
    }

    public void onClick_goToWebsite(View v)
    {
        // Set the intent to throw into the internet
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.seanber_website)));

        // Check if intent can be handled, then start it...
        if(isIntentAvailable(browserIntent))
            startActivity(browserIntent);
        else
            showToast(getString(R.string.no_service_for_intent));
    }

    public void onClick_writeMail(View v)
    {
        // Set the intent to send a message
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse(getString(R.string.seanber_email)));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.seanber_email) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.about_subject_email));

        // Check if intent can be handled, then start it...
        if(isIntentAvailable(emailIntent))
            startActivity(emailIntent);
        else
            showToast(getString(R.string.no_service_for_intent));
    }

    public void onClick_tipvisibility(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_tipVisibility();
    }

    public void onClick_notificationService(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_notificationService();
    }

    public void onClick_leagueAtAppstart(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_leagueAtAppstart();
    }

    public void onClick_addLeague(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_addLeague();
    }

    public void onClick_deleteLeague(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_deleteLeague();
    }

    public void onClick_deleteAccount(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_deleteAccount();
    }

    public void onClick_sendLog(View v)
    {
        // Get reference to the fragment first
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if(settingsFragment != null)
            settingsFragment.onClick_sendLog();
    }


    public void onClick_showAbout(View v)
    {
        // Show about fragment
        Fragment aboutFragment = new AboutFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Add the fragment depending on screen width
        if(!isTablet())
            ft.replace(R.id.fl_fragment, aboutFragment, AboutFragment.TAG);
        else
            ft.replace(R.id.fl_fragment2, aboutFragment, AboutFragment.TAG);

        // For small display add to backstack, too
        if(!isTablet())
            ft.addToBackStack(null);

        // Finish fragment transaction
        ft.commit();
    }

    public void onClick_showHelp(View v)
    {
        // Show help fragment
        Fragment helpFragment = new HelpFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Add the fragment depending on screen width
        if(!isTablet())
            ft.replace(R.id.fl_fragment, helpFragment, HelpFragment.TAG);
        else
            ft.replace(R.id.fl_fragment2, helpFragment, HelpFragment.TAG);

        // For small display add to backstack, too
        if(!isTablet())
            ft.addToBackStack(null);

        // Finish fragment transaction
        ft.commit();
    }


    public void showAlertDialogForDeleteLeague(final League league)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

        // Set message etc. for AlertDialog
        alertDialogBuilder.setTitle(getString(R.string.warning));
        alertDialogBuilder
                .setMessage(getString(R.string.settings_confirm_delete_league).replace("X", league.name))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener()
                        {public void onClick(DialogInterface dialog,int id)
                            {
                                // Get reference to the fragment first to start the DeleteLeague task
                                SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

                                if(settingsFragment != null)
                                    settingsFragment.onClick_confirmDeleteLeague(league);

                                // Close dialog
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()
                        {public void onClick(DialogInterface dialog,int id)
                            {
                                // Get reference to the fragment first to cancel the DeleteLeague task
                                SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
                                if(settingsFragment != null)
                                    settingsFragment.onClick_cancelDeleteLeague();

                                // Close dialog
                                dialog.dismiss();
                            }
                        });

        // Create and show AlertDialog
        alertDialogDelete =  alertDialogBuilder.create();
        alertDialogDelete.show();
    }


    public void showAlertDialogForDeleteAccount()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

        // Set message etc. for AlertDialog
        alertDialogBuilder.setTitle(getString(R.string.warning));
        alertDialogBuilder
                .setMessage(getString(R.string.settings_confirm_delete_account_dialog))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog,int id)
                {
                    // Get reference to the fragment first to confirm the account deletion
                    SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

                    if(settingsFragment != null)
                        settingsFragment.onClick_confirmDeleteAccount();

                    // Close dialog
                    dialog.dismiss();
                }
                })
                .setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog,int id)
                {
                    // Get reference to the fragment first to cancel the account deletion
                    SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

                    if(settingsFragment != null)
                        settingsFragment.onClick_cancelDeleteAccount();

                    // Close dialog
                    dialog.dismiss();
                }
                });

        // Create and show AlertDialog
        alertDialogDelete =  alertDialogBuilder.create();
        alertDialogDelete.show();
    }
}
