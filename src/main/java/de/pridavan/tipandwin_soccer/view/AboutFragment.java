/*
 * Shows the about layout and, on each resume, sets the host activity's title and hides the
 * selected-league icon on phones.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pridavan.tipandwin_soccer.util.Globals;

public class AboutFragment extends Fragment {
	
	public static final String TAG = AboutFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Globals.logTag, "onCreateView() AboutFragment entered...");
		return inflater.inflate(R.layout.about_fragment, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The cast requires the fragment to be hosted by a MultipanelActivity; any other host
		// throws ClassCastException here.
		parent = (MultipanelActivity) getActivity();
		parent.setTitle(getString(R.string.about_seanber_title));
		if (!parent.isTablet()) {
			parent.hideSelectedLeagueIcon();
		}
	}
	
}
