package de.pridavan.tipandwin_soccer.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.model.Player;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Hosts the ranklist and statistics tabs and handles clicks on ranklist rows. On tablets a second
 * pane, fl_fragment2, shows details such as a profile, matchday tips or a chart. On smartphones
 * those details open in separate activities.
 */
public class RanklistStatisticsActivity extends MultipanelActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Kept as a field so the button listeners can dismiss the dialog. It is assigned just before
	 * show(), so it is never null when a button is clicked.
	 */
	private AlertDialog alertDialogTipsOrProfile = null;
	
	/**
	 * Filled in onAttachFragment: fragment1 is MyStatisticsFragment, fragment2
	 * RanklistTop100Fragment, fragment3 RanklistWeeklyFragment and fragment4
	 * RanklistMyPositionFragment. Each stays null until its tab has been attached.
	 */
	private Fragment fragment1 = null;
	private Fragment fragment2 = null;
	private Fragment fragment3 = null;
	private Fragment fragment4 = null;
	/**
	 * Null until a tab fragment calls setActiveFragmentTag. onLeagueChanged and onItemClick call
	 * equals() on it, so they must not run before that.
	 */
	private String activeFragmentTag = null;
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TipAndWin", "onCreate() RanklistStatisticsActivity entered...");
		
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/	
		setIsTablet((LinearLayout) findViewById(R.id.ll_fragments) != null);
		
		tv_header = (TextView) findViewById(R.id.tv_header);	
		iv_selectedLeague = (ImageView) findViewById(R.id.iv_selected_league);
		
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/	
		
		showRanklistStatisticsFragment();
		
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/	
		if (isTablet()) {
			// Fragment is loaded when user picks a player from ranklist.
			Fragment profileOtherUserFragment = new ProfileOtherUserFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Without arguments the detail pane starts as an empty profile.
			ft.replace(R.id.fl_fragment2, profileOtherUserFragment, ProfileOtherUserFragment.TAG);
			ft.commit();
		}
			
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/	
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		setSelectedLeagueIcon();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		MatchdayDetailFragment matchdayDetailsFragment = (MatchdayDetailFragment) getSupportFragmentManager().findFragmentByTag(MatchdayDetailFragment.TAG);
		
		// The matchday detail is the only transaction here added with addToBackStack, so popping
		// returns to the detail fragment it replaced.
		if (isTablet() && matchdayDetailsFragment != null) { 
			getSupportFragmentManager().popBackStack();	//Jump back to the previous detail fragment
		}
		else
			super.onBackPressed();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		
		// Fragments are matched by simple class name against their TAG. This works only while each
		// TAG equals getSimpleName(), as RanklistTop100Fragment defines it.
		if (fragment.getClass().getSimpleName().equals(MyStatisticsFragment.TAG))
	        fragment1 = fragment;
	    else if (fragment.getClass().getSimpleName().equals(RanklistTop100Fragment.TAG))
	        fragment2 = fragment;
	    else if (fragment.getClass().getSimpleName().equals(RanklistWeeklyFragment.TAG))
	        fragment3 = fragment;
	    else if (fragment.getClass().getSimpleName().equals(RanklistMyPositionFragment.TAG))
	        fragment4 = fragment;
	}
	
	@Override
	protected void onDestroy() {
		// Drops the references so the tab fragments are not held beyond the activity.
		fragment1 = null;
		fragment2 = null;
		fragment3 = null;
		fragment4 = null;
		super.onDestroy();
	}
	
	/**
	 * Sets active fragment. activeFragmentTag is used in onLeagueChanged().
	 * @param tag tag of active fragment
	 */
	public void setActiveFragmentTag(String tag) {
		this.activeFragmentTag = tag;
		
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/	
		if (isTablet()) {  // Clear/refresh detail view of this fragment			
			PointsProgressionFragment progression = (PointsProgressionFragment) getSupportFragmentManager().findFragmentByTag(PointsProgressionFragment.TAG);
			PointsPerMatchdayFragment perMatchday = (PointsPerMatchdayFragment) getSupportFragmentManager().findFragmentByTag(PointsPerMatchdayFragment.TAG);
			
			// A chart in the detail pane belongs to the previous tab, so it is replaced by an
			// empty profile.
			if (progression != null || perMatchday != null) {
				/* PointsProgressionFragment or PointsPerMatchdayFragment is shown and new fragment is selected.
				 * Load ProfileOtherUserFragment instead.
				 */
				showProfileOtherUserFragment(null);
			}
			else {
				ProfileOtherUserFragment profileOtherUserFragment = (ProfileOtherUserFragment) getSupportFragmentManager().findFragmentByTag(ProfileOtherUserFragment.TAG);
				
				// The tag must not be null. The flag tells clearView whether the statistics tab or
				// a ranklist tab is active.
				if (tag.equals(MyStatisticsFragment.TAG)) {
					if (profileOtherUserFragment != null)
						profileOtherUserFragment.clearView(true);
				}
				else {
					if (profileOtherUserFragment != null)
						profileOtherUserFragment.clearView(false);
				}
			}
		}
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/	
	}
	
	/**
	 * Loads MatchdayDetailFragment into the detail placeholder.
	 * @param matchday Matchday which details should be shown
	 * @param otherPlayer Name of alias whose tips are shown. If null tips of logged in player are shown.
	 */
	public void showMatchdayDetailFragment(Matchday matchday, String otherPlayer) {
		// Bundle is used to transfer parameters to MatchdayDetailFragment
		Bundle extras = new Bundle();
		// The matchday must not be null.
		extras.putInt("matchday_id", matchday.id);
		
		if (otherPlayer != null) {
			extras.putString("other_player", otherPlayer);
		}
		
		Fragment matchdayDetailFragment = new MatchdayDetailFragment();
		matchdayDetailFragment.setArguments(extras);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_fragment2, matchdayDetailFragment, MatchdayDetailFragment.TAG);
		// On the back stack, so onBackPressed can return to the previous detail.
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Used on tablets and may start ProfileActivity (Smartphones).
	 * Used to show the profile of other player for active league.
	 * @param otherPlayer player which profile should be shown
	 */
	private void showProfileOtherUserFragment(Player otherPlayer) {
		
		// Display format: two-digit day and month, four-digit year, then 24-hour time.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
				
		if (isTablet()) {
			
			ProfileOtherUserFragment profileOtherUserFragment = (ProfileOtherUserFragment) getSupportFragmentManager().findFragmentByTag(ProfileOtherUserFragment.TAG);
			
			if (profileOtherUserFragment != null) {  // Fragment is already shown, just refresh it			
				// otherPlayer may be null here when called from setActiveFragmentTag.
				profileOtherUserFragment.refreshView(otherPlayer);
			}
			else {  // Create ProfileOtherUserFragment
				profileOtherUserFragment = new ProfileOtherUserFragment();
				
				if (otherPlayer != null) {  // Otherwise empty profile screen is shown
					Bundle arguments = new Bundle();
					arguments.putString("alias", otherPlayer.alias);
					arguments.putString("lieblings_spieler", otherPlayer.favPlayer);
					arguments.putString("lieblings_team", otherPlayer.favTeam);
					arguments.putString("lieblings_nation", otherPlayer.favNation);
					arguments.putString("land", otherPlayer.homeLand);
					arguments.putString("stadt", otherPlayer.homeTown);
					arguments.putString("registriert_seit", otherPlayer.registeredSince.toString(formatter));
					
					// Bundle is used to transfer parameters to ProfileOtherUserFragment
					profileOtherUserFragment.setArguments(arguments);
				}
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fl_fragment2, profileOtherUserFragment, ProfileOtherUserFragment.TAG);
				ft.commit();
			}
		}
		else {  // Smartphone
			
			// Dereferences otherPlayer without a check. The only null call, from
			// setActiveFragmentTag, happens on tablets, so callers must pass a player on
			// smartphones.
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("alias", otherPlayer.alias);
			intent.putExtra("lieblings_spieler", otherPlayer.favPlayer);
			intent.putExtra("lieblings_team", otherPlayer.favTeam);
			intent.putExtra("lieblings_nation", otherPlayer.favNation);
			intent.putExtra("land", otherPlayer.homeLand);
			intent.putExtra("stadt", otherPlayer.homeTown);
			intent.putExtra("registriert_seit", otherPlayer.registeredSince.toString(formatter));
			startActivity(intent);
		}
	}
	
	/**
	 * Reloads displayed data if active league has changed.
	 * @param leagueId Id of league which is set as currently active league
	 */
	@Override
	public void onLeagueChanged(int leagueId) {
		// Passed to the new profile fragment so it knows whether the statistics tab is active.
		boolean isMyStatistics = false;
		
		//Show league related data of active fragment
		if (fragment2 != null && this.activeFragmentTag.equals(RanklistTop100Fragment.TAG))
			((RanklistTop100Fragment) fragment2).refreshView();
		else if (fragment3 != null && this.activeFragmentTag.equals(RanklistWeeklyFragment.TAG))
			((RanklistWeeklyFragment) fragment3).refreshView();
		else if (fragment4 != null && this.activeFragmentTag.equals(RanklistMyPositionFragment.TAG)) {
			((RanklistMyPositionFragment) fragment4).resetIndexes();
			((RanklistMyPositionFragment) fragment4).refreshView();
		}
		else if (fragment1 != null && this.activeFragmentTag.equals(MyStatisticsFragment.TAG)) {
			((MyStatisticsFragment) fragment1).refreshView();
			isMyStatistics = true;
		}
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/	
		if (isTablet()) {
			PointsProgressionFragment progressionFragment = (PointsProgressionFragment) getSupportFragmentManager().findFragmentByTag(PointsProgressionFragment.TAG);
			PointsPerMatchdayFragment pointsPerMatchdayFragment = (PointsPerMatchdayFragment) getSupportFragmentManager().findFragmentByTag(PointsPerMatchdayFragment.TAG);
			
			// Without a chart, a fresh profile fragment replaces the pane and discards any player
			// shown. Otherwise the visible chart reloads for the new league.
			if (progressionFragment == null && pointsPerMatchdayFragment == null) {
				// Load default fragment for detail view
				Fragment profileOtherUserFragment = new ProfileOtherUserFragment();
				Bundle arguments = new Bundle();
				arguments.putBoolean("my_statistics", isMyStatistics);
				profileOtherUserFragment.setArguments(arguments);
				
				// Load fragment...
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fl_fragment2, profileOtherUserFragment, ProfileOtherUserFragment.TAG);
				ft.commit();
			}
			else if (progressionFragment != null)
				progressionFragment.refreshView();
			else if (pointsPerMatchdayFragment != null)
				pointsPerMatchdayFragment.refreshView();
		}
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/
	}
	
	/**
	 * Loads RanklistStatisticsFragment. The placeholder which is used for loading differs for Smartphone and Tablets.
	 */
	public void showRanklistStatisticsFragment() {
		// Load fragment for both smartphone and tablet
		Fragment ranklistStatisticsFragment = new RanklistStatisticsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/
		if (!isTablet()) {  // We got a smartphone layout here
			// The single-pane layout has fl_fragment; the tablet layout uses fl_fragment1 for the
			// list pane.
			ft.replace(R.id.fl_fragment, ranklistStatisticsFragment, RanklistStatisticsFragment.TAG);
		}
		else {  // We got a tablet layout here
			ft.replace(R.id.fl_fragment1, ranklistStatisticsFragment, RanklistStatisticsFragment.TAG);
		}
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/
		
		ft.commit();
	}
	
	/**
	 * Loads PointsProgressionFragment for Tablets. Starts ChartActivity for Smartphones (Landscape).
	 */
	public void showPointsProgressionFragment() {
		
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/
		if (isTablet()) { 
			// Load fragment for Tablets
			Fragment pointsProgressionFragment = new PointsProgressionFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment2, pointsProgressionFragment, PointsProgressionFragment.TAG);
			ft.commit();
		}
		else { 
			// Start activity for Smartphones (Landscape).
			// This activity will load the PointsProgressionFragment.
			Intent intent = new Intent(this, ChartActivity.class);
			// Tells ChartActivity which chart to load: true means points progression, false means
			// points per matchday.
			intent.putExtra("is_points_progress", true);
			startActivity(intent);
		}
		
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/
	}

	/**
	 * Loads PointsPerMatchdayFragment for Tablets. Starts ChartActivity for Smartphones (Landscape).
	 */
	public void showPointsPerMatchdayFragment() {
			
		/*************************************
		 *  !!! TABLET LAYOUT : BEGIN !!!
		 *************************************/
		if (isTablet()) { 
			// Load fragment for Tablets
			Fragment pointsPerMatchdayFragment = new PointsPerMatchdayFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment2, pointsPerMatchdayFragment, PointsPerMatchdayFragment.TAG);
			ft.commit();
		}
		else { 
			// Start activity for Smartphones (Landscape).
			// This activity will load the PointsPerMatchdayFragment.
			Intent intent = new Intent(this, ChartActivity.class);
			intent.putExtra("is_points_progress", false);
			startActivity(intent);
		}
		
		/*************************************
		 *  !!! TABLET LAYOUT : END !!!
		 *************************************/
	}
	
	protected void showAlertDialogForChooseTipsOrProfile(final Player otherPlayer) {
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.choose_tips_or_profile_dialog, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(otherPlayer.alias);
		builder.setView(dialoglayout);
		builder.setCancelable(true);
		
		// Only the value 2 enables the tips button; any other value leaves it disabled.
		if (otherPlayer.tipVisibility != 2) {
			dialoglayout.findViewById(R.id.btn_tips_other_player).setClickable(false);
			dialoglayout.findViewById(R.id.btn_tips_other_player).setEnabled(false);
		}
		else {  // Tips will be shown if other player activates option "Tipps anzeigen" for himself
			dialoglayout.findViewById(R.id.btn_tips_other_player).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialogTipsOrProfile.dismiss();
					
					/*************************************
					 *  !!! TABLET LAYOUT : BEGIN !!!
					 *************************************/
					if (isTablet()) { 
						// Load fragment for Tablets
						Fragment matchdaysFragment = new MatchdaysFragment();
						Bundle arguments = new Bundle();
						arguments.putString("other_player", otherPlayer.alias);
						matchdaysFragment.setArguments(arguments);
						
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.fl_fragment2, matchdaysFragment, MatchdaysFragment.TAG);
						ft.commit();
					}
					else {
						// Start activity for Smartphone
						Intent intent = new Intent(getApplicationContext(), MatchdaysActivity.class);
						intent.putExtra("other_player", otherPlayer.alias);
						startActivity(intent);
					}
					/*************************************
					 *  !!! TABLET LAYOUT : END !!!
					 *************************************/
					
				}
			});
		}
		
		// The profile button is always enabled, unlike the tips button.
		dialoglayout.findViewById(R.id.btn_profile_other_player).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialogTipsOrProfile.dismiss();
				
				/*************************************
				 *  !!! TABLET LAYOUT : BEGIN !!!
				 *************************************/
				showProfileOtherUserFragment(otherPlayer);
				/*************************************
				 *  !!! TABLET LAYOUT : END !!!
				 *************************************/
				
			}
		});	
		
		alertDialogTipsOrProfile = builder.create();		
 		alertDialogTipsOrProfile.show();
	}
	
	/*
	 * Action onClick for toggle button "nächste 50".
	 * Used by RanklistMyPositionFragment.
	 */
	public void onClick_nextFivty(View v) {
		// Ignored until the my-position tab has been attached.
		if (fragment4 != null) {
			((RanklistMyPositionFragment) fragment4).loadNextFivty();
		}
	}
	
	/*
	 * Action onClick for "Punkteverlauf".
	 */
	public void onClick_pointsProgression(View v) {
		showPointsProgressionFragment();
	}
	
	/*
	 * Action onClick for "Punkte pro Spieltag".
	 */
	public void onClick_pointsPerMatchday(View v) {
		showPointsPerMatchdayFragment();
	}
	
	
	/*
	 * Action onClick for toggle button "vorherige 50".
	 * Used by RanklistMyPositionFragment.
	 */
	public void onClick_previousFivty(View v) {
		if (fragment4 != null) {
			((RanklistMyPositionFragment) fragment4).loadPreviousFivty();
		}
	}
	
	/*
	 * Used by RanklistTop100Fragment, RanklistWeeklyFragment and RanklistMyPositionFragment
	 * Shows dialog window. User may choose tips or profile view to show another player.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
		Player otherPlayer = null;
	        
		// position indexes the ranklist of the active tab. The statistics tab has no branch here,
		// so otherPlayer stays null and the error toast is shown.
		if (fragment3 != null && this.activeFragmentTag.equals(RanklistWeeklyFragment.TAG))
			otherPlayer = ((RanklistWeeklyFragment) fragment3).ranklist.get(position);
		else if (fragment2 != null && this.activeFragmentTag.equals(RanklistTop100Fragment.TAG))
			otherPlayer = ((RanklistTop100Fragment) fragment2).ranklist.get(position);
		else if (fragment4 != null && this.activeFragmentTag.equals(RanklistMyPositionFragment.TAG))
			otherPlayer = ((RanklistMyPositionFragment) fragment4).ranklist.get(position);
	        
		// Rows with the user's own alias do nothing and show no toast.
		if (otherPlayer != null && !otherPlayer.alias.equals(getDatabaseManager().getAlias())) {
		// User is allowed to click only other player's rows
	        	showAlertDialogForChooseTipsOrProfile(otherPlayer);
		}
		else if (otherPlayer == null) {
			showToast(getString(R.string.general_error));
		}
	}
}
