/*
 * Runs the registration screen: it checks the form input, sends the registration to the server on
 * a background task, and then downloads match plans for the leagues the user picks into the local
 * database. RegistrationTask posts the hashed credentials and stores the server's key,
 * registration date and offered leagues in this fragment's fields. DownloadMatchplanTask reads
 * those fields, so it needs a successful registration first. It then writes teams, matches,
 * leagues, info messages and the player locally. A failure in either task drops the local
 * database, and the user is shown the message in a toast.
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
import android.widget.CheckBox;
import android.widget.EditText;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class RegistrationFragment extends Fragment 
{	
	public static final String		TAG = RegistrationFragment.class.getSimpleName();
	
	// Views
	private EditText				et_alias = null;
	private EditText				et_password = null;
	private EditText				et_passwordConfirmation = null;
	private EditText				et_email = null;
	private EditText				et_emailConfirmation = null;
	private CheckBox				cb_newsletter = null;
	
	// Attribute
	private MultipanelActivity 		parent = null;
	/**
	 * Set by RegistrationTask from the server's "key" field. DownloadMatchplanTask sends it with
	 * the download request and stores it with the player, so it stays null until a registration
	 * has succeeded.
	 */
	private String					key = null;
	/**
	 * Server date string from "registriert_seit", kept unparsed and handed to addPlayer as is.
	 */
	private String					registeredSince = null;
	/**
	 * Leagues the server offered at registration, copied here in RegistrationTask.onPostExecute.
	 * DownloadMatchplanTask stores only the ones whose ids are in the user's selection.
	 */
	private League[]				leagues = null;
		
	/**
	 * Inflates the layout and keeps references to the form fields. Every validator and both tasks
	 * read these fields, so nothing else may run before this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() RegistrationFragment entered...");
		
		// View zurückgeben
		View v = inflater.inflate(R.layout.registration_fragment, container, false);
		
		// Views referenzieren
		this.et_alias = (EditText)v.findViewById(R.id.et_alias);
		this.et_password = (EditText)v.findViewById(R.id.et_password);
		this.et_passwordConfirmation = (EditText)v.findViewById(R.id.et_password_confirmation);
		this.et_email = (EditText)v.findViewById(R.id.et_email);
		this.et_emailConfirmation = (EditText)v.findViewById(R.id.et_email_confirmation);
		this.cb_newsletter = (CheckBox)v.findViewById(R.id.cb_newsletter);
		
		return v;
	}
	
	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	// The parent is only assigned here, and the click handlers and tasks all call through it.
    	// They work only once the fragment has been resumed, and the activity must be a
    	// MultipanelActivity or this cast throws.
    	this.parent = (MultipanelActivity)getActivity();
    	this.parent.setTitle(getString(R.string.registration));
    }
	
	/* (non-Javadoc)
	 * Alias - Regeln
	 * Mindestens 3 Zeichen
	 * Maximal 12 Zeichen
	 */
	private boolean isAliasFormatValid()
	{
		// The trimmed length must be within 3 to 12 inclusive. For example, "ab" fails, "abc"
		// passes, and a 13-character alias fails. Surrounding spaces are ignored, so "  ab  "
		// still counts as 2.
		return (this.et_alias.getText().toString().trim().length() < 3) || (this.et_alias.getText().toString().trim().length() > 12) ? false : true;
	}
	
	/* (non-Javadoc)
	 * Passwort - Regeln
	 * Mindestens 3 Zeichen
	 */
	private boolean isPasswordFormatValid()
	{
		// Only a lower bound of 3 trimmed characters applies, and there is no maximum or character
		// rule.
		return (this.et_password.getText().toString().trim().length() < 3) ? false : true;
	}
	
	/* (non-Javadoc)
	 * Passwortbestätigung - Regeln
	 * Passwort und Passwortbestätigung identisch
	 */
	private boolean isPasswordConfirmationFormatValid()
	{
		// Both values are trimmed before comparing, so trailing spaces in either field do not
		// cause a mismatch.
		if(this.et_password.getText().toString().trim().equals(this.et_passwordConfirmation.getText().toString().trim()))
		{
			return true;
		}
		else return false;
	}
	
	/* (non-Javadoc)
	 * E-Mail - Regeln
	 * Optionales Eingabefeld.
	 * Ist dieses Feld jedoch ausgefüllt, so muss es dem Format
	 * "a@b.c" entsprechen!
	 */
	private boolean isEmailFormatValid()
	{
		// An empty email is valid, so the remaining checks only apply once something has been
		// typed.
		String email = this.et_email.getText().toString().trim();
		if(email.length() == 0) // E-Mail - Feld war nicht ausgefüllt -> ok
		{
			return true;
		}
		else
		{
			// A single pass records how many '@' there are, where the last '@' is, and where the
			// last '.' is. With no dot, lastPositionDot stays 0.
			char[] emailChar = email.toCharArray();
			int countAt = 0;
			int positionAt = 0;
			int lastPositionDot = 0;
			
			// E-Mail - Adresse aufbrechen und Position von "@" und "." merken
			for(int i = 0; i < emailChar.length; ++i)
			{
				if(emailChar[i] == '@')
				{
					++countAt;
					positionAt = i;
				}
				else if(emailChar[i] == '.')
				{
					lastPositionDot = i;
				}
			}
			
			if(countAt != 1) // "@" kam nicht genau 1x vor
			{
				return false;
			}
			else if(lastPositionDot < positionAt) // Mindestens 1 Punkt hinter dem "@"
			{
				return false;
			}
			else if(email.substring(0, positionAt).length() == 0) // Mindestens 1 Zeichen vor dem "@"
			{
				return false;
			}
			else if(email.substring(positionAt + 1, lastPositionDot).length() == 0) // Mindestens 1 Zeichen zwischen "@" und "."
			{
				return false;
			}
			else if(email.substring(lastPositionDot + 1, email.length()).length() == 0) // Mindestens 1 Zeichen hinter "."
			{
				return false;
			}
			else return true;
		}
	}
	
	/* (non-Javadoc)
	 * E-Mail Bestätigung - Regeln
	 * Optionales Eingabefeld. Ist dieses Feld ausgefüllt, so müssen
	 * sowohl Eingabefeld als auch Bestätigung identisch sein!
	 */
	private boolean isEmailConfirmationFormatValid()
	{
		String email = this.et_email.getText().toString().trim();
		if(email.length() == 0) // E-Mail - Feld war nicht ausgefüllt -> ok
		{
			return true;
		}
		else
		{
			// The confirmation is only compared when the email is non-empty. An unused email field
			// therefore accepts any confirmation text.
			String emailConfirmation = this.et_emailConfirmation.getText().toString().trim();
			if(email.equals(emailConfirmation)) // E-Mail stimmte mit Bestätigung überein
			{
				return true;
			}
			else return false;
		}
	}
	
	// Click Handler
	public void onClick_doRegistration()
	{
		// The validators run in a fixed order, and only the first failing rule produces a toast.
		// The background registration only starts once all five pass.
		if(!isAliasFormatValid())
		{
			this.parent.showToast(getString(R.string.alias_format_invalid));
		}
		else if(!isPasswordFormatValid())
		{
			this.parent.showToast(getString(R.string.password_format_invalid));
		}
		else if(!isPasswordConfirmationFormatValid())
		{
			this.parent.showToast(getString(R.string.password_confirmation_invalid));
		}
		else if(!isEmailFormatValid())
		{
			this.parent.showToast(getString(R.string.email_format_invalid));
		}
		else if(!isEmailConfirmationFormatValid())
		{
			this.parent.showToast(getString(R.string.email_confirmation_invalid));
		}
		else
		{
			// Alles ok! Registrierung wird "gebaut" und an Server geschickt
			new RegistrationTask().execute();
		}
	}
	
	/* (non-Javadoc)
	 * Methode die nach der Ligaauswahl im AlertDialog aufgerufen wird
	 * Sie startet den DownloadMatchplanTask
	 */
	public void onClick_downloadMatchplans(ArrayList<League> selectedLeagues)
	{
		// Liga - ID's aus ArrayList auslesen
		StringBuilder leagues = new StringBuilder();
		// Joins the ids with commas and no trailing comma. Leagues 1, 3 and 5 give "1,3,5".
		// DownloadMatchplanTask later splits this string on "," and parses each part as an int.
		for(int i = 0; i < selectedLeagues.size(); ++i)
		{
			if(i == selectedLeagues.size()-1) // Nicht am Ende ein Komma hinzufügen!
			{				
				leagues.append(selectedLeagues.get(i).id);
			}
			else
			{
				leagues.append(selectedLeagues.get(i).id+",");
			}
		}
		
		// Doinbackground Parameter befüllen:
		String[] params = new String[1];
		// The comma-separated id string is the task's only parameter and arrives as params[0] in
		// doInBackground.
		params[0] = leagues.toString();
		new DownloadMatchplanTask().execute(params);
	}
		
	/**
	 * Downloads teams, matches and info messages for the selected leagues and saves them locally.
	 * It also records the chosen leagues, the start league and the player. Any exception in
	 * doInBackground is caught there, marks failure and drops the whole database, so a partly
	 * written import is not kept.
	 */
	private class DownloadMatchplanTask extends AsyncTask<String, Integer, Void>
	{
		/**
		 * Message shown as a toast in onPostExecute. It holds the success text or the message of
		 * the exception that stopped the download.
		 */
		String							resultMsg = null;
		String							alias = null;
		String							selectedLeagues = null;
		/**
		 * Starts true and is only cleared in the catch block of doInBackground.
		 */
		boolean 						success = true;	// Annahme: Alles hat gut geklappt
		/**
		 * Match index at which the next progress step is published. It starts at progressSteps and
		 * grows by that step each time it is reached.
		 */
		int								incrementProgress = 0;	// Attribut zum etappenweisen Erhöhen der Ladeleiste
		int								progressSteps = 0;		// Attribut zum etappenweisen Erhöhen der Ladeleiste
		
		/**
		 * Reads the alias on the UI thread before the background work starts. If reading it
		 * throws, cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
		 */
		@Override
		protected void onPreExecute()
		{
		   super.onPreExecute();
		   
		   Log.d("TipAndWin", "DownloadMatchplanTask entered...");
		   
		   // Aktivitätsanzeige einblenden
		   parent.showProgressDialogBar(getString(R.string.please_wait), getString(R.string.download_matchplans));
		   
		   try
		   {
			   this.alias = et_alias.getText().toString().trim();
		   }
		   catch(Exception e)
		   {
			   cancel(true);
		   }
		}
		
		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				// A null selection is turned into the general error and goes through the same
				// catch path as a server failure.
				this.selectedLeagues = params[0];
				if(this.selectedLeagues == null)
				{
					this.resultMsg = getString(R.string.general_error);
					throw new Exception(getString(R.string.general_error));
				}
					   		   	
			   	// Parameter für Netzwerkkommunikation zusammenpacken:
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				// Parameter 1 = alias
				BasicNameValuePair posting1 = new BasicNameValuePair("alias", this.alias);
				data.add(posting1);
				// Parameter 2 = comma - separated - String liga_id
				BasicNameValuePair posting2 = new BasicNameValuePair("leagues", this.selectedLeagues);
				data.add(posting2);
				// Parameter 3 = key
				BasicNameValuePair posting3 = new BasicNameValuePair("key", key);
				data.add(posting3);		
			   	    
			   	Log.d("TipAndWin", "F\u00d4\u00f8\u03a9hre Spielplandownload mit Parameter alias = "+this.alias+", leagues = "+this.selectedLeagues+" durch!");
			   	    
			   	// The request carries alias, leagues and key. A null response means the server
			   	// could not be reached or its answer could not be read.
			   	JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.MATCHPLAN_DOWNLOAD, data);
			   	    
			   	// Antwort wurde nicht richtig gelesen!
			   	if(serverResponse == null)
			   	{
			   		Log.d("TipAndWin", "Serverantwort = null!");
			   		throw new Exception(getString(R.string.error_contacting_server));
			   	}
				else // Serverkommunikation erfolgreich, Antwort ausgelesen und verarbeitet
			   	{		   	
			   		// Only the first object of the response array is used. It must contain
			   		// "success" and "error_msg" even on success, or getInt and getString throw.
			   		int success = serverResponse.getJSONObject(0).getInt("success");
			   		String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
				   	    
				   	if(success == 0) // Etwas hat nicht geklappt
				   	{
				   		// Known server error codes are mapped to localized messages. Each one is
				   		// thrown so that the catch block sets resultMsg, and any other code
				   		// becomes the general error.
				   		if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
				   		{
				   			throw new Exception(getString(R.string.error_authentication));
				   		}
				   		else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
				   		{
				   			throw new Exception(getString(R.string.error_select_server));
				   		}
				   		else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString()))
				   		{
				   			throw new Exception(getString(R.string.error_insert_into_server));
				   		}
				   		else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.JSON_ENCODE_ERROR.toString()))
				   		{
				   			throw new Exception(getString(R.string.error_json_encode_server));
				   		}
				   		else // Sonstige Fehler
				   		{
				   			throw new Exception(getString(R.string.general_error));
				   		}
				   	}
				   	else
				   	{
				   		Log.d("TipAndWin", "Serverantwort positiv, JSON-String erhalten!");
				   		    
				   		// Vereine aus dem JSON Array 'vereine' in DB speichern
				   		JSONArray teams = serverResponse.getJSONObject(0).getJSONArray("vereine");
				   		// Teams are saved one by one before the matches. The first addTeam call
				   		// that returns false aborts the whole download.
				   		for(int i = 0; i < teams.length(); ++i)
				   		{
				   			Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Team "+teams.getJSONObject(i).getInt("verein_id")+" zur DB hinzu!");
				   			// Each "vereine" entry needs "verein_id" and "name". A missing key
				   			// throws JSONException, which also ends in the catch block.
				   			if(!parent.getDatabaseManager().addTeam(new Team(teams.getJSONObject(i).getInt("verein_id"), teams.getJSONObject(i).getString("name"))))
				   			{
				   				throw new Exception(getString(R.string.error_saving_matchplan));
				   			}
				   		}
				   		
				   		// Hinweis & Feedback für User dass die Daten verarbeitet werden
				   		publishProgress(1);
				   		
				   		Log.d("TipAndWin", "Beginne SQL Transaktion!");
				   		// All match inserts share one transaction. The finally block ends it
				   		// whether or not setTransactionSuccessful was reached, and without that
				   		// call the inserts are rolled back.
				   		SQLiteDatabase db = parent.getDatabaseManager().getWritableDatabase();
			   			db.beginTransaction();
				   		try {
				   		
			   			// Step width for at most 20 progress updates of 5 each. Example: 100
			   			// matches give a step of 5, so updates fire at i = 5, 10, ..., 95, which
			   			// is 19 updates and 95 in all. The step is rounded up, so 25 matches give
			   			// a step of 2 and 12 updates, and the bar never passes 100.
			   			this.progressSteps = (int)Math.ceil(serverResponse.getJSONObject(0).getJSONArray("spiele").length()/20.0f);
			   			this.incrementProgress = this.progressSteps;
				   		// Walks every entry in "spiele". When i reaches incrementProgress, 5 is
				   		// added to the progress bar.
				   		for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("spiele").length(); ++i)
				   		{
				   			if(i == this.incrementProgress)
				   			{
				   				// Update Ladeleiste und erhöhe incrementProgress
								publishProgress(0, 5);
								this.incrementProgress+=this.progressSteps;
				   			}
					   		
				   			// Spielparameter laden
				   			int currentLeagueId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("liga_id");
			   				// Each match needs liga_id, saison_id, spiel_id, spieltag_id, heim,
			   				// gast and art as ints. A missing field throws and drops the database.
			   				int currentSeasonId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("saison_id");
			   				int currentMatchId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spiel_id");
			   				int currentMatchdayId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spieltag_id");
			   				int home = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("heim");
			   				int away = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("gast");
			   				int kind = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("art");
			   				// -1 marks a match without a result and stays when the server sends an
			   				// empty string or "null".
			   				int goalsHome = -1;
			   				int goalsAway = -1;				   			    
				   			  		
				   			Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Spiel Nummer "+currentMatchId+" der Liga "+currentLeagueId+" mit Saison "+currentSeasonId+" hinzu!");
				   			    
				   			// MySQL's Null Ergebnisse abfangen:
			   				String goalsHomeString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_heim");
							String goalsAwayString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_gast");
			    			// "null" is compared case-insensitively, so "NULL" also keeps -1. Any
			    			// other text goes to Integer.valueOf, so a non-numeric value throws
			    			// NumberFormatException and fails the whole download.
			    			if(goalsHomeString != null && !goalsHomeString.toLowerCase(Locale.US).equals("") && !goalsHomeString.toLowerCase(Locale.US).equals("null")) goalsHome = Integer.valueOf(goalsHomeString);
			    			if(goalsAwayString != null && !goalsAwayString.toLowerCase(Locale.US).equals("") && !goalsAwayString.toLowerCase(Locale.US).equals("null")) goalsAway = Integer.valueOf(goalsAwayString);			    		
				   				
				   			// Datum String holen, in DateTime umwandeln
				   			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");	// Muster, eine Fabrik für's verwirklichen von neuen Mustern
				   			// The date must match "yyyy-MM-dd HH:mm:ss" or parseDateTime throws.
				   			// It is later written back with the same formatter, so the stored text
				   			// keeps the server's layout.
				   			DateTime date = formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("datum"));
							    	
				   			// Spiel Objekt erstellen
				   			Match match = new Match(currentMatchId, home, away, goalsHome, goalsAway, date, currentMatchdayId, kind, currentSeasonId, null);
				   			
				   			// Spielparameter in die Werte schreiben und SQL Insert bauen:
				   			ContentValues values = new ContentValues();
				   			// The column names match the CREATE TABLE statements below. The key
				   			// passed as null to the Match constructor is not written to the row.
				   			values.put("spiel_id", match.id);
				   			values.put("heim", match.home);
				   			values.put("gast", match.away);
				   			values.put("tore_heim", match.goalsHome);
				   			values.put("tore_gast", match.goalsAway);
				   			values.put("datum", match.date.toString(formatter));
				   			values.put("spieltag_id", match.matchdayId);
				   			values.put("art", match.kind);
				   			values.put("saison_id", match.seasonId);
				   			// The league id picks the table, one per league 1 to 5. Each table is
				   			// created on first use, and CONFLICT_REPLACE overwrites a row with the
				   			// same spiel_id, so downloading again updates matches. A match with
				   			// any other league id hits no case and is skipped without error.
				   			switch(currentLeagueId)
				   			{
			    				case 1:	// Bundesliga
	 		   						db.execSQL("CREATE TABLE IF NOT EXISTS bundesliga_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
	 		   						db.insertWithOnConflict("bundesliga_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	 		   						break;
	 		   					case 2:	// Bundesliga 2
	 		   						db.execSQL("CREATE TABLE IF NOT EXISTS bundesliga2_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
	 		   						db.insertWithOnConflict("bundesliga2_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	 		   						break;
	 		   					case 3:	// Premier League
	 		   						db.execSQL("CREATE TABLE IF NOT EXISTS premierleague_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
	 		   						db.insertWithOnConflict("premierleague_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	 		   						break;
	 		   					case 4:	// Champions League
	 		   						db.execSQL("CREATE TABLE IF NOT EXISTS championsleague_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
	 		   						db.insertWithOnConflict("championsleague_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	 		   						break;
	 		   					case 5:	// WM
	 		   						db.execSQL("CREATE TABLE IF NOT EXISTS wm_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
	 		   						db.insertWithOnConflict("wm_spiel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	 		   						break;
				   			}
				   		}
				   		
				   		// Only reached when every match was handled without an exception, and this
				   		// is what commits the inserts.
				   		db.setTransactionSuccessful();
				   		} finally {
				   			// Auch bei einem Fehler beenden, sonst bleibt die Datenbank gesperrt
				   			db.endTransaction();
				   		}
				   		Log.d("TipAndWin", "SQL - Transaktion erfolgreich!");
					   		       		
				   		// Geladene Liga - Ids aus String extrahieren
						String[] downloadedLeagueIds = this.selectedLeagues.split(",");
							
						// Liga - Objekte zur internen Datenbank hinzufügen:
				   		for(League l : leagues)
					   	{
							// For each league offered at registration, checks whether its id
							// appears in the selection. With the selection "1,3", leagues 1 and 3
							// are stored and the rest are ignored. Each part must parse as an int
							// or parseInt throws.
							for(int i=0; i<downloadedLeagueIds.length; ++i)
							{
								if(l.id == Integer.parseInt(downloadedLeagueIds[i]))
								{
									Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Liga "+l.id+" zur DB hinzu!");
									if(!parent.getDatabaseManager().addLeague(l))
									{
										throw new Exception(getString(R.string.error_login_insert_into_client));
									}
								}
							}						   		
						}
				   		
				   		// Infocenter - Nachrichten aus der Serverantwort auslesen, in DB speichern
				   		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");	// Muster, eine Fabrik für's verwirklichen von neuen Mustern
						// Every entry in "infocenter" is stored as an Info built from its id,
						// English and German titles and texts, and parsed date. A "hat_bild" value
						// of 1 maps to true and any other value to false, and the last constructor
						// argument is always true.
						for(int i = 0; i < serverResponse.getJSONObject(0).getJSONArray("infocenter").length(); ++i)
						{
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Infocenter - Nachricht "+serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("info_id")+" zur DB hinzu!");
							if(!parent.getDatabaseManager().addInfo(
									new Info(serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("info_id"),
											serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("titel_englisch"),
											serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("titel_deutsch"),
											serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("text_englisch"),
											serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("text_deutsch"),
											formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("datum")),
											serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("hat_bild") == 1 ? true : false,
											serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("liga_id"),
											true)))
							{
								throw new Exception(getString(R.string.error_login_insert_into_client));
							}
						}
						
						// Erste geladene Liga als Start- und aktuelle Liga speichern
						parent.getPreferenceManager().setLeagueAtAppStart(parent, Integer.parseInt(downloadedLeagueIds[0]));
						// The first id in the selection becomes both the start league and the
						// current league. For "3,1" that is league 3, so the order of the
						// selection matters here.
						parent.getPreferenceManager().setCurrentLeague(parent, Integer.parseInt(downloadedLeagueIds[0]));
				   		
				   		// Spieler Objekt zur internen Datenbank hinzufügen:
						Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Spieler "+this.alias+" zur Datenbank hinzu!");
						// The player is written last, with the email from the form and the key and
						// date from the registration. The success message is set only after this
						// call returns true.
						if(!parent.getDatabaseManager().addPlayer(this.alias, et_email.getText().toString().trim(), registeredSince, key))
						{
							throw new Exception(getString(R.string.error_registration_insert_into_client));
						}						
												
				   		this.resultMsg = getString(R.string.registration_successful);
				   	}
			   	}
			}
			catch(Exception e)
			{
				// Every failure path ends here. It clears success, drops the local database, and
				// shows the exception message as the toast.
				Log.d("TipAndWin", "Error in DownloadMatchplanTask: "+e.getMessage());
				this.success = false;
				parent.getDatabaseManager().dropDatabase(parent);	// DB löschen
				this.resultMsg = e.getMessage();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread once doInBackground returns. It closes the progress dialog and
		 * shows resultMsg when that is non-empty.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// Aktivitätsanzeige entfernen
			parent.dismissProgressDialogBar();
			
			// A failure whose exception had no message leaves resultMsg null, and then no toast is
			// shown.
			if(this.resultMsg != null && !this.resultMsg.equals(""))
			{
				parent.showToast(resultMsg);
			}
			
			// Wenn alles gut geklappt hat:
			if(this.success)	
			{
				// Anzeige des OverviewFragments auf Tabletts.
				if(parent.isTablet())
				{
					((MainMenuActivity)parent).showOverviewFragment();
				}
			}
			
			// Wenn das Gerät ein Handy ist, wird das Fragment vom Backstack genommen.
			if(!parent.isTablet())
			{
				// On phones the fragment leaves the back stack whether the download succeeded or
				// failed. On tablets it stays, and after a success the overview is shown instead,
				// which needs the parent to be a MainMenuActivity.
				parent.getSupportFragmentManager().popBackStack();
			}
		}
		
		/**
		 * Two kinds of progress arrive here: publishProgress(1) switches the dialog text to
		 * processing, and publishProgress(0, 5) adds values[1] to the bar.
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			if(values[0] == 1)
			{				
				parent.setProgressBarMessage(getString(R.string.processing_matchplans));
			}
			else
			{
				parent.updateProgress(values[1]);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Log.d("TipAndWin", "Spielplandownload in onCancelled() abgebrochen!");
			
			// Reached when reading the alias failed in onPreExecute. The database is dropped here
			// as well, matching the failure handling in doInBackground.
			parent.getDatabaseManager().dropDatabase(parent);
			
			parent.dismissProgressDialogBar(); // Aktivitätsanzeige entfernen
			parent.showToast(getString(R.string.error_encrypt));
		}
	}
	
	/**
	 * Sends the registration request and collects the leagues the server offers. On success it
	 * writes key and registeredSince into the fragment, and onPostExecute copies the leagues and
	 * opens the league selection dialog.
	 */
	private class RegistrationTask extends AsyncTask<Void, Void, Void>
	{
		String					alias = null;
		String 					password = null;
		String					email = null;
		/**
		 * HMAC that the server can check against alias, email and the hashed password.
		 */
		String					authCode = null;
		String					newsletter = null;
		boolean 				registrationSuccessful = true;	// Annahme: Alles hat gut geklappt
		/**
		 * Starts empty rather than null, so a successful registration shows no toast in
		 * onPostExecute.
		 */
		String					resultMsg = "";
		League[]				leaguesToDownload = null;
		ArrayList<NameValuePair> data = null;
		
		/**
		 * All form values are read and the request parameters are built here on the UI thread.
		 * doInBackground then only has to send this.data.
		 */
		@Override 
	    protected void onPreExecute()
	    {
			super.onPreExecute();
			
			Log.d("TipAndWin", "RegistrationTask entered...");
			
			// Aktivitätsanzeige einblenden
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.do_registration));
			
			try
			{
				this.alias = et_alias.getText().toString().trim();
				// Only the SHA-256 hash of the trimmed password is kept and sent.
				this.password = Encrypt.sha256(et_password.getText().toString().trim()); // Passwort wird gehasht!
				this.email = et_email.getText().toString().trim();
				// The hash must be computed first, because the authCode covers alias, email and
				// hashed password concatenated in that order, keyed with
				// ServerManager.STANDARD_KEY.
				this.authCode = Encrypt.hmac(this.alias+this.email+this.password, ServerManager.STANDARD_KEY);
				// The checkbox is sent as the string "1" or "0".
				this.newsletter = (cb_newsletter.isChecked() ? "1" : "0");
			   	
				// Parameter für Netzwerkkommunikation zusammenpacken:
			   	this.data = new ArrayList<NameValuePair>();
				// Parameter 1 = alias
				BasicNameValuePair posting1 = new BasicNameValuePair("alias", this.alias);
				this.data.add(posting1);
				// Parameter 2 = passwort
				BasicNameValuePair posting2 = new BasicNameValuePair("passwort", this.password);
				this.data.add(posting2);
				// Parameter 3 = email
				BasicNameValuePair posting3 = new BasicNameValuePair("email", this.email);
				this.data.add(posting3);
				// Parameter 4 = hmac authCode sha256 Standardkey
				BasicNameValuePair posting4 = new BasicNameValuePair("authcode", this.authCode);
				this.data.add(posting4);
				// Parameter 5 = newsletter
				BasicNameValuePair posting5 = new BasicNameValuePair("newsletter", this.newsletter);
				this.data.add(posting5);
				// Parameter 6 = udid
				BasicNameValuePair posting6 = new BasicNameValuePair("udid", Utils.getUdid(getActivity()));
				// The device id from Utils.getUdid is added as the sixth and last parameter.
				this.data.add(posting6);
				
			}
			catch(Exception e)
			{
				Log.d("TipAndWin", "Error in RegistrationTask: "+e.getMessage());
				this.registrationSuccessful = false;
				// A failure while building the parameters cancels the task, so doInBackground is
				// skipped and onCancelled runs instead of onPostExecute.
				cancel(true);
			}
	    }
		
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	try
			{
	    		Log.d("TipAndWin", "F\u00d4\u00f8\u03a9hre Registrierung durch mit Parameter: "+this.alias+", "+this.email+", "+this.newsletter);
		   	    	    
		   	    // Sends the six prepared parameters. A null response is treated as a connection
		   	    // error.
		   	    JSONArray serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.REGISTRATION, this.data);
		   	    
		   	    // Antwort wurde nicht richtig gelesen!
		   	    if(serverResponse == null)
		   	    {
		   	    	Log.d("TipAndWin", "Serverantwort = null!");
		   	    	throw new Exception(getString(R.string.error_contacting_server));
		   	    }
				else // Serverkommunikation erfolgreich, Antwort ausgelesen und verarbeitet
		   	    {		   	
			   	    int success = serverResponse.getJSONObject(0).getInt("success");
			   	    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
			   	    
			   	    // Same error mapping as the download task, plus DUPLICATE_ACCOUNT for an alias
			   	    // or account the server already knows.
			   	    if(success == 0) // Etwas hat nicht geklappt
			   	    {
			   	    	if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
			   	    	{
			   	    		throw new Exception(getString(R.string.error_authentication));
			   	    	}
			   	    	else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString()))
			   	    	{
			   	    		throw new Exception(getString(R.string.error_insert_into_server));
			   	    	}
			   	    	else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
			   	    	{
			   	    		throw new Exception(getString(R.string.error_select_server));
			   	    	}
			   	    	else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.DUPLICATE_ACCOUNT.toString()))
			   	    	{
			   	    		throw new Exception(getString(R.string.error_registration_duplicate_account));
			   	    	}
			   	    	else // Sonstige Fehler
			   	    	{
			   	    		throw new Exception(getString(R.string.general_error));
			   	    	}
			   	    }
			   	    else
			   	    {
			   	    	Log.d("TipAndWin", "Registrierung erfolgreich!");
			   	    	    
			   	    	// Parameter Rückgabewerte auslesen und separate Attribute belegen:
			   	    	key = serverResponse.getJSONObject(0).getString("key");
			   	    	// These are written to the fragment's fields, not the task's, so that the
			   	    	// later DownloadMatchplanTask can send the key and store both values with
			   	    	// the player.
			   	    	registeredSince = serverResponse.getJSONObject(0).getString("registriert_seit");	// Serverformat DateString!
			   	    	    
			   	    	// Downloadbare Ligen aus dem JSON Array 'ligen' auslesen
			   	    	this.leaguesToDownload = new League[serverResponse.getJSONObject(0).getJSONArray("ligen").length()];
			   	    	
			   	    	// The array is sized to the "ligen" array, so an empty list gives a
			   	    	// zero-length array. Each entry needs liga_id, name, spieltage, version
			   	    	// and aktuelle_saison.
			   	    	for(int i = 0; i < leaguesToDownload.length; ++i)
						{
							Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Liga "+serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id")+" zu den m\u00d4\u00f8\u03a9glichen downloadbaren Ligen hinzu!");
							leaguesToDownload[i] = new League(serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id"),
											        serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getString("name"),
											        serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("spieltage"),
											        serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("version"),
											        serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("aktuelle_saison"));
						}
			   	    }
		   	    }
			}
	    	catch(Exception e)
			{
				Log.d("TipAndWin", "Fehler bei der Registrierung: "+e.getMessage());
				this.registrationSuccessful = false;
				// Any error drops the local database and keeps the exception message for the
				// toast.
				parent.getDatabaseManager().dropDatabase(parent); // DB löschen
				this.resultMsg = e.getMessage();
			}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	        super.onPostExecute(result);
	        
	        // Aktivitätsanzeige entfernen
			parent.dismissProgressDialog();
			
			// Only failures set a non-empty resultMsg, so this toast appears on errors.
			if(this.resultMsg != null && !this.resultMsg.equals(""))
			{
				parent.showToast(resultMsg);
			}
	        
	        // Wenn die Regristrierung geklappt hat, kann nun der Liga - Auswahldialog
	        // angezeigt werden.
	        if(this.registrationSuccessful)
	        {
	        	// The offered leagues are copied into the fragment before the dialog opens, so
	        	// they are in place for the download task that follows the selection.
	        	leagues = this.leaguesToDownload;
	        	parent.showAlertDialogForChooseLeagues(leaguesToDownload);	// AlertDialog Ligenauswahl in Activity schalten
	        	Log.d("TipAndWin", "Registrierung abgeschlossen und Ligaauswahldialog sichtbar!");	
	        }
	    }
	    
	    @Override
	    protected void onCancelled()
	    {
	    	super.onCancelled();
	    	Log.d("TipAndWin", "Fehler beim F\u00d4\u00f8\u03a9llen der Parameter, Registrierung in onCancelled() abgebrochen!");
	    	
	    	// Same cleanup as a failure in doInBackground. The database is dropped, the dialog is
	    	// closed and an error toast is shown.
	    	parent.getDatabaseManager().dropDatabase(parent);
	    	
	    	parent.dismissProgressDialog(); // Aktivitätsanzeige entfernen
	    	parent.showToast(getString(R.string.error_encrypt));
	    }
	}
}
