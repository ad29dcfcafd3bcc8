/*
 * Drives the login screen. It checks the alias and password fields and the values from the
 * forgot-password and new-password dialogs, then starts one of four AsyncTasks that call the
 * server through the host activity's server manager and fill the local database. A successful
 * LoginTask stores the player's attributes and the offered leagues in fields of this fragment. It
 * then asks the activity for the league-choice or new-password dialog, or starts the match-plan
 * download directly. SetNewPasswordTask and DownloadMatchplanTask read those cached fields, so
 * they depend on an earlier successful login in the same fragment instance. Any failure in the
 * login, download or new-password task calls the database manager's dropDatabase and shows the
 * error message as a toast.
 */
package de.pridavan.tipandwin_soccer.view;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.model.Tip;
import de.pridavan.tipandwin_soccer.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class LoginFragment extends Fragment{


	/**
	 * Bound in onCreateView and read again in LoginTask.onPreExecute, so the view must be created
	 * before a login is started.
	 */
	private EditText et_alias = null;
	private EditText et_password = null;
	// Caching wichtiger Daten, die dann zur Datenbank hinzugefuegt werden
	private ArrayList<String> playerAttributsCache = null;
	/**
	 * Holds every league the server offered at login, whether or not the player selected it.
	 * LoginTask and SetNewPasswordTask build their download list from all of it, while
	 * DownloadMatchplanTask stores only the leagues whose id is in the downloaded list.
	 */
	private ArrayList<League> leaguesCache = null;
	
	public static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Set in onResume, not in onCreateView. The click handlers and every task callback use it, so
	 * they rely on onResume having run first.
	 */
	private MultipanelActivity parent = null;
	
	/**
	 * Registration date from the login response. It is kept apart from playerAttributsCache and
	 * passed to addPlayer as the third argument once the download has finished.
	 */
	private String registeredSince = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("TipAndWin", "onCreateView() LoginFragment entered...");
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.login_fragment, container, false);

		this.et_alias = (EditText) v.findViewById(R.id.et_alias);
		this.et_password = (EditText) v.findViewById(R.id.et_password);

		return v;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// This cast throws ClassCastException if the fragment is hosted by any activity that is
		// not a MultipanelActivity.
		this.parent = (MultipanelActivity) getActivity();
		this.parent.setTitle(getString(R.string.login));
	}
	
	/**
	 * Scans the string once, counting '@' and recording the index of the last '@' and the last
	 * '.'. The address passes only if there is exactly one '@', the last dot comes after it, and
	 * the local part, the part between '@' and the last dot, and the part after the last dot are
	 * all non-empty. An empty string returns false without scanning.
	 */
	private boolean isEmailFormatValid(String email) {
		boolean success = false;
		if(email.length() != 0) {
			char[] emailChar = email.toCharArray();
			int countAt = 0;
			int positionAt = 0;
			int lastPositionDot = 0;
			for(int i = 0; i < emailChar.length; i++) {
				if(emailChar[i] == '@'){
					countAt++;
					positionAt = i;
				} else if (emailChar[i] == '.') {
					lastPositionDot = i;
				}
			}
			if(countAt == 1 && lastPositionDot >= positionAt && email.substring(0, positionAt).length() != 0 && email.substring(positionAt + 1, lastPositionDot).length() != 0 && email.substring(lastPositionDot + 1, email.length()).length() != 0) {
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Both fields are trimmed before counting, so " ab " counts as two characters and fails the
	 * minimum of three.
	 */
	private boolean loginFormatValid() {
		String alias = et_alias.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		
		if(alias.length() >= 3 && password.length() >= 3) {
			return true;
		} else {
			return false;
		}

	}
	
	private boolean forgotPasswordFormatValid(String alias, String email) {
		// The alias is measured as passed in, without trimming, and it needs at least three
		// characters plus an email that passes isEmailFormatValid.
		if(alias.length() >= 3 && isEmailFormatValid(email)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean setNewPasswordFormatValid(String password, String passwordConfirmation) {
		// The comparison is exact and case-sensitive. Only the first string needs the length
		// check, because two equal strings have the same length.
		if(password.length() >= 3 && passwordConfirmation.equals(password)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Joins the selected league ids into the comma-separated form the download task sends as
	 * "leagues". The download task also reads the login caches, so this only works after LoginTask
	 * has succeeded.
	 */
	public void onClick_downloadMatchplans(ArrayList<League> selectedLeagues) {
		// Checken, welche Ligen ausgewaehlt wurden, und corresponding downloading
		// als String in einem Format leagues = 1,2 an den HTTP Server senden
		StringBuilder leagues = new StringBuilder();
		for(int i = 0; i < selectedLeagues.size(); i++) {
			// The ids are joined with no trailing comma. For ids 1, 4 and 5 the passes append
			// "1,", then "4,", then "5", giving "1,4,5". A single id gives just that id, and an
			// empty list gives an empty string.
			if(i == 0 && selectedLeagues.size() == 1) {
				leagues.append(selectedLeagues.get(i).id);
			}
			else if(i == selectedLeagues.size()-1) {
				leagues.append(selectedLeagues.get(i).id);
			}
			else {
				leagues.append(selectedLeagues.get(i).id + ",");
			}
		}
		new DownloadMatchplanTask().execute(leagues.toString());
	}
	
	public void onClick_doLogin() {

		// The form is checked on the UI thread before the task starts. LoginTask then reads both
		// fields again itself.
		if(this.loginFormatValid()) {
			new LoginTask().execute();
		} else {
			parent.showToast(getString(R.string.login_data_format_invalid));
		}
	}
	
	public void onClick_doForgotPassword(String alias, String email) {
		if(this.forgotPasswordFormatValid(alias, email)) {
			// The alias and email reach the task as params[0] and params[1] in that order.
			new ForgotPasswordTask().execute(alias, email);
		} else {
			parent.showToast(getString(R.string.login_data_format_forgot_password_invalid));
		}
	}
	
	public void onClick_doSetNewPassword(String password, String passwordConfirmation) {
		if(this.setNewPasswordFormatValid(password, passwordConfirmation)) {
			// Only the password is passed on, because the confirmation has already been compared
			// in the format check.
			new SetNewPasswordTask().execute(password);
		} else {
			parent.showToast(getString(R.string.set_new_password_format_invalid));
		}
	}

	/**
	 * Background Async Task to Login User
	 * */
	private class LoginTask extends AsyncTask<Void, Void, Void> {

		String alias = null;
		String password = null;
		String resultMsg = null;
		/**
		 * Starts as true and is cleared only in the catch block of doInBackground. onPostExecute
		 * uses it to choose between the error toast and the follow-up steps.
		 */
		boolean loginSuccessful = true;
		/**
		 * Both flags come from the server's player record. onPostExecute tests mustChooseLeagues
		 * before mustSetNewPassword, so when both are set only the league dialog is shown from
		 * here.
		 */
		boolean mustChooseLeagues = false;
		boolean mustSetNewPassword = false;
		ArrayList<NameValuePair> data = null;
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "LoginTask entered...");
			// Showing progress dialog bar

			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.checking_user_data));
				
			try {
				
				// The views are read here because onPreExecute runs on the UI thread, while
				// doInBackground does not.
				this.alias = et_alias.getText().toString().trim();
				// Only the SHA-256 hash of the trimmed password is sent, under the key "passwort".
				// SetNewPasswordTask hashes the same way, though without trimming.
				this.password = Encrypt.sha256(et_password.getText().toString().trim());
				this.data = new ArrayList<NameValuePair>();
				this.data.add(new BasicNameValuePair("alias", this.alias));
				this.data.add(new BasicNameValuePair("passwort", this.password));
				this.data.add(new BasicNameValuePair("udid", Utils.getUdid(getActivity())));

				Log.d("TipAndWin", "F\u00d4\u00f8\u03a9hre Login von " + alias +" durch...");
				
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in LoginTask: " + e.getMessage());
				// If building the request throws, for example during hashing or while reading the
				// device id, the task is cancelled. AsyncTask then calls onCancelled instead of
				// onPostExecute.
				cancel(true);
			}
		}

		protected Void doInBackground(Void... params){

			try {
				
				// ============================================================
				// Getting server response 
				// ============================================================
				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.LOGIN, data);
				
				// A null response is treated as an unreachable server. It is turned into an
				// exception so the shared catch block handles it.
				if(serverResponse == null) {
					Log.d("TipAndWin", "Server Antwort ist null! ");
					throw new Exception(getString(R.string.error_contacting_server));
				} 

				// ============================================================
				// Getting JSON Parameter
				// ============================================================
				int success = serverResponse.getJSONObject(0).getInt("success");
				String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");

				// A success value of 0 maps the server's error_msg to a localized message. Every
				// branch throws, so the message reaches resultMsg through the catch block, and
				// unknown codes give the general error.
				if (success == 0) {
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
						throw new Exception(getString(R.string.error_authentication));
					} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) { 
						throw new Exception(getString(R.string.error_select_server));
					} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.INVALID_ALIAS.toString())) { 
						throw new Exception(getString(R.string.error_invalid_alias));
					} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.JSON_ENCODE_ERROR.toString())) { 
						throw new Exception(getString(R.string.error_json_encode_server));
					} else {
						throw new Exception(getString(R.string.general_error));
					}
				} else {

					Log.d("TipAndWin", "Serverantwort positiv!");
					
					// Every player field is read from the first object of the "spieler" array. A
					// missing key makes getString throw JSONException, which fails the whole
					// login.
					String key = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("key"); 
					String email = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("email"); 
					// Flags are compared with the string "1", so any other value, including "0",
					// counts as false.
					this.mustSetNewPassword = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("must_set_new_password").equals("1");
					this.mustChooseLeagues = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("must_choose_leagues").equals("1");
					int tipVisibility = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getInt("tipp_sichtbarkeit");
					String favPlayer = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("lieblings_spieler");
					String favClub = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("lieblings_verein");
					String favNation = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("lieblings_nation");
					String city = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("stadt");
					String country = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("land");
					String profileImage = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("profilbild");
					// Stored in the fragment field rather than a local variable because
					// DownloadMatchplanTask needs it later for addPlayer.
					registeredSince = serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("registriert_seit");

					Log.d("TipAndWin", "Spielerattribute empfangen: email = " + email + ", must_set_new_password = " + serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("must_set_new_password") + ", must_choose_leagues = " + serverResponse.getJSONObject(0).getJSONArray("spieler").getJSONObject(0).getString("must_choose_leagues") + ", Tippsichtbarkeit = " + tipVisibility + ", Lieblingsspieler = " + favPlayer + ", Lieblingsclub = " + favClub + ", Lieblingsnation = " + favNation + ", Stadt = " + city + ", Land = " + country + ", Registriert seit = " + registeredSince);

					
					// Attribute cachen, damit sie spaeter (bei Abschluss aller Downloads) zur Datenbank hinzugefuegt werden	
					playerAttributsCache = new ArrayList<String>();
					// The later readers depend on this index layout: 0 alias, 1 key, 2 email, 3
					// tip visibility as a string, 4 favourite player, 5 club, 6 nation, 7 city, 8
					// country, 9 profile image. DownloadMatchplanTask and SetNewPasswordTask read
					// the list by these positions.
					playerAttributsCache.add(alias);
					playerAttributsCache.add(key);
					playerAttributsCache.add(email);
					playerAttributsCache.add(String.valueOf(tipVisibility));
					playerAttributsCache.add(favPlayer);
					playerAttributsCache.add(favClub);
					playerAttributsCache.add(favNation);
					playerAttributsCache.add(city);
					playerAttributsCache.add(country);
					playerAttributsCache.add(profileImage);
					
					
					// Liga - Objekte zunaechst cachen, dann je einzeln, je nachdem, welche Ligen der Spieler ausgewaehlt hat,
					// zur Datenbank hinzufuegen
					leaguesCache = new ArrayList<League>();	
					
					// Every offered league is cached with its id, name, matchday count, version
					// and current season. None of them is written to the database here.
					for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("ligen").length(); i++) {
						Log.d("TipAndWin", "F\u00d4\u00f8\u03a9lle LigaCache mit "+ serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getString("name"));
						leaguesCache.add(new League(serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getString("name"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("spieltage"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("version"), serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("aktuelle_saison")));
					}
					
					// Tips and groups are inserted right away only when the player does not have
					// to choose leagues. A failed insert throws, which ends the login through the
					// catch block.
					if(this.mustChooseLeagues == false) {
						// ============================================================
						// Tipps und Gruppen dem Client hinzufuegen
						// ============================================================
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("tips").length(); i++) {
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Tip mit Spiel ID " + serverResponse.getJSONObject(0).getJSONArray("tips").getJSONObject(i).getInt("spiel_id") + " und Liga ID " + serverResponse.getJSONObject(0).getJSONArray("tips").getJSONObject(i).getInt("liga_id") + " zur Datenbank hinzu!");
							// Each tip is built from its league id, match id and the home and away
							// goals, in that order.
							if(!parent.getDatabaseManager().addTip(new Tip(serverResponse.getJSONObject(0).getJSONArray("tips").getJSONObject(i).getInt("liga_id"),serverResponse.getJSONObject(0).getJSONArray("tips").getJSONObject(i).getInt("spiel_id"), serverResponse.getJSONObject(0).getJSONArray("tips").getJSONObject(i).getInt("tore_heim"), serverResponse.getJSONObject(0).getJSONArray("tips").getJSONObject(i).getInt("tore_gast")))) {
								throw new Exception(getString(R.string.error_login_insert_into_client));
							}
						}

						

						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("gruppen").length(); i++) {
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Gruppe " + serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getString("name") + " zur Datenbank hinzu!");
							if(!parent.getDatabaseManager().addGroup(new Group(serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getInt("gruppen_id"), serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getString("name"), serverResponse.getJSONObject(0).getJSONArray("gruppen").getJSONObject(i).getInt("art")))) {
								throw new Exception(getString(R.string.error_login_insert_into_client));
							}
						}
						
					}
					
					return null;		
				}
			} 
			catch (Exception e) {
				Log.d("TipAndWin", "Ein Fehler beim Login ist aufgetreten: " + e.getMessage());
				// Any failure, whether a JSON error, a failed insert or a mapped server error,
				// marks the login as failed and calls dropDatabase. The exception's message
				// becomes the toast text.
				this.loginSuccessful = false;
				parent.getDatabaseManager().dropDatabase(parent);
				resultMsg = e.getMessage();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			// The spinner is dismissed first, whatever the outcome.
			parent.dismissProgressDialog();

			if(loginSuccessful == false){
				parent.showToast(resultMsg);
			} else {
				// The league dialog gets the cached leagues as an array. The new-password dialog
				// is shown only when league choice is not required.
				if(mustChooseLeagues) {
					League[] leagues = new League[leaguesCache.size()];
					parent.showAlertDialogForChooseLeagues(leaguesCache.toArray(leagues));	
				} else if (mustSetNewPassword){
					parent.showAlertDialogForSetNewPassword();
				} else {
					// Checken, welche Ligen ausgewaehlt wurden, und corresponding downloading
					// als String in einem Format leagues = 1,2 an den HTTP Server senden
					StringBuilder leagues = new StringBuilder();
					// With neither flag set, every offered league is downloaded, joined the same
					// way as in onClick_downloadMatchplans, e.g. "1,2".
					for(int i = 0; i < leaguesCache.size(); i++) {
						if(i == 0 && leaguesCache.size() == 1) {
							leagues.append(leaguesCache.get(i).id);
						}
						else if(i == leaguesCache.size()-1) {
							leagues.append(leaguesCache.get(i).id);
						}
						else {
							leagues.append(leaguesCache.get(i).id + ",");
						}
					}
					new DownloadMatchplanTask().execute(leagues.toString());
				}

			}
		}
		
		/**
		 * Reached when onPreExecute cancels the task. The database is dropped, the spinner is
		 * closed and the encryption-error message is shown, whatever exception caused the cancel.
		 */
		protected void onCancelled() {
			super.onCancelled();
			// dismiss the dialog after Cancelling
			Log.d("TipAndWin", "Login mit onCancelled abgebrochen! ");
			parent.getDatabaseManager().dropDatabase(parent);
			parent.dismissProgressDialog();
			parent.showToast(getString(R.string.error_encrypt));
		}
	}
	
	/**
	 * Background Async Task to download the matchplans
	 * */
	private class DownloadMatchplanTask extends AsyncTask<String, Integer, Void> {
		
		String resultMsg = null;
		String selectedLeagues = null;
		boolean success = true;
		/**
		 * incrementProgress is the next match index that triggers a progress tick. progressSteps
		 * is the number of matches between two ticks.
		 */
		int incrementProgress = 0;
		int progressSteps = 0;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "DownloadMatchplanTask entered...");
			// Showing progress dialog bar
			parent.showProgressDialogBar(getString(R.string.please_wait), getString(R.string.download_matchplans));

		}

		protected Void doInBackground(String... params){
 
			try {
				// ============================================================
				// Checking if selected leagues are valid
				// ============================================================
				selectedLeagues = params[0];
				Log.d("TipAndWin", "Selektierte Ligen = " + selectedLeagues);

				if(selectedLeagues == null) {
					Log.d("TipAndWin", "Selektierte Ligen = null!");
					resultMsg = getString(R.string.general_error);
					throw new Exception(getString(R.string.general_error));
				}
				// ============================================================
				// Request - Parameter zusammenstellen
				// ============================================================
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				// The alias (cache index 0) and the server key (cache index 1) come from the login
				// cache. If no login has filled it, the resulting exception is caught like any
				// other failure.
				data.add(new BasicNameValuePair("alias", playerAttributsCache.get(0)));
				data.add(new BasicNameValuePair("leagues", selectedLeagues));
				data.add(new BasicNameValuePair("key", playerAttributsCache.get(1)));

				Log.d("TipAndWin", "ServerRequest f\u00d4\u00f8\u03a9r Spielplandownload mit Parameter: alias = " + playerAttributsCache.get(0) + ", Selektierte Ligen = " + selectedLeagues);
				// ============================================================
				// Getting server response 
				// ============================================================
				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.MATCHPLAN_DOWNLOAD, data);

				if(serverResponse == null) {
					Log.d("TipAndWin", "Serverantwort = null!");
					throw new Exception(getString(R.string.error_contacting_server));
				} else {

					// ============================================================
					// Getting JSON Parameter
					// ============================================================
					int success = serverResponse.getJSONObject(0).getInt("success");
					String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
					
					// The mapping matches LoginTask's, plus the server's insert error. Every
					// branch throws into the catch block.
					if (success == 0) {
						
						Log.d("TipAndWin", "Ein Fehler ist beim Download der Spielpl\u00d4\u00f8\u03a9ne auftreten!");
						// Wenn die Ligen nicht geladen werden konnten
						if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
							throw new Exception(getString(R.string.error_authentication));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) { 
							throw new Exception(getString(R.string.error_select_server));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString())) { 
							throw new Exception(getString(R.string.error_insert_into_server));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.JSON_ENCODE_ERROR.toString())) { 
							throw new Exception(getString(R.string.error_json_encode_server));
						} else {
							throw new Exception(getString(R.string.general_error));
						}
					
					} else {
						Log.d("TipAndWin", "Spielplandownload erfolgreich!");
						
						// ============================================================
						// Teams zur Datenbank hinzufuegen
						// ============================================================
						JSONArray teams = serverResponse.getJSONObject(0).getJSONArray("vereine");
						// Teams are inserted one at a time, outside the match transaction. A
						// failed insert aborts the whole download.
						for(int i = 0; i < teams.length(); i++) {
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Team " + teams.getJSONObject(i).getInt("verein_id") + " zur DB hinzu!");
							if(!parent.getDatabaseManager().addTeam(new Team(teams.getJSONObject(i).getInt("verein_id"), teams.getJSONObject(i).getString("name")))) {
								throw new Exception(getString(R.string.error_saving_matchplan));
							}
						}
						
						// A single-value publish switches the dialog text. onProgressUpdate tells
						// it apart from a tick because its first value is 1.
						publishProgress(1);

						/* ********************************************
						 * Spiele in einer SQL Transaktion einfuegen
						 * ********************************************/
						
						Log.d("TipAndWin", "Beginne SQL Transaktion!");
						// Ticks are spread so that roughly twenty fit into the match list. With 95
						// matches, progressSteps = ceil(95 / 20) = 5, so ticks fire at indices 5,
						// 10, …, 90, which is 18 ticks adding 5 each. With 10 matches the step is
						// 1 and there are 9 ticks. With 0 matches the loop never runs.
						progressSteps = (int)Math.ceil((float)serverResponse.getJSONObject(0).getJSONArray("spiele").length() / (float)20);
						incrementProgress = progressSteps;
						SQLiteDatabase db = parent.getDatabaseManager().getWritableDatabase();
						// All matches go into one SQLite transaction, so a failure part-way rolls
						// back every match of this download instead of leaving some of them
						// stored.
						db.beginTransaction();
						try {
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("spiele").length(); i++) {
							// ============================================================
							// Fortschritt aktualisieren
							// ============================================================
							if(i == incrementProgress) {
								publishProgress(0,5);
								incrementProgress = incrementProgress + progressSteps;
							}
							
							
							final int currentLeagueId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("liga_id");
							final int currentSeasonId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("saison_id");
							final int currentMatchId =  serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spiel_id");
							final int currentMatchdayId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spieltag_id");
							final int home = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("heim");
							final int away = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("gast");
							final int kind = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("art");
							
							int goalsHome = -1;
							int goalsAway = -1;
							
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Spiel Nummer " + currentMatchId + " der Liga " + currentLeagueId + " mit Saison " + currentSeasonId + " hinzu!");
							
							/**
							 * Tore koennen leer oder "null" sein,
							 * dann bleibt der Wert -1
							 */
							String goalsHomeString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_heim");
							String goalsAwayString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_gast");
							 
							// Goals given as an empty string or "null", in any letter case, keep
							// -1. Any other non-numeric text makes Integer.valueOf throw
							// NumberFormatException, which aborts the download and rolls back the
							// transaction.
							if(goalsHomeString == null || goalsHomeString.toLowerCase(Locale.US).equals("") || goalsHomeString.toLowerCase(Locale.US).equals("null") ) {
								goalsHome = -1;
							} else {
								goalsHome = Integer.valueOf(goalsHomeString);
							}
							
							if(goalsAwayString == null || goalsAwayString.toLowerCase(Locale.US).equals("") || goalsAwayString.toLowerCase(Locale.US).equals("null") ) {
								goalsAway = -1;
							} else {
								goalsAway = Integer.valueOf(goalsAwayString);
							}

							// The date is parsed and written back with the same pattern, so the
							// stored text keeps the "yyyy-MM-dd HH:mm:ss" form. Text that does not
							// match the pattern throws and aborts the download.
							DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
							DateTime date = formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("datum"));
							
							Match match = new Match(currentMatchId, home, away, goalsHome, goalsAway, date, currentMatchdayId, kind, currentSeasonId, null);
							
							// ============================================================
							// InsertStatement vorbereiten
							// ============================================================
							ContentValues values = new ContentValues();
							// These column names match the CREATE TABLE statements below, where
							// spiel_id is the primary key.
							values.put("spiel_id", match.id);
							values.put("heim", match.home);
							values.put("gast", match.away);
							values.put("tore_heim", match.goalsHome);
							values.put("tore_gast", match.goalsAway);
							values.put("datum", match.date.toString(formatter));
							values.put("spieltag_id", match.matchdayId);
							values.put("art", match.kind);
							values.put("saison_id", match.seasonId);

							// The league id picks one of five per-league tables, and each table is
							// created on first use. CONFLICT_REPLACE replaces an existing row with
							// the same spiel_id, so a repeated download overwrites matches instead
							// of adding duplicates. Matches with any other league id are skipped
							// without error.
							switch (currentLeagueId) {
							case 1:
								db.execSQL(
									"CREATE TABLE IF NOT EXISTS bundesliga_spiel("
										+ "spiel_id INTEGER PRIMARY KEY, "
										+ "heim INTEGER, "
										+ "gast INTEGER, "
										+ "tore_heim INTEGER, "
										+ "tore_gast INTEGER, "
										+ "datum TEXT, "
										+ "spieltag_id INTEGER, "
										+ "art INTEGER, "
										+ "saison_id INTEGER);"
								);
								db.insertWithOnConflict("bundesliga_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				                break;
							case 2:
								db.execSQL(
									"CREATE TABLE IF NOT EXISTS bundesliga2_spiel("
											+ "spiel_id INTEGER PRIMARY KEY, "
											+ "heim INTEGER, "
											+ "gast INTEGER, "
											+ "tore_heim INTEGER, "
											+ "tore_gast INTEGER, "
											+ "datum TEXT, "
											+ "spieltag_id INTEGER, "
											+ "art INTEGER, "
											+ "saison_id INTEGER);"
								);
								db.insertWithOnConflict("bundesliga2_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
								break;
							case 3:
								db.execSQL(
									"CREATE TABLE IF NOT EXISTS premierleague_spiel("
										+ "spiel_id INTEGER PRIMARY KEY, "
										+ "heim INTEGER, "
										+ "gast INTEGER, "
										+ "tore_heim INTEGER, "
										+ "tore_gast INTEGER, "
										+ "datum TEXT, "
										+ "spieltag_id INTEGER, "
										+ "art INTEGER, "
										+ "saison_id INTEGER);"
								);
								db.insertWithOnConflict("premierleague_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
								break;
							case 4:
								db.execSQL(
									"CREATE TABLE IF NOT EXISTS championsleague_spiel("
											+ "spiel_id INTEGER PRIMARY KEY, "
											+ "heim INTEGER, "
											+ "gast INTEGER, "
											+ "tore_heim INTEGER, "
											+ "tore_gast INTEGER, "
											+ "datum TEXT, "
											+ "spieltag_id INTEGER, "
											+ "art INTEGER, "
											+ "saison_id INTEGER);"
								);
								db.insertWithOnConflict("championsleague_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
								break;
							case 5:
								db.execSQL(
									"CREATE TABLE IF NOT EXISTS wm_spiel("
											+ "spiel_id INTEGER PRIMARY KEY, "
											+ "heim INTEGER, "
											+ "gast INTEGER, "
											+ "tore_heim INTEGER, "
											+ "tore_gast INTEGER, "
											+ "datum TEXT, "
											+ "spieltag_id INTEGER, "
											+ "art INTEGER, "
											+ "saison_id INTEGER);"
								);
								db.insertWithOnConflict("wm_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
								break;
							default:
								break;
							}
						}
						// The transaction is marked successful only after the loop completes. An
						// exception skips this line, so endTransaction in the finally block rolls
						// back every match of this download.
						db.setTransactionSuccessful();
						} finally {
							// Auch bei einem Fehler im Spiel beenden, sonst bleibt die Datenbank gesperrt
							db.endTransaction();
						}
						Log.d("TipAndWin", "SQL - Transaktion beendet! ");

						// ============================================================
						// Liga - Objekte zur Datenbank hinzufuegen
						// ============================================================
						String[] downloadedLeagueIds = selectedLeagues.split(",");
						// Only cached leagues whose id appears in the list are stored. With
						// leagues 1, 2 and 3 cached and "1,3" downloaded, leagues 1 and 3 are
						// added. A failed insert aborts the download.
						for(League l : leaguesCache) {
							for(int i = 0; i < downloadedLeagueIds.length; i++) {
								if(l.id == Integer.parseInt(downloadedLeagueIds[i])) {
									Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Liga " + l.id + " zur DB hinzu!");
									if(!parent.getDatabaseManager().addLeague(l)) {
										throw new Exception(getString(R.string.error_login_insert_into_client));
									}
	
								}
							}
						}
						// ============================================================
						// Infocenter - Eintrage dem Client hinzufuegen
						// ============================================================
						DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
						// An info entry with hat_bild equal to 1 is passed as true. The last
						// constructor argument is the literal true for every entry.
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("infocenter").length(); i++ ) {
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Infocenter - Nachricht " + serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("info_id") + " zur DB hinzu!");
							if(!parent.getDatabaseManager().addInfo(new Info(serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("info_id"), serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("titel_englisch"), serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("titel_deutsch"), serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("text_englisch"), serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("text_deutsch"), formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("datum")), serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("hat_bild") == 1, serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("liga_id"),true))) {
								throw new Exception(getString(R.string.error_login_insert_into_client));
							}
						}
						
							
						
						// ============================================================
						// Defaultmaessig erste downloadede Liga als Startliga, sowie als selektierte Liga speichern
						// ============================================================
						parent.getPreferenceManager().setLeagueAtAppStart(parent, Integer.parseInt(downloadedLeagueIds[0]));
						parent.getPreferenceManager().setCurrentLeague(parent, Integer.parseInt(downloadedLeagueIds[0]));
						
						// ============================================================
						// Login - Daten speichern
						// ============================================================
						Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Spieler " + playerAttributsCache.get(0) + " zur Datenbank hinzu!");
						// The player row is written last, after all other data has been stored.
						// The tip visibility is parsed back to an int from its string form at
						// cache index 3.
						if(!parent.getDatabaseManager().addPlayer(playerAttributsCache.get(0), playerAttributsCache.get(2), registeredSince, playerAttributsCache.get(1), Integer.parseInt(playerAttributsCache.get(3)), playerAttributsCache.get(4), playerAttributsCache.get(5), playerAttributsCache.get(6), playerAttributsCache.get(7), playerAttributsCache.get(8), playerAttributsCache.get(9))) {
							throw new Exception(getString(R.string.error_registration_insert_into_client));
						}
						
						// On success, resultMsg holds the success text, which onPostExecute shows
						// as a toast.
						resultMsg = getString(R.string.login_successful);

					}
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadMatchplanTask: " + e.getMessage());
				// A failure at any stage, including after teams, matches or leagues have been
				// stored, sets success to false, calls dropDatabase and keeps the exception's
				// message for the toast.
				success = false;
				parent.getDatabaseManager().dropDatabase(parent);
				resultMsg = e.getMessage();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialogBar();
				
			// A toast appears for both outcomes because resultMsg holds either the success text or
			// the error message. A null or empty message, such as an exception with no text, shows
			// nothing.
			if(resultMsg != null && !resultMsg.equals("")) {
				parent.showToast(resultMsg);
			}
			
			if(success == true) {
				// On tablets the overview fragment is shown only after a successful download. This
				// cast requires the host to be a MainMenuActivity.
				if(parent.isTablet()) {
					((MainMenuActivity) parent).showOverviewFragment();
				}
			}
			
			// On phones this fragment is popped from the back stack whether or not the download
			// succeeded.
			if(!parent.isTablet()) {
				parent.getSupportFragmentManager().popBackStack();
			}
			
			parent.setSelectedLeagueIcon();

		}
		
		protected void onProgressUpdate(Integer... progress) {	

			// A call with the single value 1 changes the dialog text. A call with (0, 5) advances
			// the bar by progress[1], and only that branch reads the second value.
			if(progress[0] == 1) {
				parent.setProgressBarMessage(getString(R.string.processing_matchplans));
			} else {
				parent.updateProgress(progress[1]);
			}
				
		}
		
		
	}
	/**
	 * Background Async Task to Forgot password
	 * */
	private class ForgotPasswordTask extends AsyncTask<String, String, Void> {

		String alias = null;
		String email = null;
		String language = null;
		/**
		 * Starts empty so that onPostExecute always has a string to show.
		 */
		String resultMsg = "";
		
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "ForgotPasswordTask entered...");
			// Showing progress dialog bar
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.checking_user_data));
		}

		protected Void doInBackground(String... params){
 
			try {
				this.alias = params[0];
				this.email = params[1];
				this.language = "de"; //TODO How to assign this parameter?
				
				// ============================================================
				// Getting server response 
				// ============================================================
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", this.alias));
				data.add(new BasicNameValuePair("email", this.email));
				data.add(new BasicNameValuePair("language", this.language));

				
				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.FORGOT_PASSWORD, data);

				if(serverResponse == null) {
					// A null response becomes an exception, so the catch block turns it into the
					// toast message.
					throw new Exception(getString(R.string.error_contacting_server));
				} else {
					int success = serverResponse.getJSONObject(0).getInt("success");
					String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");

					// A success value of 0 maps the server codes to localized messages. Every
					// branch throws, and unknown codes give the general error.
					if (success == 0) {
						if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
							throw new Exception(getString(R.string.error_authentication));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_UPDATE_ERROR.toString())) { 
							throw new Exception(getString(R.string.error_update_server));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.INVALID_EMAIL.toString())) { 
							throw new Exception(getString(R.string.error_invalid_email));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.INVALID_ALIAS.toString())) { 
							throw new Exception(getString(R.string.error_invalid_alias));
						} else {
							throw new Exception(getString(R.string.general_error));
						}
					} else {

						// The German variant adds " gesendet!" after the address, while other
						// languages end the message with the address.
						if(language.equals("de")) {
							resultMsg = getString(R.string.login_forgot_password_new_password_sent) + " " + email + " gesendet!";
						} else {
							resultMsg = getString(R.string.login_forgot_password_new_password_sent) + " " + email;
						}
					}
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in ForgotPasswordTask: " + e.getMessage());
				// This task writes nothing to the local database, so its catch block only keeps
				// the message and does not drop anything.
				resultMsg = e.getMessage();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialog();
			// Both the spinner and the forgot-password dialog close, and the message is shown,
			// after success and failure alike.
			parent.dismissAlertDialogForForgotPassword();
			parent.showToast(resultMsg);
		}
		
		protected void onCancelled() {
			super.onCancelled();
			// dismiss the dialog after Cancelling
			parent.dismissProgressDialog();
			parent.dismissAlertDialogForForgotPassword();
			parent.showToast(getString(R.string.general_error));
		}
	}
	
	/**
	 * Background Async Task to set new password
	 * */
	private class SetNewPasswordTask extends AsyncTask<String, Void, Void> {

		String password = null;
		String resultMsg = "";
		/**
		 * Stays true unless the catch block runs. Any server success value other than 0 counts as
		 * success.
		 */
		boolean success = true;
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "SetNewPasswordTask entered...");
			// Showing progress dialog bar
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.setting_new_password));
		}

		protected Void doInBackground(String... params){
 
			try {
				
				// The new password is hashed with SHA-256 as given, without trimming, and only the
				// hash is sent.
				this.password = Encrypt.sha256(params[0]);
				// ============================================================
				// Getting server response 
				// ============================================================
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				// The alias is taken from the login cache at index 0, so this task requires an
				// earlier successful LoginTask in the same fragment.
				data.add(new BasicNameValuePair("alias", playerAttributsCache.get(0)));
				data.add(new BasicNameValuePair("passwort", this.password));

				JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.SET_NEW_PASSWORD, data);

				if(serverResponse == null) {
					throw new Exception(getString(R.string.error_contacting_server));
				} else {
					int success = serverResponse.getJSONObject(0).getInt("success");
					String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");

					// A success value of 0 maps the server codes to localized messages, and
					// unknown codes give the general error.
					if (success == 0) {
						if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) {
							throw new Exception(getString(R.string.error_authentication));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_UPDATE_ERROR.toString())) { 
							throw new Exception(getString(R.string.error_update_server));
						} else if (errorMsg.equals(ServerManager.SERVER_RESPONSE.INVALID_ALIAS.toString())) { 
							throw new Exception(getString(R.string.error_invalid_alias));
						} else {
							throw new Exception(getString(R.string.general_error));
						}
					}
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in SetNewPasswordTask: " + e.getMessage());
				success = false;
				// A failure calls dropDatabase, as in the login and download tasks, and keeps the
				// message for the toast.
				parent.getDatabaseManager().dropDatabase(parent);
				resultMsg = e.getMessage();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialog();
			// On success the dialog closes and all cached leagues are downloaded, joined as "1,2"
			// style ids. On failure only the toast appears and the dialog stays open.
			if(success == true) {
				parent.dismissAlertDialogForSetNewPassword();
				// Checken, welche Ligen ausgewaehlt wurden, und corresponding downloading
				// als String in einem Format leagues = 1,2 an den HTTP Server senden
				StringBuilder leagues = new StringBuilder();
				for(int i = 0; i < leaguesCache.size(); i++) {
					if(i == 0 && leaguesCache.size() == 1) {
						leagues.append(leaguesCache.get(i).id);
					}
					else if(i == leaguesCache.size()-1) {
						leagues.append(leaguesCache.get(i).id);
					}
					else {
						leagues.append(leaguesCache.get(i).id + ",");
					}
				}
				new DownloadMatchplanTask().execute(leagues.toString());
			}else {
				parent.showToast(resultMsg);
			}
		}
			
		/**
		 * On cancel the database is dropped, both the spinner and the new-password dialog are
		 * closed, and the general error is shown.
		 */
		protected void onCancelled() {
			super.onCancelled();
			// dismiss the dialog after Cancelling
			parent.getDatabaseManager().dropDatabase(parent);
			parent.dismissProgressDialog();
			parent.dismissAlertDialogForSetNewPassword();
			parent.showToast(getString(R.string.general_error));
		}
	}
	

	
}
