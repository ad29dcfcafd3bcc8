/*
 * Builds the main menu screen, choosing fragments by phone or tablet layout and by whether a
 * player is stored, and on the first app start runs AppStartTask to sync leagues, infos, teams and
 * matches with the server. The task collects its parameters on the UI thread and parses and stores
 * the reply in the background. It then finishes the activity on error, wipes local data when the
 * server demands a resync, or refreshes the info icon. Sharing to Google+, Facebook and Twitter is
 * handled here too; Twitter's first post runs OAuth across postToTwitter and onNewIntent through
 * the static consumer and provider.
 */
package de.pridavan.tipandwin_soccer.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gms.plus.PlusShare;

import de.pridavan.tipandwin_soccer.control.DatabaseManager;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.util.Globals;
import de.pridavan.tipandwin_soccer.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Progress dialogs, toasts, isTablet, isKindle and the database, server and preference managers
 * are used unqualified and are not defined here, so they come from MultipanelActivity. One
 * progress dialog is shared by AppStartTask and the Twitter tasks, and each path that shows it is
 * responsible for dismissing it.
 */
public class MainMenuActivity extends MultipanelActivity {

	/**
	 * Shared between the request-token step in postToTwitter and the access-token step in
	 * onNewIntent. Each postToTwitter run replaces both. Static, so they outlive an activity
	 * recreated while the user authorizes in the browser.
	 */
	private static CommonsHttpOAuthConsumer consumer = null;
	private static DefaultOAuthProvider provider = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);						
		
		Log.d("TipAndWin", "onCreate() MainMenuActivity entered...");
			
		setContentView(R.layout.main_menu_activity);		 		
		
		sv_menuLeft = (ScrollView)findViewById(R.id.sv_menu_left);
				
		// Only some layouts contain the left menu scroll view. When it is present, the position
		// stored in Globals.lastScrollPositionMenuLeft is restored after a 100 ms delay, so the
		// content is laid out before scrolling.
		if(sv_menuLeft != null){
		
			/* Stelle die letzte Position des Menüscrollviews wieder her */
			sv_menuLeft.postDelayed(new Runnable() { public void run() { sv_menuLeft.smoothScrollTo(0, Globals.lastScrollPositionMenuLeft);  }}, 100);
			
		}
			
		// The tablet layout is recognised by the presence of ll_fragments. isTablet() then drives
		// every later choice between two-pane and single-fragment display, including onBackPressed
		// and the resync dialog.
		setIsTablet((LinearLayout)findViewById(R.id.ll_fragments) != null);
		
		tv_header = (TextView)findViewById(R.id.tv_header);
		iv_selectedLeague = (ImageView)findViewById(R.id.iv_selected_league);	
		
		iv_share = (ImageView)findViewById(R.id.iv_share);
		ll_share = (LinearLayout)findViewById(R.id.ll_share);
		
		iv_facebook = (ImageView)findViewById(R.id.iv_facebook);
		
		iv_twitter = (ImageView)findViewById(R.id.iv_twitter);
		
		// A stored player counts as logged in. Tablets show the overview directly; phones put
		// MainMenuFragment into fl_fragment without animation.
		if(getDatabaseManager().playerExists()){
			
			Log.d("TipAndWin", "Spieler ist eingeloggt!");
			
			if(isTablet())
				showOverviewFragment();
			else{
				final Fragment mainMenuFragment = new MainMenuFragment();
				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Transaktion ohne animation
				ft.replace(R.id.fl_fragment, mainMenuFragment, MainMenuFragment.TAG);
				ft.commit();
			}
						
			// Only the first onCreate in a process syncs. AppStartTask's onPostExecute clears the
			// flag on success and on failure, so later onCreate calls skip this block.
			if(Globals.isFirstAppStart){
				
				// Setze die Liga beim App-Start als aktuelle Liga
				getPreferenceManager().setCurrentLeague(getApplicationContext(), getPreferenceManager().getLeagueAtAppStart(getApplicationContext()));
				
				// Führe App Start Task durch
				new AppStartTask().execute();
								
			}
			
		}else{
			
			Log.d("TipAndWin", "Spieler ist nicht eingeloggt!");
			
			// Without a stored player, tablets show login and registration side by side, while
			// phones show the same MainMenuFragment as for a logged-in player.
			if(isTablet()){

				showRegistrationAndLoginFragment();
				
			}else{

				final Fragment mainMenuFragment = new MainMenuFragment();
				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fl_fragment, mainMenuFragment, MainMenuFragment.TAG);
				ft.commit();
			}
			
		}				
		
	}	

	@Override
	protected void onResume() {		
		super.onResume();		
		
		// Bei späteren Starts, dismisse den Progress Dialog
		if(!Globals.isFirstAppStart){					
			
			// During the first start the dialog belongs to AppStartTask, which closes it itself in
			// onPostExecute; dismissing it here would hide the sync progress as soon as the
			// activity resumes.
			dismissProgressDialog();
		}	
		
		// Bild für Google Plus bei Kindle Devices verstecken
		if(isKindle())
			findViewById(R.id.iv_googleplus).setVisibility(View.INVISIBLE);
				
	}	

	@Override
	protected void onPause() {	
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {			
		
		super.onDestroy();
		
		// Closes any progress dialog still open when the activity goes away, for example while
		// AppStartTask or a Twitter task is still running.
		dismissProgressDialog();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);		    
	    
	    // Request code 1 is the Google+ share started in onClick_postToGooglePlus. Every other
	    // result is handed to the active Facebook session so that its login can complete.
	    if(requestCode != 1)
	    	Session.getActiveSession().onActivityResult(MainMenuActivity.this, requestCode, resultCode, data);
	    
	}
	
	
	@Override
    protected void onNewIntent(Intent intent) {
        
		super.onNewIntent(intent);

        Uri uri = intent.getData();
                
        // This is the Twitter OAuth callback. The URI matches the callback passed to
        // retrieveRequestToken in postToTwitter. The step depends on the consumer and provider
        // created there.
        if (uri != null && uri.toString().startsWith("tipandwin://mainmenu")) {
            String verifier = uri.getQueryParameter("oauth_verifier");
                        
            new AsyncTask<Void, Void, Void>(){
    			
    			boolean success = true;
    			String resultMsg = null;    			
    			
    			@Override
    			protected Void doInBackground(Void... arg0) {
    				
    				try {
    				
    					// retrieveAccessToken swaps the verifier for the access token and secret
    					// and stores them in consumer, which is why the next line reads them back
    					// from consumer.
    					provider.retrieveAccessToken(consumer, verifier);
    				
    					AccessToken a = new AccessToken(consumer.getToken(), consumer.getTokenSecret());
    				
	    				// persist everything so next time you launch the application
    					getPreferenceManager().setTwitterAccessToken(getApplicationContext(), a.getToken());
    					getPreferenceManager().setTwitterAccessSecret(getApplicationContext(), a.getTokenSecret());
	    				
	    				// The tweet goes out through a fresh client built from the app's consumer
	    				// key and the new token. On later posts, postToTwitter finds the saved
	    				// token and skips the browser.
	    				Twitter twitter = new TwitterFactory().getInstance();
	    				twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
	    				twitter.setOAuthAccessToken(a);
	    				
	    				String tweet = getString(R.string.twitter_tweet);
	    				
	    				twitter.updateStatus(tweet);
    					
    					
    				} catch (Exception e) {
    					
    					// Any failure, whether in the token exchange, the preference writes or the
    					// tweet, ends as a toast showing the exception's message.
    					success = false;
    					resultMsg = e.getMessage();    					
    					
    				} 
    				    			
    				return null;			
    				
    			}
    						
    			@Override
    			protected void onPostExecute(Void result) {			
    				
    				// Closes the dialog that postToTwitter left open while the browser
    				// authorization was running.
    				dismissProgressDialog();
    				
    				if(success)
    					showToast(getString(R.string.twitter_successful));
        			else
        				showToast(resultMsg);    				
    				
    			}    			
    			
        	}.execute();              
            
        }
                
    }
	
	@Override
	public void onBackPressed() {		
				
		final LoginFragment loginFragment = (LoginFragment)getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
		final RegistrationFragment registrationFragment = (RegistrationFragment)getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG);
		
		// On a phone, back from the main menu terminates the process, while the login or
		// registration fragment gets normal back handling. Tablets always use the normal back
		// handling.
		if(!this.isTablet() && loginFragment == null && registrationFragment == null)		
			System.exit(0);		
		else					
			super.onBackPressed();		
		
	}		
	
	/**
	 * Tablet only: hides the two-pane container, shows the single frame and replaces its content
	 * with OverviewFragment. ll_fragments exists only in the tablet layout, and onCreate checks
	 * isTablet before calling this.
	 */
	public void showOverviewFragment(){
		
		((LinearLayout)findViewById(R.id.ll_fragments)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.fl_fragment)).setVisibility(View.VISIBLE);
		
		final Fragment overviewFragment = new OverviewFragment(); 
				
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_fragment, overviewFragment, OverviewFragment.TAG);
		ft.commit();
		
	}
	
	/**
	 * Tablet only, and the inverse of showOverviewFragment. Shows the two-pane container and puts
	 * RegistrationFragment into fl_fragment2 and LoginFragment into fl_fragment1 in two separate
	 * commits; their tags are what onBackPressed looks up.
	 */
	public void showRegistrationAndLoginFragment(){
		
		((LinearLayout)findViewById(R.id.ll_fragments)).setVisibility(View.VISIBLE);
		((FrameLayout)findViewById(R.id.fl_fragment)).setVisibility(View.GONE);
		
		final Fragment registrationFragment = new RegistrationFragment();
				
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			
		ft.replace(R.id.fl_fragment2, registrationFragment, RegistrationFragment.TAG);
		ft.commit();
		
		// Erklärungstext für die Registrierung setzen
		final TextView tv_whyRegistration = (TextView)findViewById(R.id.tv_why_registration);
		
		// The explanation view is optional in the layout. Its string resource holds HTML markup
		// that Html.fromHtml renders.
		if(tv_whyRegistration != null){
			
			// Setze HTML für TextView
			tv_whyRegistration.setText(Html.fromHtml(getString(R.string.why_registration_text)));	
		
		}
						
		final Fragment loginFragment = new LoginFragment();
		
		ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_fragment1, loginFragment, LoginFragment.TAG);
		ft.commit();
	}
	
	@Override
	public void onLeagueChanged(int league_id) {						
		
	}	
	
	/**
	 * Runs once per process on the first app start. success, resultMsg and mustSync are written in
	 * doInBackground and read only in onPostExecute, which AsyncTask runs after doInBackground has
	 * returned.
	 */
	private class AppStartTask extends AsyncTask<Void, Integer, Void>{
		
		private String resultMsg = "";
		private boolean success = true;
		private int incrementProgress = 0; // Schrittweite, in der der ProgressBar erhöht werden soll
		private int progressSteps = 0; // Anzahl der Gesamtschritte
		private boolean mustSync = false;
		
		/**
		 * Request parameters, filled on the UI thread in onPreExecute through the activity's
		 * shared DatabaseManager and sent in doInBackground.
		 */
		private ArrayList<NameValuePair> data = null;
						
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			
			Log.d("TipAndWin", "AppStartTask entered...");
			
			// Progress Dialog
			showProgressDialog(getString(R.string.please_wait), getString(R.string.syncronisation_with_server));
			
			data = new ArrayList<NameValuePair>();
			
			// Speichere Ligen in variable, um Ligendaten zu übertragen
			final ArrayList<League> leagues = getDatabaseManager().getLeagues();
			
			// Hole alle Ligadaten ab und erstelle String
			final StringBuilder sbLeagues = new StringBuilder();			
									
			// Each league becomes id,version,currentSeason, and leagues are joined by semicolons
			// with none trailing. Two leagues with ids 1 and 2, versions 7 and 4 and season 3 give
			// "1,7,3;2,4,3"; with no stored leagues the value is empty.
			for (int i = 0; i < leagues.size(); i++){
				
				// Liga ID
				sbLeagues.append(leagues.get(i).id);
				sbLeagues.append(",");
				
				// Liga Version
				sbLeagues.append(leagues.get(i).version);
				sbLeagues.append(",");
				
				// Liga Saison
				sbLeagues.append(getDatabaseManager().getCurrentSeasonIdForLeague(leagues.get(i).id));				
								
				// Trenne Ligen voneinander ab
				if(i != leagues.size() - 1)
					sbLeagues.append(";");
			}
			
			// The log line below prints entries 0 to 2, so alias, leagues and last_info_id must
			// keep these positions; key and udid come later and are not logged.
			data.add(new BasicNameValuePair("alias", getDatabaseManager().getAlias()));
			data.add(new BasicNameValuePair("leagues", sbLeagues.toString()));
			data.add(new BasicNameValuePair("last_info_id", String.valueOf(getDatabaseManager().getLastInfoId())));			
			data.add(new BasicNameValuePair("key", getDatabaseManager().getKey()));
			data.add(new BasicNameValuePair("udid", Utils.getUdid(getApplicationContext())));
			
			Log.d("TipAndWin", "F\u00d4\u00f8\u03a9hre appstart.php aus mit Parameter: " + data.get(0).getValue() + "|" + data.get(1).getValue() + "|" + data.get(2).getValue());
			
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Eigener DatabaseManager: der gemeinsame der Activity schließt die Datenbank nach jedem Lesen des Main-Threads
			final DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
			
			try {
				
				// Starte Verbindung zum Server
				final JSONArray serverResponse = getServerManager().request(getApplicationContext(), ServerManager.SERVER_COMMAND.APPSTART, data);
				
				// Unerwartete Antwort vom Server
				if(serverResponse == null){
					
					Log.d("TipAndWin", "Serverantwort = null: ");
					
					throw new Exception(getString(R.string.error_contacting_server));					
					
				}else{
					
					// Both keys are read before any branching, so a reply missing either one
					// throws a JSON exception that the outer catch turns into the toast message.
					final int success = serverResponse.getJSONObject(0).getInt("success");
					final String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
					
				
					// Known error codes map to localized messages, and any other code gives
					// general_error. Throwing lands in the outer catch, which records the message
					// for onPostExecute.
					if(success == 0){
						
						Log.d("TipAndWin", "success = 0: " + errorMsg);
						
						if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
							
							throw new Exception(getString(R.string.error_authentication));
						
						else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.DATA_INVALID_FORMAT.toString()))
							
							throw new Exception(getString(R.string.error_data_invalid_format));
						
						else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
							
							throw new Exception(getString(R.string.error_select_server));
							
						else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.JSON_ENCODE_ERROR.toString()))
							
							throw new Exception(getString(R.string.error_json_encode_server));
						
						else
							
							throw new Exception(getString(R.string.general_error));
							
						
						
					} else if (serverResponse.getJSONObject(0).getString("must_sync").equals("1")){
						
						// Lokale Daten müssen neu synchronisiert werden
						mustSync = true;
						
					} else if (serverResponse.getJSONObject(0).getString("update_available").equals("1")){						
						
						// must_sync is tested first, so a reply asking for a resync is never
						// applied even if an update is offered. When neither flag is "1", nothing
						// is written at all.
						Log.d("TipAndWin", "Serverantwort: Update verf\u00d4\u00f8\u03a9gbar!");
						
						// Update ist verfügbar
						
						final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
						
						// Füge neue Infos hinzu, soweit Infos vorhanden sind						
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("infocenter").length(); i++){
							
							// Each info needs every listed key and a datum in yyyy-MM-dd HH:mm:ss;
							// a missing key or an unparseable date throws and aborts the sync.
							// Infos are saved one by one outside the match transaction, so they
							// stay stored if a later step fails.
							final JSONObject info = serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i);
							
							Log.d("TipAndWin", "Neue Info hinzuf\u00d4\u00f8\u03a9gen: " + info.getString("titel_deutsch"));
							
							if(!databaseManager.addInfo(new Info(info.getInt("info_id"), info.getString("titel_englisch"), info.getString("titel_deutsch"), info.getString("text_englisch"), info.getString("text_deutsch"), 
								formatter.parseDateTime(info.getString("datum")), info.getInt("hat_bild") == 1, info.getInt("liga_id"), true))){
								
								Log.d("TipAndWin", "Fehler beim Hinzuf\u00d4\u00f8\u03a9gen der Info!");
								
								throw new Exception(getString(R.string.general_error));
								
							}
							
						}
												
						// Füge neue Teams hinzu, soweit Teams vorhanden sind
						final JSONArray teams = serverResponse.getJSONObject(0).getJSONArray("vereine");
						
						// Teams, like infos, are saved one at a time before the match transaction,
						// so a failure afterwards leaves them in the database.
						for(int i = 0; i < teams.length(); i++){

							Log.d("TipAndWin", "Neues Team hinzuf\u00d4\u00f8\u03a9gen: " + teams.getJSONObject(i).getString("name"));
							
							if(!databaseManager.addTeam(new Team(teams.getJSONObject(i).getInt("verein_id"), teams.getJSONObject(i).getString("name")))){
							
								Log.d("TipAndWin", "Fehler beim Hinzuf\u00d4\u00f8\u03a9gen des Teams!");
								
								throw new Exception(getString(R.string.error_saving_matchplan));
								
							}
							
						}						
						
						// A first value of 1 tells onProgressUpdate to replace the spinner dialog
						// with a progress bar before the matches are processed.
						publishProgress(1);
						
						// Setze die Schrittweite für den Progress Balken
						// Update Nachricht in höchstens 20 Schritten (aufgerundet, damit der Balken nicht über 100 läuft)
						progressSteps = (int)Math.ceil(serverResponse.getJSONObject(0).getJSONArray("spiele").length()*1f/20f);
						// Worked example: 45 matches give progressSteps = ceil(2.25) = 3, so the
						// bar advances at i = 3, 6, …, 42, fourteen times, ending at 70. 40
						// matches give 2 and nineteen advances, ending at 95. With zero matches
						// both values stay 0 and the loop never runs.
						incrementProgress = progressSteps;
						
						Log.d("TipAndWin", "Beginne SQL Transaktion!");				
						
						// Beginne Transaktion: Öffne SQLite Datenbank zum Schreiben
						final SQLiteDatabase db = databaseManager.getWritableDatabase();					
						
						// All match rows go into one transaction. endTransaction in the finally
						// block commits only if setTransactionSuccessful was reached; otherwise
						// every match row from this reply is rolled back before the exception
						// reaches the outer catch.
						db.beginTransaction();					
						
						try {
						
						// Füge neue Spiele hinzu, soweit Spiele vorhanden sind
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("spiele").length(); i++){
							
							if(i == incrementProgress){
								
								// A first value of 0 means "advance the bar by the second value".
								// At most twenty steps of 5 each add up to no more than 100.
								publishProgress(0, 5);
								
								incrementProgress += progressSteps;
								
							}
							
							// Each field is looked up in the reply again for every match. The JSON
							// keys are reused unchanged as the SQLite column names below.
							final int currentLeagueId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("liga_id");
							final int currentSeasonId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("saison_id");
							
							final int currentMatchId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spiel_id");
							final int currentMatchdayId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spieltag_id");
							final int home = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("heim");
							final int away = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("gast");
							final int kind = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("art");
							
							// -1 is what gets stored when the server sends no goal count for a
							// side.
							int goalsHome = -1, goalsAway = -1;						
							
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Spiel Nummer " + currentMatchId + " der Liga " + currentLeagueId + " mit Saison " + currentSeasonId + " hinzu!");
							
							// Lese die Goals als String aus, da sie leer oder "null" sein können
							final String goalsHomeString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_heim");
							final String goalsAwayString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_gast");
							
							// Example: "2" becomes 2, while "", "null" or "NULL" leave -1 because
							// of the lower-casing. Any other non-numeric text throws
							// NumberFormatException inside the transaction and aborts the sync.
							if(goalsHomeString != null && !goalsHomeString.toLowerCase(Locale.US).equals("") && !goalsHomeString.toLowerCase(Locale.US).equals("null"))							
								goalsHome = Integer.valueOf(goalsHomeString);
							
							if(goalsAwayString != null && !goalsAwayString.toLowerCase(Locale.US).equals("") && !goalsAwayString.toLowerCase(Locale.US).equals("null"))							
								goalsAway = Integer.valueOf(goalsAwayString);						
							
							// The date is parsed and later written back with the same formatter,
							// so the stored datum text keeps the server's pattern.
							final DateTime date = formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("datum"));
															
							final Match match = new Match(currentMatchId, home, away, goalsHome, goalsAway, date, currentMatchdayId, kind, currentSeasonId, null); 
								
							final ContentValues values = new ContentValues();
														
							values.put("spiel_id", match.id);
							values.put("heim", match.home);
							values.put("gast", match.away);
							values.put("tore_heim", match.goalsHome);
							values.put("tore_gast", match.goalsAway);
							values.put("datum", match.date.toString(formatter));
							values.put("spieltag_id", match.matchdayId);
							values.put("art", match.kind);
							values.put("saison_id", match.seasonId);
							
							// Prüfe, welche Liga aktualisiert werden soll
							switch(currentLeagueId){
								
								// Each league id selects its own match table, created on first
								// use. CONFLICT_REPLACE on the spiel_id primary key means a match
								// sent again, say with a new score, overwrites its earlier row.
								// Matches whose league id has no case are skipped without an
								// error.
								case 1:
									
									// Erstelle Spiel Datenbank für die Liga, falls noch nicht vorhanden
									db.execSQL("CREATE TABLE IF NOT EXISTS bundesliga_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
																		
									db.insertWithOnConflict("bundesliga_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);									
									
									break;
								
								case 2:
									
									// Erstelle Spiel Datenbank für die Liga, falls noch nicht vorhanden
									db.execSQL("CREATE TABLE IF NOT EXISTS bundesliga2_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
									
									db.insertWithOnConflict("bundesliga2_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
									
									break;
									
								// The cases are not in id order: ids 5, 4 and 3 map to wm_spiel,
								// championsleague_spiel and premierleague_spiel.
								case 5:
									
									// Erstelle Spiel Datenbank für die Liga, falls noch nicht vorhanden
									db.execSQL("CREATE TABLE IF NOT EXISTS wm_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
									
									db.insertWithOnConflict("wm_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
									
									break;
								
								case 4:
									
									// Erstelle Spiel Datenbank für die Liga, falls noch nicht vorhanden
									db.execSQL("CREATE TABLE IF NOT EXISTS championsleague_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
									
									db.insertWithOnConflict("championsleague_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
									
									break;
								
								case 3:
									
									// Erstelle Spiel Datenbank für die Liga, falls noch nicht vorhanden
									db.execSQL("CREATE TABLE IF NOT EXISTS premierleague_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
									
									db.insertWithOnConflict("premierleague_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
									
									break;														
							
							}							
							
						}			
							
						// Reached only if every match row was written without an exception.
						db.setTransactionSuccessful();
						
						} finally {
							db.endTransaction();
						}
															
						Log.d("TipAndWin", "SQL - Transaktion beendet! ");
						
						// Füge die aktuellen Ligen zur Datenbank hinzu
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("ligen").length(); i++){
							
							// Leagues are stored only after the match transaction has committed.
							// If anything earlier throws, this loop is never reached, so a reply's
							// league data is saved only together with its matches.
							Log.d("TipAndWin", "Liga " + serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id") + " zur Datenbank hinzuf\u00d4\u00f8\u03a9gen...");
							
							if(!databaseManager.addLeague(new League(serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getString("name"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("spieltage"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("version"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("aktuelle_saison")))){

								Log.d("TipAndWin", "Fehler beim Hinzuf\u00d4\u00f8\u03a9gen der Ligainformation von Liga " + serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id"));
								
								throw new Exception(getString(R.string.general_error));
								
							}
							
						}
						
						
						
					}
				
				}
				
			} catch (Exception e) { 
				
				Log.d("TipAndWin", "Error in AppstartTask: " + e.getMessage());
				
				// Every failure ends here, whether a server error code, JSON, a date or number
				// format, or the database. Only the message is kept, for the toast in
				// onPostExecute.
				success = false;
				resultMsg = e.getMessage();
				
			}
			
			
			return null;
			
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {		
			super.onProgressUpdate(values);
			
			// Update die Message des Progress Dialogs
			if(values[0] == 1){
				// Dismisse den Dialog und zeige direkt wieder einen neuen an
				dismissProgressDialog();
				// Swapping dialogs turns the indeterminate spinner into the bar that
				// updateProgress advances. All other updates carry the increment in values[1],
				// which doInBackground always sends as 5.
				showProgressDialogBar(getString(R.string.please_wait), getString(R.string.processing_matchplans));
				
			}
			else
				updateProgress(values[1]);				
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			
			
			// Both dialogs are closed because the task may end with either one showing, depending
			// on whether it stopped before or after the switch to the bar.
			dismissProgressDialog();			
			dismissProgressDialogBar();
			
			// Cleared on success and on failure alike, so no later onCreate in this process syncs
			// again, and onResume may dismiss dialogs from now on.
			Globals.isFirstAppStart = false;
			
			// Prüfe ob ein Fehler aufgetreten ist
			if(!success){		
				
				showToast(resultMsg);
				
				// On failure the message is shown and the activity closes.
				finish();
			}else{
				
				if(mustSync){
					
					// Lösche die lokale Datenbank
					getDatabaseManager().dropDatabase(getApplicationContext());
					
					// Aktualisiere bzw. verstecke die Icons
					showNewInfosIconIfNeeded();
					hideSelectedLeagueIcon();
					hideSocialIcons();
					hideShareIcon();
					
					// Zeige eine AlertDialog Meldung, dass der Spieler neu Registriert werden muss
					showAlertDialogForMustSync();
				}else{
					showNewInfosIconIfNeeded();
				}
				
			}
			
		}
	
	}	
	
	private void showAlertDialogForMustSync(){
		
		// Not cancelable, so the player has to press OK. On a tablet, OK replaces the single-pane
		// view with login and registration; on a phone it only closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.hint));
	    builder.setCancelable(false);
	    builder.setMessage(getString(R.string.must_sync_message));
	        
	    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {	                
	        	   					
	        	   dialog.dismiss();
		       	   
	        	   if (isTablet())
	        		   showRegistrationAndLoginFragment();	        		  
	           }
	        });    
	    
	    // Erstelle den Dialog und zeige ihn an
    	builder.create().show();
		
	}	
	
	public void onClick_postToGooglePlus(View v) {
		
		final Intent shareIntent = new PlusShare.Builder(this)
				.setType("text/plain")
				.setText(getString(R.string.googleplus_text))
				.setContentUrl(Uri.parse(getString(R.string.fb_link_google)))
				.getIntent();
		
		// Request code 1 lets onActivityResult keep this result away from the Facebook session.
		startActivityForResult(shareIntent, 1);		
	
	}	
	
	@SuppressWarnings("deprecation")
	public void onClick_postToFacebook(View v){
		
		// Passing true allows the Facebook login UI to appear. The feed dialog is opened only once
		// the callback sees the session opened.
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					
					postToFacebook();
				}
			}
		});
		
		
	}
	
	public void onClick_postToTwitter(View v){
		
		postToTwitter();
		
	}
		
	/**
	 * Each call replaces the static consumer and provider, so onNewIntent always works with the
	 * pair from the latest call.
	 */
	private void postToTwitter(){		
		
		new AsyncTask<Void, Void, Void>(){
			
			String resultMsg = null;    			
			boolean success = true;
			boolean mustAuthorize = true;
			String authUrl = null;
			
			@Override
			protected void onPreExecute() {
				
				// Progress Dialog
				showProgressDialog(getString(R.string.please_wait), getString(R.string.twitter_uploading_tweet));
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				
				// Starte die Autorisierung
				consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));					
				// Twitter's OAuth addresses; the system property twitter.oauthBaseURL points them at another server
				final String oauthUrl = System.getProperty("twitter.oauthBaseURL", "https://api.twitter.com/oauth/");
				provider = new DefaultOAuthProvider(oauthUrl + "request_token", oauthUrl + "access_token", oauthUrl + "authorize");      			
				
				// Without a stored access token the flow needs the browser: retrieveRequestToken
				// returns the authorization URL and keeps the request token in consumer for
				// onNewIntent. With a stored token the tweet is sent right away.
				final String tokenId = getPreferenceManager().getTwitterAccessToken(getApplicationContext());
				
				// Prüfe ob ein Access Token vorliegt
				if(tokenId == null){

					try {
						
						// Starte die Autorisierung
						authUrl = provider.retrieveRequestToken(consumer, "tipandwin://mainmenu");
						
					} catch (OAuthMessageSignerException e) {

						// The four signpost exceptions are handled alike: the message goes to the
						// toast and the browser is not opened.
						resultMsg = e.getMessage();    					

						success = false;

					} catch (OAuthNotAuthorizedException e) {

						resultMsg = e.getMessage();    					
						success = false;

					} catch (OAuthExpectationFailedException e) {

						resultMsg = e.getMessage();    					
						success = false;

					} catch (OAuthCommunicationException e) {

						resultMsg = e.getMessage();    					
						success = false;

					}

				}else{
					
					// Kein erneutes Autorisieren notwendig
					mustAuthorize = false;					
						
					AccessToken a = new AccessToken(getPreferenceManager().getTwitterAccessToken(getApplicationContext()), getPreferenceManager().getTwitterAccessSecret(getApplicationContext()));        			

					Twitter twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
					twitter.setOAuthAccessToken(a);

					String tweet = getString(R.string.twitter_tweet);	
					try{
						// Tweet einen Status
						twitter.updateStatus(tweet);
					
					}catch(TwitterException e){
						
						// A duplicate tweet still counts as success; only the hint text is set,
						// and onPostExecute shows it instead of the success message. Example: a
						// message containing "duplicate" yields twitter_duplicate, while any other
						// message sets success to false.
						if(e.getMessage().contains("duplicate")){
							// Teile mit, dass die Twitter-Mitteilung schon besteht
							resultMsg = getString(R.string.twitter_duplicate);
						}
						else{
							// Eine andere Fehlermeldung
							resultMsg = e.getMessage();
							success = false;
						}
						
					}
					
				}
				
				return null;			

			}

			@Override
			protected void onPostExecute(Void result) {			

				// Autorisierung im Browser notwendig
				if(success && mustAuthorize) {

					// Starte den Browser für OAuth
		    		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
		    		
					startActivity(intent);

		    	}else if(success && !mustAuthorize){
		    		
		    		dismissProgressDialog();
		    		
		    		// resultMsg holds the hint for a duplicate tweet
		    		showToast(resultMsg != null ? resultMsg : getString(R.string.twitter_successful));
		    		
		    	}else{
		    		
		    		dismissProgressDialog();
		    		
		    		showToast(resultMsg);
		    		
		    	}

			}    			

		}.execute();	
				
		
	}
	
	private void postToFacebook(){
		final Bundle params = new Bundle();  
		
		
        // Feed dialog parameters. The link is chosen by isKindle, and everything else comes from
        // string resources.
        params.putString("name", getString(R.string.app_name));
        params.putString("caption", getString(R.string.fb_caption));
        params.putString("description", getString(R.string.fb_description));
        
        // Setze den kindle / Google play link
    	if(isKindle())
    		params.putString("link", getString(R.string.fb_link_amazon));
    	else
    		params.putString("link", getString(R.string.fb_link_google));
    	
        params.putString("picture", getString(R.string.fb_picture));

        // Invoke the dialog  
        final WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(this,
                Session.getActiveSession(), params);  
        
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
                    // When the story is posted, echo the success
                    final String postId = values.getString("post_id");
                    
                    if (postId != null) {
                    	
                    	showToast(getString(R.string.fb_success));
                    	
                    } else {
                        // User clicked the Cancel button
                    	
                    	showToast(getString(R.string.fb_cancelled));
                        
                    }
                } else if (error instanceof FacebookOperationCanceledException) {
                    // User clicked the "x" button
                    
                	showToast(getString(R.string.fb_cancelled));
                	
                } else {
                    // Generic, ex: network error
                	
                	showToast(getString(R.string.fb_error));
                	
                }
			}
		});
        
        // The dialog uses the active session passed to the builder above, which
        // onClick_postToFacebook has just seen opened.
        final WebDialog feedDialog = builder.build(); 
        
        feedDialog.show();
		
	}
	
}
