package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.widget.LinearLayout;

public class ProfileActivity extends MultipanelActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setIsTablet(((LinearLayout)findViewById(R.id.ll_fragments)) != null);
	}

	@Override
	public void onLeagueChanged(int leagueId)
	{
	}
}
