/*
 * Shows the league table fragment, in fl_fragment on a phone and in fl_fragment1 on a tablet, as
 * onCreate decides from the layout. Each resume replaces the table with a newly made
 * LeagueTableFragment. A league change refreshes the current fragment, which is found by its tag.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LeagueTableActivity extends MultipanelActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        Log.d("TipAndWin", "onCreate() LeagueTableActivity entered...");
        
        setIsTablet((LinearLayout)findViewById(R.id.ll_fragments) != null);

        //Set header and icons
        this.tv_header = (TextView)findViewById(R.id.tv_header);
        this.iv_selectedLeague = (ImageView)findViewById(R.id.iv_selected_league);
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // This runs after super.onResume, so every return to the activity commits a fresh fragment
        // in place of the old one.
        showLeagueTableFragment();
    }

    @Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onLeagueChanged(int leagueId)
	{
		// The lookup returns null when no table fragment has been added yet, and the change is
		// then ignored.
		LeagueTableFragment leagueTableFragment = (LeagueTableFragment)getSupportFragmentManager().findFragmentByTag(LeagueTableFragment.TAG); 
		 if (leagueTableFragment != null) 
		 {
			leagueTableFragment.refreshView();
		 }
		
	}

	private void showLeagueTableFragment()
	{
		//show LeagueTableFragment
        Fragment leagueTableFragment = new LeagueTableFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(!isTablet())
        {
            ft.replace(R.id.fl_fragment, leagueTableFragment, LeagueTableFragment.TAG);
        }
        else
        {
        	ft.replace(R.id.fl_fragment1, leagueTableFragment, LeagueTableFragment.TAG);
        }
        ft.commit();
	}
}
