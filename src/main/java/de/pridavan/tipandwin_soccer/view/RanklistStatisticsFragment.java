/*
 * Builds the tabbed container for the ranklist and statistics screen. onCreateView inflates the
 * layout and keeps its FragmentTabHost. onViewCreated then wires that host to the activity's
 * support fragment manager and registers four tabs, each bound to a fragment class that the host
 * creates when the tab is selected. The hosting activity is cast to MultipanelActivity, so this
 * fragment works only inside such an activity.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RanklistStatisticsFragment extends Fragment {
	
	public static final String TAG = RanklistStatisticsFragment.class.getSimpleName();
	
	/*
	 * FragmentTabHost setup with tagIds.
	 * 
	 * FragmentTabHost also holds the fragments.
	 */
	public static final String TAB_1 = "my_statistics";
	/**
	 * The host identifies tabs by these strings. The activity finds the tab fragments by their TAG
	 * constants instead.
	 */
	public static final String TAB_2 = "top_100";
	public static final String TAB_3 = "top_weekly";
	public static final String TAB_4 = "my_position";
	
	private MultipanelActivity parent = null;
	private FragmentTabHost tabHost = null;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
        Log.d("TipAndWin", "onCreateView() RanklistStatisticsFragment entered...");
        
        //Inflate layout containing the FragmentTabHost
        View v = inflater.inflate(R.layout.ranklist_statistics_fragment, container, false);
        
        tabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost); 
        
        return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
        parent = (MultipanelActivity) getActivity();
        parent.setTitle(getString(R.string.ranklist_statistics_head_smartphone));
        
	    // setup has to run before any addTab call. It uses the activity's fragment manager, so the
	    // tab fragments attach to the activity and reach its onAttachFragment callback.
	    tabHost.setup(parent.getApplicationContext(), parent.getSupportFragmentManager(), android.R.id.tabcontent);
	    
	    //FragmentTabHost also holds the fragments.
	    tabHost.addTab(tabHost.newTabSpec(TAB_1).setIndicator(getString(R.string.my_statistics)),
	            MyStatisticsFragment.class, null);
	    
	    tabHost.addTab(tabHost.newTabSpec(TAB_2).setIndicator(getString(R.string.ranklist_top_100)),
	            RanklistTop100Fragment.class, null);
	    
	    tabHost.addTab(tabHost.newTabSpec(TAB_3).setIndicator(getString(R.string.ranklist_top_weekly)),
	            RanklistWeeklyFragment.class, null);
	    
	    tabHost.addTab(tabHost.newTabSpec(TAB_4).setIndicator(getString(R.string.ranklist_my_position)),
	            RanklistMyPositionFragment.class, null);	    
		
	}

	/**
	 * Resets title of actionbar (single pane)
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// parent is assigned only in onViewCreated, so this check prevents a NullPointerException
		// if onResume runs before it is set.
		if (parent != null) 
			parent.setTitle(getString(R.string.ranklist_statistics_head_smartphone));
	}
}
