/*
 * Base activity that the app's screens build on. On creation it sets the shared multipanel layout
 * for most subclasses, restores the left menu's scroll position and creates the database,
 * preference and server managers. While resumed it listens for league-change broadcasts; it stores
 * the new league, refreshes the league icon and hands the id to the subclass through
 * onLeagueChanged. It also builds the toasts, progress dialogs and alert dialogs, and holds the
 * click handlers that forward input to the registration, login and group fragments by tag. The
 * menu handlers start another screen only once a player exists in the database. The
 * matchplanDownloadFromRegistration flag is set by the registration or login click and later
 * chooses which fragment receives the matchplan download.
 */
package de.pridavan.tipandwin_soccer.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.pridavan.tipandwin_soccer.R;
import de.pridavan.tipandwin_soccer.adapter.ChangeLeagueAdapter;
import de.pridavan.tipandwin_soccer.adapter.ChooseLeaguesAdapter;
import de.pridavan.tipandwin_soccer.control.DatabaseManager;
import de.pridavan.tipandwin_soccer.control.PreferenceManager;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.util.Globals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must implement onLeagueChanged. Many public view fields are read here without null
 * checks, so a subclass must assign them before the icon, title and share methods run.
 */
public abstract class MultipanelActivity extends FragmentActivity {

	/**
	 * Klasse MultipanelActivity
	 * 
	 * Basisklasse aller Aktivitäten
	 *  - Nutzen des Multipanel-Layouts
	 *  - Merken, ob Gerät ein Tablet ist
	 *  - Darstellung von Dialogen, Toasts und Progressbars
	 *  - Darstellung des Headers, der Icons, der Menüs
	 *  - Darstellung der Dialoge zur Registrierung, Login etc
	 *  - allgemeine onClick-Events
	 * 
	 */
	
	// constants
	protected final int REQUEST_CODE_GOOGLEPLUS = 1;

	/**
	 * 
	 * instance properties
	 * 
	 */
	private DatabaseManager						db;
	/**
	 * Created in onCreate. setSelectedLeagueIcon and the league receiver use this field directly
	 * rather than through getPreferenceManager, so they need onCreate to have run first.
	 */
	private PreferenceManager				pref;
	private ServerManager							server;
	/**
	 * Stays false until setIsTablet is called. It decides screen orientation, back-button
	 * handling, whether setTitle writes, which fragment container is used and whether menu clicks
	 * show the login dialog.
	 */
	private boolean										isTablet;
	/**
	 * Computed once in onCreate from the device manufacturer and model.
	 */
	private boolean										isKindle;
	/**
	 * Spinner dialog. Each showProgressDialog call overwrites this reference, so
	 * dismissProgressDialog only reaches the most recently shown one.
	 */
	private ProgressDialog						progressDialog;
	/**
	 * Horizontal progress dialog. updateProgress, resetSecondaryProgress and
	 * updateProgressSecondary use it without a null check, so showProgressDialogBar must come
	 * first.
	 */
	private ProgressDialog						progressDialogBar;
	/**
	 * Each dialog field below holds the most recent instance from its show method. The matching
	 * dismiss methods check for null and isShowing, so they can be called at any time.
	 */
	private AlertDialog								alertDialogRegistrationLogin;
	private AlertDialog								alertDialogChangeLeague;
	private AlertDialog								alertDialogChooseLeagues;
	private AlertDialog								alertDialogForgotPassword;
	private AlertDialog								alertDialogSetNewPassword;
	/**
	 * A new instance is made in each onResume and the same instance is unregistered in onPause.
	 * That pairing is required because unregistering needs the registered object.
	 */
	private LeagueChangedReceiver			leagueChangedReceiver;
	
	/**
	 * public properties
	 */
	public boolean matchplanDownloadFromRegistration;
	
	/**
	 * Menüs
	 */
	public ScrollView sv_menuLeft;
	/**
	 * Of the view fields, only sv_menuLeft is looked up in this class. The others must be assigned
	 * before the methods that use them are called.
	 */
	public ImageView iv_selectedLeague;
	public TextView tv_header;
	public LinearLayout ll_share;
	public ImageView iv_facebook;
	public ImageView iv_twitter;
	public ImageView iv_share;

	/**
	 * Order here matters: the layout is set before findViewById, and the managers exist before any
	 * onResume work reads the database.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MainMenuActivity, CameraActivity and ProfileImageFromGalleryCropActivity skip the shared
		// layout. The two nested ifs guard only this single setContentView call.
		if (!(this instanceof MainMenuActivity))
			if (!(this instanceof CameraActivity))
				if(!(this instanceof ProfileImageFromGalleryCropActivity))
		setContentView(R.layout.multipanel_activity);

		
		// The left menu's scroll position is restored after a 100 ms delay so the scroll runs once
		// the view has been laid out. The value comes from the static Globals field that onPause
		// writes, so the position carries across activities.
		if (!(this instanceof CameraActivity))
			if(!(this instanceof ProfileImageFromGalleryCropActivity)) {
			sv_menuLeft=(ScrollView)findViewById(R.id.sv_menu_left);
			// The null check covers layouts that have no sv_menu_left view.
			if(sv_menuLeft!=null)
				sv_menuLeft.postDelayed(new Runnable() {
	 	      public void run() {
	 	      	sv_menuLeft.smoothScrollTo(0,Globals.lastScrollPositionMenuLeft);
	 	      }
	        }, 100L);
		}
		
		// init objects
		db = new DatabaseManager(getApplicationContext());
		// The getters recreate these managers if they are null.
		pref = new PreferenceManager();
		server = new ServerManager();
		
		// True when the manufacturer contains "Amazon" or "amazon", or the model contains
		// lowercase "kindle". For example, manufacturer "Amazon" gives true, and manufacturer
		// "Samsung" with model "SM-T500" gives false.
		isKindle = Build.MANUFACTURER.contains("Amazon")||Build.MANUFACTURER.contains("amazon")||Build.MODEL.contains("kindle");
	}
	
	@Override
	protected void onResume() {
		// Registers for the app's league-change action each time the activity returns to the
		// foreground, then refreshes the new-infos badge except on the camera and crop screens.
		super.onResume();
		// register league change receiver
		leagueChangedReceiver = new LeagueChangedReceiver();
		registerReceiver(leagueChangedReceiver, new IntentFilter("de.pridavan.tipandwin_soccer.ACTION_LEAGUE_CHANGE"));
		
		// show symbol for new infos
		if (!(this instanceof CameraActivity))
			if(!(this instanceof ProfileImageFromGalleryCropActivity))
				showNewInfosIconIfNeeded();
	}

	@Override
	protected void onPause() {
		// Saves the menu scroll position before leaving, so the next activity's onCreate can
		// restore it, then drops the receiver registered in onResume.
		super.onPause();
		
		if(sv_menuLeft!=null)
			Globals.lastScrollPositionMenuLeft=sv_menuLeft.getScrollY();
		
		// unregister league change receiver
		unregisterReceiver(leagueChangedReceiver);
	}

	/**
	 * On tablets, except the camera and crop screens, back must be pressed twice within 3000 ms;
	 * the second press ends the process with System.exit(0). For example, a press at t=10000
	 * followed by one at t=12500 gives 2500 < 3000 and exits. A second press at t=13500 instead
	 * gives 3500, which shows the toast again and stores the new time. Phones always get the
	 * default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		if (isTablet)
			if (!(this instanceof CameraActivity)) // no confirmation dialogs need to be shown in camera activity
				if (!(this instanceof ProfileImageFromGalleryCropActivity)) {
					if (System.currentTimeMillis() - Globals.timeLastBackPressed < 3000) // press twice to close app
						System.exit(0);
					else {
						Globals.timeLastBackPressed = System.currentTimeMillis();
						showToast(getString(R.string.confirm_close_app), 3000);
					}
				} else
					super.onBackPressed();
			else
				super.onBackPressed();
		else
			super.onBackPressed();
	}

	/**
	 * Locks orientation to landscape on tablets and portrait otherwise. This is the only place in
	 * this class that sets isTablet.
	 */
	protected void setIsTablet(boolean isTablet) {
		this.isTablet = isTablet;
		
		if(isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected boolean isTablet() {
		return isTablet;
	}
	
	protected boolean isKindle(){
		return isKindle;
	}
	
	/**
	 * Reads the count of new infos from the database. A count of 3 shows the badge with text "3";
	 * a count of 0 or less hides it with GONE. Layouts without tv_new_infos are skipped in both
	 * cases.
	 */
	protected void showNewInfosIconIfNeeded() {
		TextView tv_newInfos = (TextView) findViewById(R.id.tv_new_infos);
		
		int cnt = getDatabaseManager().getNewCountInfos();
		if (cnt > 0) {
			if (tv_newInfos != null) {
				tv_newInfos.setText(String.valueOf(cnt));
				tv_newInfos.setVisibility(View.VISIBLE);
			}
		}
			
		else
			if (tv_newInfos != null)
				tv_newInfos.setVisibility(View.GONE);
	}

	/**
	 * The manager getters create their object lazily if the field is null, so callers never
	 * receive null.
	 */
	protected DatabaseManager getDatabaseManager() {
		if (db == null)
			db = new DatabaseManager(getApplicationContext());
		return db;
	}

	protected PreferenceManager getPreferenceManager() {
		if (pref == null)
			pref = new PreferenceManager();
		return pref;
	}
	
	protected ServerManager getServerManager(){
		if (server == null)
			server = new ServerManager();
		return server;
	}

	protected void showToast(String msg) {
		final Toast t = Toast.makeText(MultipanelActivity.this, msg, Toast.LENGTH_LONG);
		// Centres the message text. Text toasts have no view on Android 11+, and a toast view
		// may have no standard message view: the text then stays uncentred.
		TextView v = t.getView() == null ? null : (TextView) t.getView().findViewById(android.R.id.message);
		if (v != null)
			v.setGravity(Gravity.CENTER);
		t.show();
	}

	/**
	 * The length argument is passed straight to Toast.makeText; centring works as in the
	 * one-argument version.
	 */
	protected void showToast(String msg, int length) {
		final Toast t = Toast.makeText(MultipanelActivity.this, msg, length);
		TextView v = t.getView() == null ? null : (TextView) t.getView().findViewById(android.R.id.message);
		if (v != null)
			v.setGravity(Gravity.CENTER);
		t.show();
	}

	/**
	 * The dialog cannot be cancelled by the user, so only dismissProgressDialog closes it. Each
	 * call creates a new dialog.
	 */
	protected void showProgressDialog(String title, String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	}

	/**
	 * Shows a determinate horizontal bar that is advanced by increments, not by absolute values.
	 */
	protected void showProgressDialogBar(String title, String msg) {
		progressDialogBar = new ProgressDialog(this);
		progressDialogBar.setTitle(title);
		progressDialogBar.setCancelable(false);
		progressDialogBar.setMessage(msg);
		progressDialogBar.setIndeterminate(false);
		progressDialogBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogBar.show();
	}

	/**
	 * Adds to the current progress. For example, three calls with 10 leave the bar at 30.
	 */
	protected void updateProgress(int progress) {
		progressDialogBar.incrementProgressBy(progress);
	}

	/**
	 * Sets the secondary progress back to 0, so the next updateProgressSecondary increments count
	 * from zero again.
	 */
	protected void resetSecondaryProgress() {
		progressDialogBar.setSecondaryProgress(0);
	}

	protected void updateProgressSecondary(int progress) {
		progressDialogBar.incrementSecondaryProgressBy(progress);
	}

	/**
	 * Does nothing when the bar dialog was never shown or is already closed.
	 */
	protected void setProgressBarMessage(String msg) {
		if (progressDialogBar != null)
			if (progressDialogBar.isShowing())
				progressDialogBar.setMessage(msg);
	}

	protected void dismissProgressDialogBar() {
		if (progressDialogBar != null)
			if (progressDialogBar.isShowing())
				progressDialogBar.dismiss();
	}

	/**
	 * Writes the header on both phones and tablets, unlike the one-argument setTitle.
	 */
	protected void setTitle(String msg, boolean splitted) {
		if (tv_header != null)
			tv_header.setText(msg);
	}

	/**
	 * On tablets the header text is left unchanged.
	 */
	protected void setTitle(String msg) {
		if (tv_header != null) {
			if(!isTablet)
				tv_header.setText(msg);
		}
	}
	
	/**
	 * INVISIBLE keeps the icon's space in the layout, and making it unclickable stops taps on the
	 * hidden icon.
	 */
	protected void hideSelectedLeagueIcon(){
		iv_selectedLeague.setVisibility(View.INVISIBLE);
		iv_selectedLeague.setClickable(false);
	}
	
	protected void showShareIcon(){
		iv_share.setVisibility(View.VISIBLE);
	}
	
	protected void hideShareIcon(){
		iv_share.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true when at least one activity resolves the intent under MATCH_DEFAULT_ONLY,
	 * meaning activities that accept the default category.
	 */
	protected boolean isIntentAvailable(Intent intent) {
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * A stored league of -1 means none is chosen yet, so the first league from the database is
	 * shown instead. The icon stays invisible when there is still no id. Ids 1 to 5 pick a
	 * drawable; any other id leaves the current image in place but makes it visible. For example,
	 * a stored -1 with a first database league of id 3 shows the premierleague image.
	 */
	protected void setSelectedLeagueIcon() {
		iv_selectedLeague.setVisibility(View.VISIBLE);
		iv_selectedLeague.setClickable(true);
		int selectedLeague = pref.getCurrentLeague(getApplicationContext());
		
		if (selectedLeague==-1) {
			ArrayList<League> leagues = db.getLeagues();
			if (leagues!=null)
				if (leagues.size()>0)
					selectedLeague = leagues.get(0).id; // no league selected yet, display first one
		}
		
		if (selectedLeague == -1)
			iv_selectedLeague.setVisibility(View.INVISIBLE);
		else {
			switch (selectedLeague) {
				case 1:
					iv_selectedLeague.setImageResource(R.drawable.bundesliga);
					break;
				case 2:
					iv_selectedLeague.setImageResource(R.drawable.bundesliga2);
					break;
				case 3:
					iv_selectedLeague.setImageResource(R.drawable.premierleague);
					break;
				case 4:
					iv_selectedLeague.setImageResource(R.drawable.championsleague);
					break;
				case 5:
					iv_selectedLeague.setImageResource(R.drawable.wm);
					break;
			}
			iv_selectedLeague.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up an R.drawable field named "team_" plus the id by reflection; for example, teamId 17
	 * looks for team_17. If that field is absent it falls back to team_unknown, and returns null
	 * if neither exists. The argument to getInt is ignored because the field is static.
	 */
	protected Integer getImageResourceIdFromString(int teamId) {
		Integer id;
		try {
			Field idField = R.drawable.class.getDeclaredField("team_" + teamId);
			id = idField.getInt(idField);
		}
		catch (Exception e) { // image with team id doesn't exist
			try { // try to get 'unknown team' image
				Field idField = R.drawable.class.getDeclaredField("team_unknown");
				id = idField.getInt(idField);
			}
			catch (Exception e2) { // 'unknown team' image doesn't exist either
				id = null;
			}
		} 
		
		return id;
	}

	/**
	 * Called by the receiver only when the broadcast league differs from the stored one, after the
	 * preference and icon have been updated.
	 */
	public abstract void onLeagueChanged(int leagueId);

	// BroadcastReceiver for league change
	private class LeagueChangedReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast with this action first closes the change-league dialog, even when the id
		 * is missing or unchanged. The new id is stored before setSelectedLeagueIcon runs because
		 * that method reads the league back from preferences.
		 */
		@Override
		public void onReceive(Context arg0, Intent intent) {
			dismissAlertDialogForChangeLeague();
			Bundle bundle = intent.getExtras();
			// A broadcast with the same league id as the stored one causes no update and no
			// onLeagueChanged call.
			if (bundle.containsKey("league_id"))
				if (bundle.getInt("league_id")!=pref.getCurrentLeague(getApplicationContext())) {
					// league has been changed
					pref.setCurrentLeague(getApplicationContext(), bundle.getInt("league_id")); // store new league in preferences
					setSelectedLeagueIcon();
					onLeagueChanged(bundle.getInt("league_id")); // let the subclass handle the league change
				}
		}
		
	}

	protected void showAlertDialogForRegistrationAndLogin() {
		// A cancelable dialog. Its buttons route to onClick_registration, onClick_login or
		// onClick_cancel, and each of these dismisses it.
		View dialoglayout = getLayoutInflater().inflate(R.layout.registration_login_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout);
		builder.setCancelable(true);
		alertDialogRegistrationLogin = builder.create();
		alertDialogRegistrationLogin.show();
	}

	protected void dismissAlertDialogForRegistrationAndLogin() {
		if (alertDialogRegistrationLogin != null)
			if (alertDialogRegistrationLogin.isShowing())
				alertDialogRegistrationLogin.dismiss();
	}

	/**
	 * On phones the header is hidden to make room for the share bar. The bar slides in from a
	 * -1000 px offset to 1 over 750 ms, and fill-after keeps it at the end position. The icons
	 * become clickable only after the animation starts.
	 */
	protected void showSocialIcons() {
		ll_share.setVisibility(View.VISIBLE);
		
		if(!isTablet)
			tv_header.setVisibility(View.GONE);
		TranslateAnimation animation = new TranslateAnimation(-1000.0f, 1.0f, 1.0f, 1.0f);
	 	animation.setDuration(750);
    animation.setFillAfter( true );
    animation.setFillEnabled(true);
    ll_share.startAnimation(animation);
    
    iv_facebook.setClickable(true);
    iv_twitter.setClickable(true);
	}
	
	/**
	 * The icons are made unclickable before the slide-out starts. On phones the header is shown
	 * again.
	 */
	protected void hideSocialIcons(){
		iv_facebook.setClickable(false);
		iv_twitter.setClickable(false);
		TranslateAnimation animation = new TranslateAnimation(1.0f, -1000.0f, 1.0f, 1.0f);
	 	animation.setDuration(750);
    animation.setFillAfter( true );
    animation.setFillEnabled(true);
    ll_share.startAnimation(animation);
		
		ll_share.setVisibility(View.GONE);
		if(!isTablet)
			tv_header.setVisibility(View.VISIBLE);
	}

	protected void showAlertDialogForChangeLeague() {
		View dialoglayout = getLayoutInflater().inflate(R.layout.change_league_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ListView lv_leagues = (ListView) dialoglayout.findViewById(R.id.lv_change_league);
		// The adapter serves both as the list's data source and as its item-click listener. The
		// league receiver closes this dialog when a change broadcast arrives.
		ChangeLeagueAdapter adapter = new ChangeLeagueAdapter(this, R.layout.row_change_league, db.getLeagues());
		lv_leagues.setAdapter(adapter);
		lv_leagues.setOnItemClickListener(adapter);

		builder.setView(dialoglayout);
		builder.setCancelable(true);
		alertDialogChangeLeague = builder.create();
		alertDialogChangeLeague.show();
	}

	protected void dismissAlertDialogForChangeLeague() {
		if (alertDialogChangeLeague != null)
			if (alertDialogChangeLeague.isShowing())
				alertDialogChangeLeague.dismiss();
	}
	
	protected void showAlertDialogForChooseLeagues(League []leagues) {
		// create and show dialog
		View dialoglayout = getLayoutInflater().inflate(R.layout.choose_leagues_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView lv_leagues = (ListView) dialoglayout.findViewById(R.id.lv_choose_leagues);
		lv_leagues.setAdapter(new ChooseLeaguesAdapter(this, R.layout.row_choose_leagues, leagues));
		builder.setView(dialoglayout);
		// Not cancelable, so it stays open until onClick_downloadMatchplans finds at least one
		// selected league.
		builder.setCancelable(false);
		alertDialogChooseLeagues = builder.create();
		alertDialogChooseLeagues.show();
	}

	protected void dismissAlertDialogForChooseLeagues() {
		if (alertDialogChooseLeagues != null)
			if (alertDialogChooseLeagues.isShowing())
				alertDialogChooseLeagues.dismiss();
	}
	
	protected void showAlertDialogForForgotPassword() {
		View dialoglayout = getLayoutInflater().inflate(R.layout.forgot_password_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout);
		// onClick_doForgotPassword reads the email and alias fields from this dialog instance.
		builder.setCancelable(true);
		alertDialogForgotPassword = builder.create();
		alertDialogForgotPassword.show();
	}

	protected void dismissAlertDialogForForgotPassword() {
		if (alertDialogForgotPassword != null)
			if (alertDialogForgotPassword.isShowing())
				alertDialogForgotPassword.dismiss();
	}
	
	protected void showAlertDialogForSetNewPassword() {
		View dialoglayout = getLayoutInflater().inflate(R.layout.set_new_password_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout);
		// Not cancelable; onClick_doSetNewPassword reads both password fields from this dialog
		// instance.
		builder.setCancelable(false);
		alertDialogSetNewPassword = builder.create();
		alertDialogSetNewPassword.show();
	}

	protected void dismissAlertDialogForSetNewPassword() {
		if (alertDialogSetNewPassword != null)
			if (alertDialogSetNewPassword.isShowing())
				alertDialogSetNewPassword.dismiss();
	}

	/**
	 * Dialog beim Registrieren: Warum ist eine Registrierung notwendig
	 * 
	 * @param v
	 */
	public void onClick_whyRegistration(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The text resource is rendered as HTML, so markup in it is shown as formatting.
		builder.setMessage(Html.fromHtml(getString(R.string.why_registration_text)));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Dialog: Zeige Registrierungs-Fragment an
	 * 
	 * @param v
	 */
	public void onClick_registration(View v) {
		// Closes the dialog, then swaps in the registration fragment under its tag so later clicks
		// can find it. The back-stack entry lets back return to the previous content.
		dismissAlertDialogForRegistrationAndLogin();
		RegistrationFragment f = new RegistrationFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_fragment, f, RegistrationFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Dialog zum Registrieren: Zeige Login-Fragment an
	 * 
	 * @param v
	 */
	public void onClick_login(View v) {
		dismissAlertDialogForRegistrationAndLogin();
		LoginFragment f = new LoginFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_fragment, f, LoginFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Show forgot password dialog
	 * 
	 * @param v
	 */
	public void onClick_forgotPassword(View v) {
		showAlertDialogForForgotPassword();
	}

	/**
	 * Clicked on download matchplans
	 * 
	 * @param v
	 */
	public void onClick_downloadMatchplans(View v) {
		// Reads the selection back from the adapter of the choose-leagues dialog, so that dialog
		// must already have been shown.
		ListView lv = (ListView)alertDialogChooseLeagues.findViewById(R.id.lv_choose_leagues);
		ChooseLeaguesAdapter adapter = (ChooseLeaguesAdapter)lv.getAdapter();
		ArrayList<League> selectedLeagues = adapter.getSelectedLeagues();

		if (selectedLeagues.size() > 0) { // mindestens 1 Liga wurde gewählt
			dismissAlertDialogForChooseLeagues();
			// The flag set by onClick_doRegistration or onClick_doLogin picks the receiving
			// fragment. Nothing happens if that fragment is not found by its tag.
			if (matchplanDownloadFromRegistration) {
				RegistrationFragment f = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG);
				if (f != null)
					f.onClick_downloadMatchplans(selectedLeagues);
			}
			else {
				LoginFragment f = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
				if (f != null)
					f.onClick_downloadMatchplans(selectedLeagues);
			}
		}
		else
			showToast(getString(R.string.error_choose_at_least_one_league));
	}
	
	/**
	 * Clicked on do set new password
	 * 
	 * @param v
	 */
	public void onClick_doSetNewPassword(View v) {
		// Acts only when the login fragment is present and both fields exist. It passes the
		// trimmed password and confirmation in that order.
		LoginFragment f = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
		
		if (f != null) {
			EditText et_password = (EditText)alertDialogSetNewPassword.findViewById(R.id.et_password);
			EditText et_passwordConfirmation = (EditText)alertDialogSetNewPassword.findViewById(R.id.et_password_confirmation);
			if((et_password!=null)&&(et_passwordConfirmation!=null)){
				f.onClick_doSetNewPassword(et_password.getText().toString().trim(), et_passwordConfirmation.getText().toString().trim());
			}
		}
	}
	
	/**
	 * Create Group clicked
	 * 
	 * @param v
	 */
	public void onClick_createGroup(View v) {
		GroupCreateFragment f = new GroupCreateFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Phones replace the main container and add a back-stack entry. Tablets put the fragment
		// into the second pane without one.
		if(!isTablet) {
			ft.replace(R.id.fl_fragment, f, GroupCreateFragment.TAG);
			ft.addToBackStack(null);
		}
		else
			ft.replace(R.id.fl_fragment2, f, GroupCreateFragment.TAG);
		ft.commit();
	}
	
	/**
	 * Do create group clicked
	 * 
	 * @param v
	 */
	public void onClick_doCreateGroup(View v) {
		// Forwards to the fragment found under GroupCreateFragment.TAG; nothing happens if it is
		// absent.
		GroupCreateFragment f = (GroupCreateFragment) getSupportFragmentManager().findFragmentByTag(GroupCreateFragment.TAG);
		if (f != null)
			f.onClick_doCreateGroup();
	}

	/**
	 * Join Group clicked
	 * 
	 * @param v
	 */
	public void onClick_joinGroup(View v) {
		GroupJoinFragment f = new GroupJoinFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Uses the same container choice as onClick_createGroup: the main pane with back stack on
		// phones, the second pane on tablets.
		if(!isTablet) {
			ft.replace(R.id.fl_fragment, f, GroupJoinFragment.TAG);
			ft.addToBackStack(null);
		}
		else
			ft.replace(R.id.fl_fragment2, f, GroupJoinFragment.TAG);
		ft.commit();
	}
	
	/**
	 * Registration fragment: Clicked to register
	 * 
	 * @param v
	 */
	public void onClick_doRegistration(View v) {
		// The flag is set before forwarding so a later matchplan download goes to the registration
		// fragment.
		matchplanDownloadFromRegistration = true;
		RegistrationFragment f = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG);
		if (f != null)
			f.onClick_doRegistration();
	}
	
	/**
	 * Login fragment: Clicked to login
	 * 
	 * @param v
	 */
	public void onClick_doLogin(View v) {
		// Clearing the flag sends a later matchplan download to the login fragment. The fragment
		// is looked up by LoginFragment's simple class name.
		matchplanDownloadFromRegistration = false;
		LoginFragment f = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
		if (f != null)
			f.onClick_doLogin();
	}
	
	public void onClick_doForgotPassword(View v) {
		LoginFragment f = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
		
		if (f != null) {
			EditText et_email = (EditText)alertDialogForgotPassword.findViewById(R.id.et_email);
			EditText et_alias = (EditText)alertDialogForgotPassword.findViewById(R.id.et_alias);
			if((et_email!=null)&&(et_alias!=null)){
				// The login fragment receives the alias first and the email second, both trimmed.
				f.onClick_doForgotPassword(et_alias.getText().toString().trim(), et_email.getText().toString().trim());
			}
		}
	}
	
	/**
	 * Share-Button wurde gedrückt - zeige Social Media Icons
	 * 
	 * @param view
	 */
	public void onClick_share(View view){
		// Toggles the share bar based on whether it is currently visible.
		if(ll_share.getVisibility()==View.VISIBLE)
			hideSocialIcons();
		else
			showSocialIcons();
	}
	
	/**
	 * Cancel button in Dialog clicked
	 * 
	 * @param v
	 */
	public void onClick_cancel(View v) {
		// Only the registration/login dialog is closed here.
		dismissAlertDialogForRegistrationAndLogin();
	}

	/**
	 * Dialog: Liga wechseln wurde gedrückt
	 * 
	 * @param v
	 */
	public void onClick_changeLeague(View v) {
		showAlertDialogForChangeLeague();
	}

	/**
	 * Menu options from here -------------------------------------------
	 */
	/**
	 * Tipp Abgeben wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_postTip(View v) {
		// Without a stored player, phones show the registration/login dialog and tablets do
		// nothing. With a player, TipActivity starts unless it is already the current screen, and
		// tablets finish the current activity after starting it.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof TipActivity)) {
				Intent i = new Intent(this, TipActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Gruppen wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_groups(View v) {
		// Follows the same player check and start pattern, with GroupsActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof GroupsActivity)) {
				Intent i = new Intent(this, GroupsActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Spieltage wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_matchdays(View v) {
		// Follows the same pattern, with MatchdaysActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof MatchdaysActivity)) {
				Intent i = new Intent(this, MatchdaysActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Rangliste / Statistik wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_ranklistStatistics(View v) {
		// Follows the same pattern, with RanklistStatisticsActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof RanklistStatisticsActivity)) {
				Intent i = new Intent(this, RanklistStatisticsActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Tabelle wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_leaguetable(View v) {
		// Follows the same pattern, with LeagueTableActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof LeagueTableActivity)) {
				Intent i = new Intent(this, LeagueTableActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * News wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_news(View v) {
		// Follows the same pattern, with NewsActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof NewsActivity)) {
				Intent i = new Intent(this, NewsActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Infocenter wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_infocenter(View v) {
		// Follows the same pattern, with InfoCenterActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof InfoCenterActivity)) {
				Intent i = new Intent(this, InfoCenterActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Spielerdaten wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_profile(View v) {
		// Follows the same pattern, with ProfileActivity as the target.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof ProfileActivity)) {
				Intent i = new Intent(this, ProfileActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
	
	/**
	 * Optionen wurde gewählt
	 * 
	 * @param v
	 */
	public void onClick_options(View v) {
		// Follows the same pattern, with SettingsActivity as the target; tablets finish the
		// current screen after starting it.
		if (!db.playerExists()) { // no player exists (no registration or login done yet)
			if (!isTablet)
				showAlertDialogForRegistrationAndLogin();
		}
		else
			if (!(this instanceof SettingsActivity)) {
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				if(isTablet)
					finish();
			}
	}
}
