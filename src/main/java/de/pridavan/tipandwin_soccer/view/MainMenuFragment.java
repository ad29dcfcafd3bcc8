/*
 * Shows the main menu layout and, on each resume, sets the app title and the host's header icons.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainMenuFragment extends Fragment
{
	public static final String TAG = MainMenuFragment.class.getSimpleName();

	private MultipanelActivity parent = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() MainMenuFragment entered...");

		// inflate the layout for this fragment
		return inflater.inflate(R.layout.main_menu_fragment, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.parent = (MultipanelActivity)getActivity();
		this.parent.setTitle(this.getString(R.string.app_name));

		// With a stored player, the share, selected-league and, when needed, new-info icons are
		// shown; without one, the league, share and social icons are hidden.
		if(this.parent.getDatabaseManager().playerExists())
		{
			this.parent.showShareIcon();
			this.parent.setSelectedLeagueIcon();
			this.parent.showNewInfosIconIfNeeded();
		}
		else
		{
			this.parent.hideSelectedLeagueIcon();
			this.parent.hideShareIcon();
			this.parent.hideSocialIcons();
		}
	}
}
