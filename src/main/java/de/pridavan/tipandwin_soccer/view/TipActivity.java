package de.pridavan.tipandwin_soccer.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Team;

public class TipActivity extends MultipanelActivity
{
    // Constants
    public static final String EXTRA_MATCH_ID = "match_id";
    public static final String EXTRA_TEAM1_ID = "team1_id";
    public static final String EXTRA_TEAM2_ID = "team2_id";
    public static final String EXTRA_TEAM1_NAME = "team1_name";
    public static final String EXTRA_TEAM2_NAME = "team2_name";
    public static final String EXTRA_IS_ADMIN = "is_admin";

    // Logic
    public boolean isAdmin = false;

    // Mini challenge
    private int clickedTitleCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("TipAndWin", "onCreate() TipActivity entered...");

        // Set layout depending on device size
        setIsTablet(((LinearLayout)findViewById(R.id.ll_fragments)) != null);

        // Get UI elements
        tv_header           = (TextView)findViewById(R.id.tv_header);
        iv_selectedLeague   = (ImageView)findViewById(R.id.iv_selected_league);

        // Check for extras
        if(getIntent() != null)
        {
            Bundle extras = getIntent().getExtras();

            if(extras != null)
            {
                if(extras.containsKey(EXTRA_IS_ADMIN))
                    isAdmin = true;
            }
        }


        // Add the TipFragment
        if(isTablet())
        {
            Fragment tipFragment = new TipFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment1, tipFragment, TipFragment.TAG);
            ft.commit();

            // Add empty TipDetailFragment subgrind
            Fragment tipDetailFragment = new TipDetailFragment();
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment2, tipDetailFragment, TipDetailFragment.TAG);
            ft.commit();
        }
        else
        {
            Fragment tipFragment = new TipFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment, tipFragment, TipFragment.TAG);
            ft.commit();
        }

        // Set league icon on tablet
        if(isTablet())
            setSelectedLeagueIcon();


        // Mini challenge...
        if((getDatabaseManager().getAlias().equals("admin_one") && getDatabaseManager().getHometown().equals("Townville")) ||
           (getDatabaseManager().getAlias().equals("admin_two") && getDatabaseManager().getHometown().equals("Harborton")) ||
           (getDatabaseManager().getAlias().equals("JenkinsTest") && getDatabaseManager().getHometown().equals("Hillbrook")))
        {
            if(tv_header != null)
            {
                tv_header.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Increment count
                        clickedTitleCount++;
                    }
                });

                tv_header.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        if(clickedTitleCount >= 3)
                        {
                            // Clicks completed, restart this activity in admin mode
                            Intent intent = new Intent(getApplicationContext(), TipActivity.class);
                            intent.putExtra(EXTRA_IS_ADMIN, true);
                            startActivity(intent);

                            finish();
                        }

                        return true;
                    }
                });
            }
        }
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


    /** Event method for TipFragment */
    public void onClick_uploadResults(View v)
    {
        // Get reference to the fragment first
        TipFragment tipFragment = (TipFragment)getSupportFragmentManager().findFragmentByTag(TipFragment.TAG);

        // Call method
        if(tipFragment != null)
            tipFragment.onClick_uploadResults();
    }

    public void onClick_uploadTips(View v)
    {
        // Get reference to the fragment first
        TipFragment tipFragment = (TipFragment)getSupportFragmentManager().findFragmentByTag(TipFragment.TAG);

        // Call method
        if(tipFragment != null)
            tipFragment.onClick_uploadTips();
    }


    @Override
    public void onLeagueChanged(int newLeagueID)
    {
        // Get reference to the fragment first
        TipFragment tipFragment = (TipFragment)getSupportFragmentManager().findFragmentByTag(TipFragment.TAG);

        // Refresh view
        if(tipFragment != null)
            tipFragment.refreshView(true);

        // Get reference to the fragment first
        TipDetailFragment tipDetailFragment = (TipDetailFragment)getSupportFragmentManager().findFragmentByTag(TipDetailFragment.TAG);

        // Refresh view
        if(tipDetailFragment != null)
            tipDetailFragment.refreshView(null, null, 0);
    }


    /** Displays the tips for a selected match: on tablets the existing TipDetailFragment is updated,
     * on smaller screens a new Fragment is shown */
    public void showTipDetailFragment(Team team1, Team team2, int matchID)
    {
        // Check if it's a tablet
        if(isTablet())
        {
            // Just update the TipDetailFragment to show fitting values for team1 versus team2
            // Get reference to the fragment first
            TipDetailFragment tipDetailFragment = (TipDetailFragment)getSupportFragmentManager().findFragmentByTag(TipDetailFragment.TAG);

            // Refresh the fragment to display tips
            if(tipDetailFragment != null)
                tipDetailFragment.refreshView(team1, team2, matchID);
        }
        else
        {
            // New TipDetailFragment will be started and added to the backstack
            TipDetailFragment tipDetailFragment = new TipDetailFragment();

            Bundle extras = new Bundle();
            extras.putInt(EXTRA_MATCH_ID, matchID);
            extras.putInt(EXTRA_TEAM1_ID, team1.id);
            extras.putInt(EXTRA_TEAM2_ID, team2.id);
            extras.putString(EXTRA_TEAM1_NAME, team1.name);
            extras.putString(EXTRA_TEAM2_NAME, team2.name);

            tipDetailFragment.setArguments(extras);

            // Start the new fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment, tipDetailFragment, TipDetailFragment.TAG);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
