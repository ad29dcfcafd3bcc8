package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the player's own profile, or with the extras of GroupsActivity and
 * RanklistStatisticsActivity (alias, lieblings_spieler, ...) the profile of another player.
 */
public class ProfileActivity extends MultipanelActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("TipAndWin", "onCreate() ProfileActivity entered...");

		setIsTablet(((LinearLayout)findViewById(R.id.ll_fragments)) != null);

		//Set header and icons
		this.tv_header = ((TextView)findViewById(R.id.tv_header));
		this.iv_selectedLeague = (ImageView)findViewById(R.id.iv_selected_league);

		// With the extras of another player show his profile, otherwise the own one
		Bundle extras = getIntent().getExtras();
		Fragment profileFragment;
		String tag;
		if (extras != null && extras.containsKey("alias"))
		{
			profileFragment = new ProfileOtherUserFragment();
			profileFragment.setArguments(extras);
			tag = ProfileOtherUserFragment.TAG;
		}
		else
		{
			profileFragment = new ProfileFragment();
			tag = ProfileFragment.TAG;
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(!isTablet())
			ft.replace(R.id.fl_fragment, profileFragment, tag);
		else
			ft.replace(R.id.fl_fragment1, profileFragment, tag);
		ft.commit();
	}

	@Override
	public void onLeagueChanged(int leagueId)
	{
		// the profile does not depend on the league
	}

	/**
	 * A profile field was tapped: its tag is the database column, its text the new value
	 * 
	 * @param v
	 */
	public void onClick_changeProfileField(View v)
	{
		ProfileFragment profileFragment = (ProfileFragment)getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
		if (profileFragment != null)
			profileFragment.onClick_doProfileChange((String)v.getTag(), ((EditText)v).getText().toString());
	}

	/**
	 * The profile image was tapped
	 * 
	 * @param v
	 */
	public void onClick_changeProfileImage(View v)
	{
		ProfileFragment profileFragment = (ProfileFragment)getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
		if (profileFragment != null)
			profileFragment.onClick_changeProfileImage();
	}
}
