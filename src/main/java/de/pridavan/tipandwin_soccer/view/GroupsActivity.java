/*
 * Hosts the group screens in either a one-pane handheld layout or a two-pane tablet layout, chosen
 * by whether ll_fragments exists in the layout. On tablets the group list stays in fl_fragment1
 * while detail, create, matchday and profile fragments swap in fl_fragment2, mostly with back
 * stack entries. Handhelds use the single fl_fragment or start separate activities. The activity
 * also owns two dialogs: the group password dialog, whose input onClick_doPrivateGroupJoin
 * forwards to GroupJoinFragment together with privateGroupToJoin, and a chooser between another
 * player's tips and profile. Fragments are found through the fragment manager by their TAG
 * constants.
 */
package de.pridavan.tipandwin_soccer.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.R;
import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.model.Player;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GroupsActivity extends MultipanelActivity {
	/**
	 * Same value as the literal key that showGroupDetailFragment puts into the detail fragment's
	 * arguments.
	 */
	public static final String EXTRA_GROUP_ID = "group_id";
	public static final String EXTRA_SHOULD_LOAD_GROUP_RANKLIST = "should_load_group_ranklist";
	
	private AlertDialog alertDialogGroupPassword = null;
	private EditText et_groupPassword = null;
	/**
	 * Set when the password dialog opens and read when its join action runs, so the dialog must
	 * have been shown first.
	 */
	private Group privateGroupToJoin = null;
	private AlertDialog alertDialogTipsOrProfile = null;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Log.d("TipAndWin", "onCreate() GroupsActivity entered...");
		// Every later isTablet branch depends on this, so it must run before any fragment is
		// placed.
		setIsTablet((LinearLayout)findViewById(R.id.ll_fragments) != null); // Determine if device is tablet or handheld device
		// Initialize UI
		tv_header = (TextView)findViewById(R.id.tv_header);
		iv_selectedLeague = (ImageView)findViewById(R.id.iv_selected_league);
		// The list always goes in first. On tablets the create fragment fills the second pane
		// until a group is selected.
		showGroupsFragment();
		if (isTablet()) {
			showGroupCreateFragment();
			setSelectedLeagueIcon();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// If the ProfileOtherUserFragment or MatchdaysFragment or MatchdayDetailFragment is visible to the user and the back key will be pressed 
		// we need to pop the latest fragment from the back-stack to get back to the GroupDetailFragment
		ProfileOtherUserFragment profileOtherUserFragment = (ProfileOtherUserFragment) getSupportFragmentManager().findFragmentByTag(ProfileOtherUserFragment.TAG);
		MatchdaysFragment matchdaysFragment = (MatchdaysFragment) getSupportFragmentManager().findFragmentByTag(MatchdaysFragment.TAG);
		MatchdayDetailFragment matchdayDetailFragment = (MatchdayDetailFragment) getSupportFragmentManager().findFragmentByTag(MatchdayDetailFragment.TAG);
		// On tablets the matchday, matchday-detail and profile fragments are put in fl_fragment2
		// with a back stack entry, so popping brings back the group detail that was there before.
		if (isTablet() && (profileOtherUserFragment != null || matchdaysFragment != null  || matchdayDetailFragment != null)) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
	
	public void refreshGroupsFragment() {
		GroupsFragment groupsFragment = (GroupsFragment) getSupportFragmentManager().findFragmentByTag(GroupsFragment.TAG);
		if (groupsFragment != null) {
			groupsFragment.refreshMyGroupsAdapter();
		}
	}

	/**
	 * Returns -1 on handhelds, or when no detail fragment is attached.
	 */
	public int getSelectedGroupIdInGroupDetailFragment() {
		int selectedGroupId = -1;
		if (isTablet()) {
			GroupDetailFragment groupDetailFragment = (GroupDetailFragment) getSupportFragmentManager().findFragmentByTag(GroupDetailFragment.TAG);
			if (groupDetailFragment != null) {
				selectedGroupId = groupDetailFragment.getSelectedGroupId();
			}
		}
		return selectedGroupId;
	}
	
	/**
	 * The chosen group is kept in privateGroupToJoin, and the password field is kept in
	 * et_groupPassword for later reading. Each call builds a new dialog and replaces the earlier
	 * reference.
	 */
	public void showAlertDialogForGroupPassword(Group group) {
		this.privateGroupToJoin = group;
		View dialoglayout = getLayoutInflater().inflate(R.layout.group_password_dialog, null); 
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		et_groupPassword = (EditText) dialoglayout.findViewById(R.id.et_group_password);		
		TextView tv_passwordForGroup = (TextView) dialoglayout.findViewById(R.id.tv_password_for_group);
		tv_passwordForGroup.setText(getString(R.string.password_for_group) + " " + group.name);
		builder.setView(dialoglayout);
		builder.setCancelable(true);
		alertDialogGroupPassword = builder.create();
		alertDialogGroupPassword.show();
	}
	
	private void dismissAlertDialogForGroupPassword() {
		// The null check covers a join action that runs before any dialog was built.
		if (alertDialogGroupPassword != null && alertDialogGroupPassword.isShowing()) {
			alertDialogGroupPassword.dismiss();
		}
	}
	
	public void showGroupsFragment() {
		Fragment groupsFragment = new GroupsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (!isTablet()) {
			ft.replace(R.id.fl_fragment, groupsFragment, GroupsFragment.TAG);
		} else {
			ft.replace(R.id.fl_fragment1, groupsFragment, GroupsFragment.TAG);
		}
		ft.commit();
	}
	
	public void showAlertDialogForChooseTipsOrProfile(final Player otherPlayer) {
		View dialoglayout = getLayoutInflater().inflate(R.layout.choose_tips_or_profile_dialog, null); 
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(otherPlayer.alias);
		builder.setView(dialoglayout);
		builder.setCancelable(true);
		// A tipVisibility of 0 disables the tips button; any other value wires it to open that
		// player's matchdays.
		if (otherPlayer.tipVisibility == 0) {
			dialoglayout.findViewById(R.id.btn_tips_other_player).setClickable(false);
			dialoglayout.findViewById(R.id.btn_tips_other_player).setEnabled(false);
		} else {
			dialoglayout.findViewById(R.id.btn_tips_other_player).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// alertDialogTipsOrProfile is assigned below, before the dialog is shown, so
					// it is set by the time either button can be clicked.
					alertDialogTipsOrProfile.dismiss();
					if (isTablet()) {
						Fragment matchdaysFragment = new MatchdaysFragment();
						Bundle arguments = new Bundle();
						arguments.putString("other_player", otherPlayer.alias);
						matchdaysFragment.setArguments(arguments);
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.fl_fragment2, matchdaysFragment, MatchdaysFragment.TAG);
						ft.addToBackStack(null);
						ft.commit();
					} else {
						Intent intent = new Intent(getApplicationContext(), MatchdaysActivity.class);
						intent.putExtra("other_player", otherPlayer.alias);
						startActivity(intent);
					}
				}
			});
		}
		dialoglayout.findViewById(R.id.btn_profile_other_player).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialogTipsOrProfile.dismiss();
				showProfileOtherUserFragment(otherPlayer);
			}
		});
		alertDialogTipsOrProfile = builder.create();
		alertDialogTipsOrProfile.show();
	}
	
	public void showMatchdayDetailFragment(Matchday matchday, String otherPlayer) {
		Bundle extras = new Bundle();
		extras.putInt("matchday_id", matchday.id);
		if (otherPlayer != null) {
			extras.putString("other_player", otherPlayer);
		}
		Fragment matchdayDetailFragment = new MatchdayDetailFragment();
		matchdayDetailFragment.setArguments(extras);
		getSupportFragmentManager().beginTransaction();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_fragment2, matchdayDetailFragment, MatchdayDetailFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void showProfileOtherUserFragment(Player otherPlayer) {
		// The registration timestamp is passed on as text in this day-month-year hour:minute
		// pattern, on both tablets and handhelds.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
		// For tablets
		if (isTablet()) {
			ProfileOtherUserFragment profileOtherUserFragment = new ProfileOtherUserFragment();
			Bundle arguments = new Bundle();
			arguments.putString("alias", otherPlayer.alias);
			arguments.putString("lieblings_spieler", otherPlayer.favPlayer);
			arguments.putString("lieblings_team", otherPlayer.favTeam);
			arguments.putString("lieblings_nation", otherPlayer.favNation);
			arguments.putString("land", otherPlayer.homeLand);
			arguments.putString("stadt", otherPlayer.homeTown);
			// registeredSince must be non-null here, or building the arguments fails.
			arguments.putString("registriert_seit", otherPlayer.registeredSince.toString(formatter));
			profileOtherUserFragment.setArguments(arguments);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment2, profileOtherUserFragment, ProfileOtherUserFragment.TAG);
			ft.addToBackStack(null);
			ft.commit();
		} 
		// For handheld devices
		else {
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
	 * On tablets this is the default content of the second pane, so it gets no back stack entry.
	 * On handhelds it replaces the list and gets an entry, so Back returns to the list.
	 */
	public void showGroupCreateFragment() {
		Fragment groupsCreateFragment = new GroupCreateFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (isTablet()) {
			ft.replace(R.id.fl_fragment2, groupsCreateFragment, GroupCreateFragment.TAG);
		} else {
			ft.replace(R.id.fl_fragment, groupsCreateFragment, GroupCreateFragment.TAG);
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * With shouldLoadGroupRankList set to true, the detail fragment is asked to load the group's
	 * ranklist, as JoinGroupTask does after a successful join.
	 */
	public void showGroupDetailFragment(int groupId, boolean shouldLoadGroupRankList) {
		Bundle extras = new Bundle();
		extras.putInt("group_id", groupId);
		extras.putBoolean("should_load_group_ranklist", shouldLoadGroupRankList);
		Fragment groupDetailFragment = new GroupDetailFragment();
		groupDetailFragment.setArguments(extras);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (!isTablet()) {
			ft.replace(R.id.fl_fragment, groupDetailFragment, GroupDetailFragment.TAG);
			ft.addToBackStack(null);
		} else {
			ft.replace(R.id.fl_fragment2, groupDetailFragment, GroupDetailFragment.TAG);
		}
		ft.commit();
	}
	
	public void onClick_doPrivateGroupJoin(View v) {
		// The trimmed text must be non-empty. Whitespace-only input shows a toast and keeps the
		// dialog open; otherwise the trimmed value is forwarded and hashed later in JoinGroupTask.
		if (et_groupPassword != null && et_groupPassword.getText().toString().trim().length() > 0) {
			dismissAlertDialogForGroupPassword();
			// If the join fragment is no longer attached, the dialog still closes but no request
			// is sent.
			GroupJoinFragment groupJoinFragment = (GroupJoinFragment) getSupportFragmentManager().findFragmentByTag(GroupJoinFragment.TAG);
			if (groupJoinFragment != null) {
				groupJoinFragment.doGroupJoin(privateGroupToJoin, et_groupPassword.getText().toString().trim());
			}
		} else {
			showToast(getString(R.string.type_in_password_for_group));
		}
	}

	@Override
	public void onLeagueChanged(int leagueId) {
		// A league change only refreshes an attached group detail fragment; the other fragments
		// are left as they are.
		GroupDetailFragment groupDetailFragment = (GroupDetailFragment) getSupportFragmentManager().findFragmentByTag(GroupDetailFragment.TAG);
		if (groupDetailFragment != null) {
			groupDetailFragment.refreshView();
		}
	}
}
