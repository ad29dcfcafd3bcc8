/*
 * Keeps the app's local SQLite store: one player row with its profile, the followed leagues,
 * groups, teams, info entries, and for league ids 1 to 5 a match table and a tip table each, all
 * five pairs sharing one column layout. Nearly every method gets a handle from the helper, runs
 * one or a few queries, maps cursor rows into the model types, mostly by column position, and
 * closes cursor and database in its finally block. Errors are caught and turned into sentinel
 * results such as -1, 0, null, "" or false instead of being thrown. Several readers call other
 * methods here (getTip, getLeagues, getCurrentSeasonIdForLeague) while holding their own handle,
 * and those calls close the database when they finish. Dates are stored as text in the pattern
 * yyyy-MM-dd HH:mm:ss, so date filters and sorting can be done in SQL.
 */
package de.pridavan.tipandwin_soccer.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.model.Tip;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Extends SQLiteOpenHelper, so the platform runs onCreate when the file is first opened and
 * onUpgrade when DATABASE_VERSION is higher than the version recorded in the file; every query
 * below goes through this helper's getReadableDatabase or getWritableDatabase.
 */
public class DatabaseManager extends SQLiteOpenHelper
{
	// Allgemein
	public static final String DATABASE_NAME = "tipandwin.db";
	/**
	 * Raising this value makes the helper call onUpgrade with the stored and the new version on
	 * the next open; onUpgrade only changes the schema for the step from 1 to 2, so any other step
	 * leaves the tables as they are.
	 */
	public static final int DATABASE_VERSION = 2;
	
	// Tabellennamen
	public static final String TABLE_SPIELER_LIGEN = "spieler_ligen";
	public static final String TABLE_SPIELER_GRUPPEN = "spieler_gruppen";
	public static final String TABLE_SPIELER = "spieler";
	public static final String TABLE_SPIELER_PROFIL = "spieler_profil";
	public static final String TABLE_VEREINE = "vereine";
	/**
	 * The match tables come in a fixed pairing with league ids used by every switch in this class:
	 * 1 is bundesliga, 2 bundesliga2, 3 premierleague, 4 championsleague and 5 wm, each with the
	 * matching tip table further down.
	 */
	public static final String TABLE_BUNDESLIGA_SPIEL = "bundesliga_spiel";
	public static final String TABLE_BUNDESLIGA2_SPIEL = "bundesliga2_spiel";
	public static final String TABLE_PREMIERLEAGUE_SPIEL = "premierleague_spiel";
	public static final String TABLE_CHAMPIONSLEAGUE_SPIEL = "championsleague_spiel";
	public static final String TABLE_WM_SPIEL = "wm_spiel";
	/**
	 * Tip tables hold at most one row per match id, because spiel_id is their primary key, with
	 * the predicted home and away goals; their CREATE strings spell the table and column names out
	 * literally, so renaming these constants or the COLUMN_TORE_* constants alone would not change
	 * those tables.
	 */
	public static final String TABLE_BUNDESLIGA_TIPP = "bundesliga_tipp";
	public static final String TABLE_BUNDESLIGA2_TIPP = "bundesliga2_tipp";
	public static final String TABLE_PREMIERLEAGUE_TIPP = "premierleague_tipp";
	public static final String TABLE_CHAMPIONSLEAGUE_TIPP = "championsleague_tipp";
	public static final String TABLE_WM_TIPP = "wm_tipp";
	/**
	 * Info rows also carry a liga_id, which lets deleteLeague remove a league's infos together
	 * with its league row.
	 */
	public static final String TABLE_INFOCENTER = "infocenter";
	
	// Allgemeine Spalten
	public static final String COLUMN_NAME = "name";
	/**
	 * Kept per league in spieler_ligen; addLeague fills it from League.version and getLeagues
	 * reads it back as the fourth column.
	 */
	public static final String COLUMN_VERSION = "version";
	
	// Spalten Tabelle Spieler-Gruppen
	public static final String COLUMN_GRUPPEN_ID = "gruppen_id";
	/**
	 * Used by two kinds of tables: the groups table stores Group.kind here, and every match table
	 * has the same column, which is passed to the Match constructor in the eighth position.
	 */
	public static final String COLUMN_ART = "art";
	
	// Spalten Tabelle Spieler
	public static final String COLUMN_ALIAS = "alias";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_KEY = "key";
	/**
	 * Stored as plain text; getRegisteredSince parses it with the yyyy-MM-dd HH:mm:ss pattern, so
	 * a value that addPlayer received in any other form reads back as null.
	 */
	public static final String COLUMN_REGISTRIERT_SEIT = "registriert_seit";
	
	// Spalten Tabelle Spieler-Profil
	public static final String COLUMN_TIPP_SICHTBARKEIT = "tipp_sichtbarkeit";
	/**
	 * The profile table has no separate id: its integer primary key is the tipp_sichtbarkeit
	 * column itself. The code treats the table as holding one row, reading the first row and
	 * updating with no where clause.
	 */
	public static final String COLUMN_LIEBLINGS_SPIELER = "lieblings_spieler";
	public static final String COLUMN_LIEBLINGS_VEREIN = "lieblings_verein";
	public static final String COLUMN_LIEBLINGS_NATION = "lieblings_nation";
	public static final String COLUMN_STADT = "stadt";
	public static final String COLUMN_LAND = "land";
	/**
	 * Declared as a BLOB, yet setProfileImage writes a Base64 string and the readers use
	 * getString; an empty string marks "no picture". The column was added by onUpgrade to files
	 * created at version 1.
	 */
	public static final String COLUMN_PROFILBILD = "profilbild";
	
	// Spalten Tabelle Spieler-Ligen
	public static final String COLUMN_LIGA_ID = "liga_id";
	/**
	 * Filled from League.matchdays by addLeague and read back as the third column by getLeagues.
	 */
	public static final String COLUMN_SPIELTAGE = "spieltage";
	/**
	 * getCurrentSeasonIdForLeague reads this value, and getCurrentMatchday then limits the
	 * matchday's rows to that season.
	 */
	public static final String COLUMN_AKTUELLE_SAISON = "aktuelle_saison";
	
	// Spalten Tabelle Vereine
	public static final String COLUMN_VEREIN_ID = "verein_id";
	
	// Spalten Tabelle Info-Center
	public static final String COLUMN_INFO_ID = "info_id";
	public static final String COLUMN_TITEL_DEUTSCH = "titel_deutsch";
	public static final String COLUMN_TITEL_ENGLISCH = "titel_englisch";
	public static final String COLUMN_TEXT_DEUTSCH = "text_deutsch";
	public static final String COLUMN_TEXT_ENGLISCH =  "text_englisch";
	/**
	 * Shared by the info and match tables. All writers and readers use the fixed-width pattern
	 * yyyy-MM-dd HH:mm:ss, whose fields run from year down to second, so plain text comparison and
	 * ORDER BY on this column follow time order.
	 */
	public static final String COLUMN_DATUM = "datum";
	/**
	 * hat_bild and neu are integers that getInfos turns into booleans by comparing with 1; addInfo
	 * always stores neu as 1, resetNewCountInfos sets it to 0 on every row, and getNewCountInfos
	 * counts the rows still at 1.
	 */
	public static final String COLUMN_HAT_BILD = "hat_bild";
	public static final String COLUMN_NEU = "neu";
	
	// Spalten Tabelle Spiele (allgemein)
	public static final String COLUMN_SPIEL_ID = "spiel_id";
	/**
	 * In the match tables the column order is spiel_id, heim, gast, tore_heim, tore_gast, datum,
	 * spieltag_id, art, saison_id. Many readers use getInt(0) to getInt(8) by position rather than
	 * by name, and getLastFiveMatches joins SELECT * from several tables with UNION, so all five
	 * CREATE strings must keep this order and column count.
	 */
	public static final String COLUMN_HEIM = "heim";
	public static final String COLUMN_GAST = "gast";
	/**
	 * Only rows with both scores at or above zero enter the tip statistics and getLastFiveMatches;
	 * getDirectCompareTeams skips rows whose scores are both -1, and the draw count excludes -1
	 * explicitly.
	 */
	public static final String COLUMN_TORE_HEIM = "tore_heim";
	public static final String COLUMN_TORE_GAST = "tore_gast";
	/**
	 * Matches with equal spieltag_id form one matchday; getMatchdays starts a new Matchday each
	 * time this value changes between consecutive rows.
	 */
	public static final String COLUMN_SPIELTAG_ID = "spieltag_id";
	public static final String COLUMN_SAISON_ID = "saison_id";
	
	//DatabaseManager-Konstruktor
	public DatabaseManager(Context context)
	{
		// Passes no cursor factory, so the default one is used. The file is not opened here; the
		// helper opens it on the first getReadableDatabase or getWritableDatabase call, which is
		// when onCreate or onUpgrade run.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	// Erzeugungsbefehl Tabelle Spieler-Ligen
	public static final String CREATE_TABLE_SPIELER_LIGEN = 
			"CREATE TABLE IF NOT EXISTS " 
					+ TABLE_SPIELER_LIGEN
					+ "("
					+ COLUMN_LIGA_ID + " INTEGER PRIMARY KEY, " 
					+ COLUMN_NAME + " TEXT, "
					+ COLUMN_SPIELTAGE + " INTEGER, "
					+ COLUMN_VERSION + " INTEGER, "
					+ COLUMN_AKTUELLE_SAISON + " INTEGER"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Spieler-Gruppen
	public static final String CREATE_TABLE_SPIELER_GRUPPEN = 
			"CREATE TABLE IF NOT EXISTS "
					+ TABLE_SPIELER_GRUPPEN
					+ "("
					+ COLUMN_GRUPPEN_ID + " INTEGER PRIMARY KEY, " 
					+ COLUMN_NAME + " TEXT, "
					+ COLUMN_ART + " INTEGER"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Spieler
	public static final String CREATE_TABLE_SPIELER = 
			"CREATE TABLE IF NOT EXISTS "
					+ TABLE_SPIELER 
					+ "("
					+ COLUMN_ALIAS + " TEXT PRIMARY KEY, " 
					+ COLUMN_EMAIL + " TEXT, " 
					+ COLUMN_KEY + " TEXT, "
					+ COLUMN_REGISTRIERT_SEIT + ", TEXT"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Spieler-Profil
	public static final String CREATE_TABLE_SPIELER_PROFIL =
			"CREATE TABLE IF NOT EXISTS "
					+ TABLE_SPIELER_PROFIL
					+ "("
					+ COLUMN_TIPP_SICHTBARKEIT + " INTEGER PRIMARY KEY, " 
					+ COLUMN_LIEBLINGS_SPIELER + " TEXT, "
					+ COLUMN_LIEBLINGS_VEREIN + " TEXT, "
					+ COLUMN_LIEBLINGS_NATION + " TEXT, "
					+ COLUMN_STADT + " TEXT, "
					+ COLUMN_LAND + " TEXT, "
					+ COLUMN_PROFILBILD + " BLOB"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Vereine
	public static final String CREATE_TABLE_VEREINE = 
			"CREATE TABLE IF NOT EXISTS "
					+ TABLE_VEREINE 
					+ "("
					+ COLUMN_VEREIN_ID + " INTEGER PRIMARY KEY, " 
					+ COLUMN_NAME + " TEXT"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Info-Center
	public static final String CREATE_TABLE_INFOCENTER = 
			"CREATE TABLE IF NOT EXISTS "
					+ TABLE_INFOCENTER
					+ "("
					+ COLUMN_INFO_ID + " INTEGER PRIMARY KEY, " 
					+ COLUMN_TITEL_ENGLISCH + " TEXT, " 
					+ COLUMN_TITEL_DEUTSCH + " TEXT,  "
					+ COLUMN_TEXT_ENGLISCH + " TEXT,  "
					+ COLUMN_TEXT_DEUTSCH + " TEXT,  "
					+ COLUMN_DATUM + " TEXT,  "
					+ COLUMN_HAT_BILD + " INTEGER,  "
					+ COLUMN_LIGA_ID + " INTEGER, "
					+ COLUMN_NEU + " INTEGER"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Bundesliga-Spiele
	public static final String CREATE_TABLE_BUNDESLIGA_SPIEL =
			"CREATE TABLE IF NOT EXISTS " 
					+ TABLE_BUNDESLIGA_SPIEL
					+ "(" 
					+ COLUMN_SPIEL_ID + " INTEGER PRIMARY KEY, "
					+ COLUMN_HEIM + " INTEGER, " 
					+ COLUMN_GAST + " INTEGER, "
					+ COLUMN_TORE_HEIM + " INTEGER, " 
					+ COLUMN_TORE_GAST + " INTEGER, " 
					+ COLUMN_DATUM + " TEXT, "
					+ COLUMN_SPIELTAG_ID + " INTEGER, "
					+ COLUMN_ART + " INTEGER, "
					+ COLUMN_SAISON_ID + " INTEGER"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Bundesliga-2-Spiele
	public static final String CREATE_TABLE_BUNDESLIGA2_SPIEL =
			"CREATE TABLE IF NOT EXISTS " 
					+ TABLE_BUNDESLIGA2_SPIEL
					+ "(" 
					+ COLUMN_SPIEL_ID + " INTEGER PRIMARY KEY, "
					+ COLUMN_HEIM + " INTEGER, " 
					+ COLUMN_GAST + " INTEGER, "
					+ COLUMN_TORE_HEIM + " INTEGER, " 
					+ COLUMN_TORE_GAST + " INTEGER, " 
					+ COLUMN_DATUM + " TEXT, "
					+ COLUMN_SPIELTAG_ID + " INTEGER, "
					+ COLUMN_ART + " INTEGER, "
					+ COLUMN_SAISON_ID + " INTEGER"
					+ ");";
	
	// Erzeugungsbefehl Tabelle Premier-League-Spiele
	public static final String CREATE_TABLE_PREMIERLEAGUE_SPIEL =
			"CREATE TABLE IF NOT EXISTS " 
					+ TABLE_PREMIERLEAGUE_SPIEL
					+ "(" 
					+ COLUMN_SPIEL_ID + " INTEGER PRIMARY KEY, "
					+ COLUMN_HEIM + " INTEGER, " 
					+ COLUMN_GAST + " INTEGER, "
					+ COLUMN_TORE_HEIM + " INTEGER, " 
					+ COLUMN_TORE_GAST + " INTEGER, " 
					+ COLUMN_DATUM + " TEXT, "
					+ COLUMN_SPIELTAG_ID + " INTEGER, "
					+ COLUMN_ART + " INTEGER, "
					+ COLUMN_SAISON_ID + " INTEGER"
					+ ");";
	
	// Anweisung zum erzeugen der Tabelle Champions-League-Spiele
	public static final String CREATE_TABLE_CHAMPIONSLEAGUE_SPIEL =
			"CREATE TABLE IF NOT EXISTS " 
					+ TABLE_CHAMPIONSLEAGUE_SPIEL
					+ "(" 
					+ COLUMN_SPIEL_ID + " INTEGER PRIMARY KEY, "
					+ COLUMN_HEIM + " INTEGER, " 
					+ COLUMN_GAST + " INTEGER, "
					+ COLUMN_TORE_HEIM + " INTEGER, " 
					+ COLUMN_TORE_GAST + " INTEGER, " 
					+ COLUMN_DATUM + " TEXT, "
					+ COLUMN_SPIELTAG_ID + " INTEGER, "
					+ COLUMN_ART + " INTEGER, "
					+ COLUMN_SAISON_ID + " INTEGER"
					+ ");";
	
	// Anweisung zum erzeugen der Tabelle WM-Spile
	public static final String CREATE_TABLE_WM_SPIEL =
			"CREATE TABLE IF NOT EXISTS " 
					+ TABLE_WM_SPIEL
					+ "(" 
					+ COLUMN_SPIEL_ID + " INTEGER PRIMARY KEY, "
					+ COLUMN_HEIM + " INTEGER, " 
					+ COLUMN_GAST + " INTEGER, "
					+ COLUMN_TORE_HEIM + " INTEGER, " 
					+ COLUMN_TORE_GAST + " INTEGER, " 
					+ COLUMN_DATUM + " TEXT, "
					+ COLUMN_SPIELTAG_ID + " INTEGER, "
					+ COLUMN_ART + " INTEGER, "
					+ COLUMN_SAISON_ID + " INTEGER"
					+ ");";
	
	// Anweisung zum erzeugen der Tabelle Bundesliga-Tipp
	public static final String CREATE_TABLE_BUNDESLIGA_TIPP =
			"CREATE TABLE IF NOT EXISTS bundesliga_tipp(spiel_id INTEGER PRIMARY KEY, tore_heim INTEGER, tore_gast INTEGER);";
	
	// Anweisung zum erzeugen der Tabelle Bundesliga-2-Tipp
	public static final String CREATE_TABLE_BUNDESLIGA2_TIPP =
			"CREATE TABLE IF NOT EXISTS bundesliga2_tipp(spiel_id INTEGER PRIMARY KEY, tore_heim INTEGER, tore_gast INTEGER);";
	
	// Anweisung zum erzeugen der Tabelle Premier-League-Tipp
	public static final String CREATE_TABLE_PREMIERLEAGUE_TIPP =
			"CREATE TABLE IF NOT EXISTS premierleague_tipp(spiel_id INTEGER PRIMARY KEY, tore_heim INTEGER, tore_gast INTEGER);";
	
	// Anweisung zum erzeugen der Tabelle Champions-League-Tipp
	public static final String CREATE_TABLE_CHAMPIONSLEAGUE_TIPP =
			"CREATE TABLE IF NOT EXISTS championsleague_tipp(spiel_id INTEGER PRIMARY KEY, tore_heim INTEGER, tore_gast INTEGER);";
	
	// Anweisung zum erzeugen der Tabelle WM-Tipp
	public static final String CREATE_TABLE_WM_TIPP =
			"CREATE TABLE IF NOT EXISTS wm_tipp(spiel_id INTEGER PRIMARY KEY, tore_heim INTEGER, tore_gast INTEGER);";
	
	//Methode die beim ersten Aufruf der Anwendung ausgeführt wird
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Creates only the player, profile, league, team, group and info tables. Tip tables are
		// created on demand by addTip right before its insert, and the per-league match CREATE
		// strings are public constants that this class itself never executes.
		db.execSQL(CREATE_TABLE_SPIELER);
		db.execSQL(CREATE_TABLE_SPIELER_PROFIL);
		db.execSQL(CREATE_TABLE_SPIELER_LIGEN);
		db.execSQL(CREATE_TABLE_VEREINE);
		db.execSQL(CREATE_TABLE_SPIELER_GRUPPEN);
		db.execSQL(CREATE_TABLE_INFOCENTER);
	}

	/**
	 * Only the exact pair oldVersion 1 and newVersion 2 does anything: it adds the picture column
	 * that fresh databases already get from CREATE_TABLE_SPIELER_PROFIL. Any other pair of
	 * versions passes through without a schema change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion == 1 && newVersion == 2)
			db.execSQL("ALTER TABLE " + TABLE_SPIELER_PROFIL + " ADD COLUMN " + COLUMN_PROFILBILD + " BLOB");
	}
	
	/**
	 * Removes the whole database file by name through the given Context, so every table and row
	 * goes, not just league data.
	 */
	public void dropDatabase(Context context)
	{
		context.deleteDatabase(DATABASE_NAME);
	}
	
	/**
	 * Returns aktuelle_saison from the league's row in spieler_ligen. It returns -1 when no row
	 * has that liga_id, when the cursor is null, or when the query throws.
	 */
	public int getCurrentSeasonIdForLeague(int leagueId)
	{
		SQLiteDatabase db = null;
		Cursor valuesLiga = null;
		int currentSeasonId;
		
		try
		{
			db = getReadableDatabase();
			valuesLiga = db.query(TABLE_SPIELER_LIGEN, new String[] {COLUMN_AKTUELLE_SAISON}, COLUMN_LIGA_ID + " = ?", new String[]{ String.valueOf(leagueId) }, null, null, null);
			// moveToFirst returns false on an empty result, so an unknown league id ends in -1
			// here and not in an exception.
			if(valuesLiga != null)
			{
				if(valuesLiga.moveToFirst())
					currentSeasonId = valuesLiga.getInt(0);
				else
					return -1;
			}
			else
				return -1;
		}
		catch(Exception ex)
		{
			return -1;
		}
		finally
		{
			if(valuesLiga != null && !valuesLiga.isClosed())
				valuesLiga.close();
			// The helper hands out one shared database object, so this close also closes the
			// handle of any caller that called this method while holding its own db;
			// getCurrentMatchday checks and reopens for that reason.
			if(db != null && db.isOpen())
				db.close();
		}
		
		return currentSeasonId;
	}
	
	/**
	 * Finds the spieltag_id of the earliest match in the league's table that kicks off at or after
	 * the current local time. There is no season filter, so stored older seasons take part too.
	 * Returns -1 when no upcoming match exists, the league id is unknown, or the query fails.
	 */
	public int getCurrentMatchdayId(int leagueId)
	{
		SQLiteDatabase db = null;
		Cursor matchIds = null;
		String tableMatches = null;
		int currentMatchdayId;

		try
		{
			db = getReadableDatabase();
			// League ids other than 1 to 5 leave tableMatches null; db.query then throws, and the
			// catch turns that into -1.
			switch(leagueId)
			{
				case 1: tableMatches = TABLE_BUNDESLIGA_SPIEL; break;
				case 2: tableMatches = TABLE_BUNDESLIGA2_SPIEL; break;
				case 3: tableMatches = TABLE_PREMIERLEAGUE_SPIEL; break;
				case 4: tableMatches = TABLE_CHAMPIONSLEAGUE_SPIEL; break;
				case 5: tableMatches = TABLE_WM_SPIEL; break;
			}
			
			// The current time is formatted with the same pattern as the stored dates so that the
			// text comparison datum >= ? orders correctly.
			DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			DateTime now = new DateTime();
			String sqlDateTime = now.toString(format);
			
			// Sorting ascending and taking the first row picks the next upcoming match; a match
			// starting in the same second as now still counts because of >=.
			matchIds = db.query(tableMatches, new String[] {COLUMN_SPIELTAG_ID}, COLUMN_DATUM + " >= ?", new String[] {sqlDateTime}, null, null, COLUMN_DATUM + " ASC");
			if(matchIds != null && matchIds.getCount() > 0)
			{
				matchIds.moveToFirst();
				currentMatchdayId = matchIds.getInt(0);
			}
			else
				return -1;
		}
		catch(Exception ex)
		{
			return -1;
		}
		finally
		{
			if(matchIds != null && !matchIds.isClosed())
				matchIds.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return currentMatchdayId;
	}
	
	/**
	 * Builds the matchday that holds the next match at or after the given time. It first takes
	 * that match's spieltag_id, as getCurrentMatchdayId does but with the caller's time, then
	 * loads every match of that matchday in the league's current season, including matches already
	 * kicked off, and attaches the stored tip where there is one. Returns null when no upcoming
	 * match exists, the season has no rows for that matchday, or any step throws.
	 */
	public Matchday getCurrentMatchday(DateTime now, int leagueId)
	{
		SQLiteDatabase db = null;
		Cursor matchIds = null;
		Cursor valuesMatch = null;
		Cursor valuesTip = null;
		
		String tableMatches = "";
		String tableTips = "";
		
		ArrayList<Match> matchdayMatches;
		Matchday currentMatchday;
		
		try
		{
			db = getReadableDatabase();
			
			// An unknown league id leaves both names as empty strings; the query on an empty table
			// name fails, and the outer catch returns null.
			switch(leagueId)
			{
				case 1: tableMatches = TABLE_BUNDESLIGA_SPIEL; tableTips = TABLE_BUNDESLIGA_TIPP; break;
				case 2: tableMatches = TABLE_BUNDESLIGA2_SPIEL; tableTips = TABLE_BUNDESLIGA2_TIPP; break;
				case 3: tableMatches = TABLE_PREMIERLEAGUE_SPIEL; tableTips = TABLE_PREMIERLEAGUE_TIPP; break;
				case 4: tableMatches = TABLE_CHAMPIONSLEAGUE_SPIEL; tableTips = TABLE_CHAMPIONSLEAGUE_TIPP; break;
				case 5: tableMatches = TABLE_WM_SPIEL; tableTips = TABLE_WM_TIPP; break;
			}
			
			DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			String sqlDateTime = now.toString(format);
			
			matchIds = db.query(tableMatches, new String[] {COLUMN_SPIELTAG_ID},  COLUMN_DATUM + " >= ?", new String[] {sqlDateTime}, null, null, COLUMN_DATUM + " ASC");
			
			// getCount guards the case of no upcoming match; a cursor with rows is then read at
			// its first row, the earliest upcoming kickoff.
			if(matchIds != null && matchIds.getCount() > 0)
			{
				matchIds.moveToFirst();
				
				int matchDayId = matchIds.getInt(0);
				matchdayMatches = new ArrayList<Match>();
				
				// The season lookup opens and closes the shared database itself, which can leave
				// db closed at this point.
				int seasonId = getCurrentSeasonIdForLeague(leagueId);
				
				// Reopens the handle closed by getCurrentSeasonIdForLeague; without this the next
				// query would run on a closed database and the method would return null through
				// the catch.
				if(db == null || !db.isOpen())
					db = getReadableDatabase();
				
				// Filtering on season as well as matchday keeps out rows with the same matchday
				// number from other seasons in the same table. Ordering by datum makes the first
				// and last list entries the earliest and latest kickoff.
				valuesMatch = db.query(tableMatches, new String[] {"*"}, COLUMN_SPIELTAG_ID + " = ? AND " + COLUMN_SAISON_ID + " = ?", new String[] {String.valueOf(matchDayId), String.valueOf(seasonId)}, null, null, COLUMN_DATUM + " ASC");
				if(valuesMatch != null && valuesMatch.getCount() > 0 )
				{
					while(valuesMatch.moveToNext())
					{
						try
						{
							// Failures of the tip query are swallowed. If the tip table does not
							// exist yet, because addTip has never run for this league, every
							// lookup throws, valuesTip stays null and each match is added without
							// a tip.
							valuesTip = db.query(tableTips, new String[] {COLUMN_TORE_HEIM, COLUMN_TORE_GAST}, COLUMN_SPIEL_ID + " = ?", new String[] {valuesMatch.getString(valuesMatch.getColumnIndex(COLUMN_SPIEL_ID))}, null, null, null);
						}
						catch(Exception ex){}
							
						// A tip row present gives the Match a Tip with the predicted goals read
						// from tip columns 0 and 1; otherwise the same Match is built with null as
						// its tip.
						if(valuesTip != null && valuesTip.getCount() != 0)
						{
							valuesTip.moveToFirst();
							
							matchdayMatches.add(new Match(valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SPIEL_ID)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_HEIM)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_GAST)), 
									valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_TORE_HEIM)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_TORE_GAST)), format.parseDateTime(valuesMatch.getString(valuesMatch.getColumnIndex(COLUMN_DATUM))), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SPIELTAG_ID)), 
									valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_ART)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SAISON_ID)), 
									new Tip(leagueId, valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SPIEL_ID)), valuesTip.getInt(0), valuesTip.getInt(1))));
						}
						else
						{
							matchdayMatches.add(new Match(valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SPIEL_ID)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_HEIM)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_GAST)), 
									valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_TORE_HEIM)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_TORE_GAST)), format.parseDateTime(valuesMatch.getString(valuesMatch.getColumnIndex(COLUMN_DATUM))), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SPIELTAG_ID)), 
									valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_ART)), valuesMatch.getInt(valuesMatch.getColumnIndex(COLUMN_SAISON_ID)), 
									null));
						}
						
						// Each tip cursor is closed inside the loop, so at most one is open at a
						// time; the finally block closes the last one only if it is still open.
						if(valuesTip != null)
							valuesTip.close();
					}
					
					// Season and dates come from the list: the season of the first match equals
					// seasonId because of the filter. For example, three matches on Friday
					// evening, Saturday and Sunday give a start on Friday and an end on Sunday,
					// since the rows are sorted by datum.
					currentMatchday = new Matchday(matchDayId, matchdayMatches, matchdayMatches.get(0).seasonId, leagueId, matchdayMatches.get(0).date, matchdayMatches.get(matchdayMatches.size() - 1).date);
					return currentMatchday;
				}
				else
					return null;
			}
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(matchIds != null && !matchIds.isClosed())
				matchIds.close();
			if(valuesMatch != null && !valuesMatch.isClosed())
				valuesMatch.close();
			if(valuesTip != null && !valuesTip.isClosed())
				valuesTip.close();
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Maps every row of the groups table to Group(id, name, kind) by the table's column order
	 * gruppen_id, name, art. Returns an empty list when there are no groups and null when the
	 * query throws.
	 */
	public ArrayList<Group> getGroups()
	{
		SQLiteDatabase db = null;
		Cursor valuesGruppen = null;
		ArrayList<Group> groups = new ArrayList<Group>();
		
		try
		{
			db = getReadableDatabase();
			// A null column list selects all columns in table order, which the positional
			// getInt(0), getString(1) and getInt(2) rely on.
			valuesGruppen = db.query(TABLE_SPIELER_GRUPPEN, null, null, null, null, null, null);
			if(valuesGruppen != null)
			{
				while(valuesGruppen.moveToNext())
					groups.add(new Group(valuesGruppen.getInt(0), valuesGruppen.getString(1), valuesGruppen.getInt(2)));
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesGruppen != null && !valuesGruppen.isClosed())
				valuesGruppen.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return groups;
	}
	
	/**
	 * Counts the tips whose spiel_id joins to a match of the given season in the league's tables,
	 * whether the match has been played or not. An unknown league id runs no query and yields 0; a
	 * failure returns the count held when it occurred, which is 0 unless it came after the read.
	 */
	public int getTypedMatches(int leagueId, int seasonId)
	{
		SQLiteDatabase db = null;
		Cursor valuesTipsMatches = null;
		
		int totalTipsCount = 0;
		
		try
		{
			db = getReadableDatabase();
			
			// Ohne Ergebnis faellt ein Fall in den naechsten durch
			switch(leagueId)
			{
				case 1: 
					valuesTipsMatches = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t." + COLUMN_SPIEL_ID + " = s." + COLUMN_SPIEL_ID + " AND s.saison_id = ?", new String[] {String.valueOf(seasonId)}); 
					// COUNT(*) without GROUP BY always returns exactly one row, so moveToNext
					// succeeds whenever the cursor exists and the break is reached; the next
					// league's query only runs when rawQuery returned null.
					if(valuesTipsMatches != null && valuesTipsMatches.moveToNext())
					{
						totalTipsCount = valuesTipsMatches.getInt(0);
						break;
					}
				case 2: 
					valuesTipsMatches = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t." + COLUMN_SPIEL_ID + " = s." + COLUMN_SPIEL_ID + " AND s.saison_id = ?", new String[] {String.valueOf(seasonId)}); 
					if(valuesTipsMatches != null && valuesTipsMatches.moveToNext())
					{
						totalTipsCount = valuesTipsMatches.getInt(0);
						break;
					}
				case 3: 
					valuesTipsMatches = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t." + COLUMN_SPIEL_ID + " = s." + COLUMN_SPIEL_ID + " AND s.saison_id = ?", new String[] {String.valueOf(seasonId)});
					if(valuesTipsMatches != null && valuesTipsMatches.moveToNext())
					{
						totalTipsCount = valuesTipsMatches.getInt(0);
						break;
					}
				case 4: 
					valuesTipsMatches = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t." + COLUMN_SPIEL_ID + " = s." + COLUMN_SPIEL_ID + " AND s.saison_id = ?", new String[] {String.valueOf(seasonId)});
					if(valuesTipsMatches != null && valuesTipsMatches.moveToNext())
					{
						totalTipsCount = valuesTipsMatches.getInt(0);
						break;
					}
				case 5: 
					valuesTipsMatches = db.rawQuery("SELECT COUNT(*) AS count FROM "+ TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t." + COLUMN_SPIEL_ID + " = s." + COLUMN_SPIEL_ID + " AND s.saison_id = ?", new String[] {String.valueOf(seasonId)});
					if(valuesTipsMatches != null && valuesTipsMatches.moveToNext())
						totalTipsCount = valuesTipsMatches.getInt(0);
					break;
			}
		}
		catch(Exception ex)
		{
			return totalTipsCount;
		}
		finally
		{
			if(valuesTipsMatches != null && !valuesTipsMatches.isClosed())
				valuesTipsMatches.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return totalTipsCount;
	}
	
	/**
	 * Counts exact hits: tips whose home and away goals both equal the result, among matches whose
	 * scores are both at least zero. A matchdayId of -1 covers the whole season; any other value
	 * covers that one matchday. For example, a result of 2:1 with a tip of 2:1 counts, while a tip
	 * of 3:1 does not.
	 */
	public int getTypedCorrectResult(int leagueId, int seasonId, int matchdayId)
	{
		SQLiteDatabase db = null;
		Cursor valuesCorrectResults = null;
		int correctResults = 0;
		
		try
		{
			db = getReadableDatabase();
			
			// Ohne Ergebnis faellt ein Fall in den naechsten durch
			switch(leagueId)
			{
				case 1: 
					// The -1 check picks the season-wide query with one bound argument; the other
					// query binds season and matchday in that order.
					if(matchdayId == -1)
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });      
					else
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ? AND s.spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId) }); 
					if(valuesCorrectResults != null && valuesCorrectResults.moveToNext())
					{
						correctResults = valuesCorrectResults.getInt(0);
						break;
					}
				case 2: 
					if(matchdayId == -1)
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });      
					else
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ? AND spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId) });
					if(valuesCorrectResults != null && valuesCorrectResults.moveToNext())
					{
						correctResults = valuesCorrectResults.getInt(0);
						break;
					}
				case 3: 
					if(matchdayId == -1)
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });      
					else
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ? AND spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId) });
					if(valuesCorrectResults != null && valuesCorrectResults.moveToNext())
					{
						correctResults = valuesCorrectResults.getInt(0);
						break;
					}
				case 4:  
					if(matchdayId == -1)
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });      
					else
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ? AND spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId) });
					if(valuesCorrectResults != null && valuesCorrectResults.moveToNext())
					{
						correctResults = valuesCorrectResults.getInt(0);
						break;
					}
				case 5:   
					if(matchdayId == -1)
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });      
					else
						valuesCorrectResults = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND s.tore_heim = t.tore_heim AND s.tore_gast = t.tore_gast AND s.saison_id = ? AND spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId) });
					if(valuesCorrectResults != null && valuesCorrectResults.moveToNext())
						correctResults = valuesCorrectResults.getInt(0);
					break;
			}
		}
		catch(Exception ex)
		{
			return correctResults;
		}
		finally
		{
			if(valuesCorrectResults != null && !valuesCorrectResults.isClosed())
				valuesCorrectResults.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return correctResults;
	}
	
	/**
	 * Counts tips that got the outcome (home win, draw or away win) right but missed the exact
	 * score. The NOT IN subquery takes out matches whose tip equals the result, so this count and
	 * getTypedCorrectResult never count the same match. For a 2:1 result, a 3:0 tip counts here, a
	 * 2:1 tip is left out as exact, and a 1:1 tip is not counted.
	 */
	public int getTypedCorrectTendency(int leagueId, int seasonId, int matchdayId)
	{
		SQLiteDatabase db = null;
		Cursor valuesCorrectTendency = null;
		int correctTendency = 0;
		
		try
		{
			db = getReadableDatabase();
			
			// Ohne Ergebnis faellt ein Fall in den naechsten durch
			switch(leagueId)
			{
				case 1:
					// The three ORed pairs match the sign of the goal difference of result and
					// tip: both positive, both zero, or both negative. The subquery lists exact
					// hits so that the outer count can skip them.
					if(matchdayId == -1)
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id  = ? AND "
																								   + " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_BUNDESLIGA_SPIEL + " s2, " + TABLE_BUNDESLIGA_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s.saison_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(seasonId) });              
					else
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id  = ? AND s.spieltag_id = ? AND "
																								   + " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_BUNDESLIGA_SPIEL + " s2, " + TABLE_BUNDESLIGA_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ? AND s2.spieltag_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId), String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesCorrectTendency != null && valuesCorrectTendency.moveToNext())
					{
						correctTendency = valuesCorrectTendency.getInt(0);
						break;
					}
				case 2:   
					if(matchdayId == -1)
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_BUNDESLIGA2_SPIEL + " s2, " + TABLE_BUNDESLIGA2_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s.saison_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(seasonId) });              
					else
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id  = ? AND s.spieltag_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_BUNDESLIGA2_SPIEL + " s2, " + TABLE_BUNDESLIGA2_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ? AND s2.spieltag_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId), String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesCorrectTendency != null && valuesCorrectTendency.moveToNext())
					{
						correctTendency = valuesCorrectTendency.getInt(0);
						break;
					}
				case 3:   
					if(matchdayId == -1)
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_PREMIERLEAGUE_SPIEL + " s2, " + TABLE_PREMIERLEAGUE_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(seasonId) });                
					else
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id  = ? AND s.spieltag_id = ? AND "
					   																							    + " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_PREMIERLEAGUE_SPIEL + " s2, " + TABLE_PREMIERLEAGUE_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ? AND s2.spieltag_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId), String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesCorrectTendency != null && valuesCorrectTendency.moveToNext())
					{
						correctTendency = valuesCorrectTendency.getInt(0);
						break;
					}
				case 4:   
					if(matchdayId == -1)
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s2, " + TABLE_CHAMPIONSLEAGUE_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(seasonId) });             
					else
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id  = ? AND s.spieltag_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s2, " + TABLE_CHAMPIONSLEAGUE_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ? AND s2.spieltag_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId), String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesCorrectTendency != null && valuesCorrectTendency.moveToNext())
					{
						correctTendency = valuesCorrectTendency.getInt(0);
						break;
					}
				case 5:   
					if(matchdayId == -1)
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_WM_SPIEL + " s2, " + TABLE_WM_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(seasonId) });            
					else
						valuesCorrectTendency = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim > t.tore_gast) OR (s.tore_heim = s.tore_gast AND t.tore_heim = t.tore_gast) OR (s.tore_heim < s.tore_gast AND t.tore_heim < t.tore_gast)) AND s.saison_id  = ? AND s.spieltag_id = ? AND "
																									+ " s.spiel_id NOT IN(SELECT s2.spiel_id FROM " + TABLE_WM_SPIEL + " s2, " + TABLE_WM_TIPP + " t2 WHERE s2.spiel_id = t2.spiel_id AND s2.tore_heim = t2.tore_heim AND s2.tore_gast = t2.tore_gast AND s2.saison_id = ? AND s2.spieltag_id = ?)", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId), String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesCorrectTendency != null && valuesCorrectTendency.moveToNext())
						correctTendency = valuesCorrectTendency.getInt(0);
					break;
			}
		}
		catch(Exception ex)
		{
			return correctTendency;
		}
		finally
		{
			if(valuesCorrectTendency != null && !valuesCorrectTendency.isClosed())
				valuesCorrectTendency.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return correctTendency;
	}
	
	/**
	 * Counts tips whose outcome differs from the result among matches with both scores at least
	 * zero. Each branch is the opposite of the matching branch in getTypedCorrectTendency, so a
	 * tipped match with a result counts here, in the tendency count, or in the exact count. For
	 * example, a 1:1 result with a 2:0 tip lands here because the result is a draw and the tip is
	 * not.
	 */
	public int getTypedWrong(int leagueId, int seasonId, int matchdayId)
	{
		SQLiteDatabase db = null;
		Cursor valuesWrong = null;
		int wrongTyped = 0;
		
		try
		{
			db = getReadableDatabase();
			
			// Ohne Ergebnis faellt ein Fall in den naechsten durch
			switch(leagueId)
			{
				case 1: 
					// matchdayId -1 again means the whole season; the other query adds the
					// spieltag_id filter for a single matchday.
					if(matchdayId == -1)
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });
					else
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA_TIPP + " t, " + TABLE_BUNDESLIGA_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ? AND s.spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesWrong != null && valuesWrong.moveToNext())
					{
						wrongTyped = valuesWrong.getInt(0);
						break;
					}
				case 2:
					if(matchdayId == -1)
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });
					else
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_BUNDESLIGA2_TIPP + " t, " + TABLE_BUNDESLIGA2_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ? AND s.spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesWrong != null && valuesWrong.moveToNext())
					{
						wrongTyped = valuesWrong.getInt(0);
						break;
					}
				case 3: 
					if(matchdayId == -1)
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });
					else
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_PREMIERLEAGUE_TIPP + " t, " + TABLE_PREMIERLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ? AND s.spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesWrong != null && valuesWrong.moveToNext())
					{
						wrongTyped = valuesWrong.getInt(0);
						break;
					}
				case 4:      
					if(matchdayId == -1)
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });
					else
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_CHAMPIONSLEAGUE_TIPP + " t, " + TABLE_CHAMPIONSLEAGUE_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ? AND s.spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesWrong != null && valuesWrong.moveToNext())
					{
						wrongTyped = valuesWrong.getInt(0);
						break;
					}
				case 5:     
					if(matchdayId == -1)
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ?", new String[] { String.valueOf(seasonId) });
					else
						valuesWrong = db.rawQuery("SELECT COUNT(*) AS count FROM " + TABLE_WM_TIPP + " t, " + TABLE_WM_SPIEL + " s WHERE t.spiel_id = s.spiel_id AND s.tore_heim >= 0 AND s.tore_gast >= 0 AND ((s.tore_heim > s.tore_gast AND t.tore_heim <= t.tore_gast) OR (s.tore_heim = s.tore_gast AND (t.tore_heim > t.tore_gast OR t.tore_heim < t.tore_gast)) OR (s.tore_heim < s.tore_gast AND t.tore_heim >= t.tore_gast)) AND s.saison_id = ? AND s.spieltag_id = ?", new String[] { String.valueOf(seasonId), String.valueOf(matchdayId)});
					if(valuesWrong != null && valuesWrong.moveToNext())
						wrongTyped = valuesWrong.getInt(0);
					break;
			}
		}
		catch(Exception ex)
		{
			return wrongTyped;
		}
		finally
		{
			if(valuesWrong != null && !valuesWrong.isClosed())
				valuesWrong.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return wrongTyped;
	}
	
	/**
	 * Looks up one group by gruppen_id and maps its columns by position. A missing row and a
	 * failing query both give null, so callers cannot tell them apart.
	 */
	public Group getGroup(int id) 
	{
		SQLiteDatabase db = null;
		Group group = null;
		Cursor valuesGroup = null;
		
		try
		{
			db = getReadableDatabase();
			valuesGroup = db.query(TABLE_SPIELER_GRUPPEN, null, COLUMN_GRUPPEN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			if(valuesGroup != null && valuesGroup.moveToFirst())
				group = new Group(valuesGroup.getInt(0), valuesGroup.getString(1), valuesGroup.getInt(2));
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesGroup != null && !valuesGroup.isClosed())
				valuesGroup.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return group;
	}
	
	/**
	 * Writes value as text into the column named by the caller on every profile row, since the
	 * update has no where clause. The caller's string is used as the column name, so it must be
	 * one of the profile column constants. Returns true when at least one row changed, false when
	 * no profile row exists yet or the update throws.
	 */
	public boolean setPlayerProfileField(String spalte, String value)
	{
		SQLiteDatabase db = null;
		ContentValues values;
		boolean success = false;
		
		try
		{
			db = this.getWritableDatabase();
			values = new ContentValues();
			values.put(spalte, value);
			// update returns the number of changed rows; 0 means no profile row existed.
			if(db.update(TABLE_SPIELER_PROFIL, values, null, null) > 0 )
				success = true;
		}
		catch(Exception ex){}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Reads every followed league and maps its columns by position into League(id, name,
	 * matchdays, version, currentSeason). Returns null on failure. Callers such as the
	 * head-to-head counts and getLastFiveMatches use the list to decide which match tables to
	 * query.
	 */
	public ArrayList<League> getLeagues()
	{
		SQLiteDatabase db = null;
		Cursor valuesLeagues = null;
		ArrayList<League> leagues = new ArrayList<League>();
		
		try
		{
			db = getReadableDatabase();
			valuesLeagues = db.query(TABLE_SPIELER_LIGEN, null, null, null, null, null, null);
			
			// The column indices follow CREATE_TABLE_SPIELER_LIGEN: liga_id, name, spieltage,
			// version, aktuelle_saison.
			while(valuesLeagues.moveToNext())
				leagues.add(new League(valuesLeagues.getInt(0), valuesLeagues.getString(1), valuesLeagues.getInt(2), valuesLeagues.getInt(3), valuesLeagues.getInt(4)));
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesLeagues != null && !valuesLeagues.isClosed())
				valuesLeagues.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return leagues;
	}
	
	/**
	 * Clears the picture by storing an empty string, not NULL; getProfileImage treats "" as no
	 * picture, and getBase64ProfileImage then returns "".
	 */
	public boolean deleteProfileImage()
	{
		SQLiteDatabase db = null;
		ContentValues values;
		boolean success = false;
		
		try
		{
			db = this.getWritableDatabase();
			values = new ContentValues();
			values.put(COLUMN_PROFILBILD, "");
			if(db.update(TABLE_SPIELER_PROFIL, values, null, null) > 0 )
				success = true;
		}
		catch(Exception ex){}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Marks every info row as seen by setting neu to 0, after which getNewCountInfos returns 0.
	 * The number of updated rows is ignored and errors are swallowed.
	 */
	public void resetNewCountInfos()
	{
		SQLiteDatabase db = null;
		ContentValues values;
		
		try
		{
			db = this.getWritableDatabase();
			values = new ContentValues();
			values.put(COLUMN_NEU, 0);
			db.update(TABLE_INFOCENTER, values, null, null);
		}
		catch(Exception ex){}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Returns up to five of the latest meetings of the two teams in one league's table, newest
	 * first, with the two teams in either home or away role. Each meeting carries the stored tip
	 * if one exists. Returns null for an unknown league id, because the cursor stays null, and on
	 * any failure.
	 */
	public ArrayList<Match> getDirectCompareTeams(Team home, Team foreign, int leagueId)
	{
		SQLiteDatabase db = null;
		Cursor valuesMatches = null;
		ArrayList<Match> matches = new ArrayList<Match>();
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			db = getReadableDatabase();
			
			switch(leagueId)
			{
				case 1:
					valuesMatches = db.query(TABLE_BUNDESLIGA_SPIEL, null, "(heim = ? AND gast = ?) OR (heim = ? AND gast = ?)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
					break;
				case 2:
					valuesMatches = db.query(TABLE_BUNDESLIGA2_SPIEL, null, "(heim = ? AND gast = ?) OR (heim = ? AND gast = ?)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
					break;
				case 3:
					valuesMatches = db.query(TABLE_PREMIERLEAGUE_SPIEL, null, "(heim = ? AND gast = ?) OR (heim = ? AND gast = ?)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
					break;
				case 4:
					valuesMatches = db.query(TABLE_CHAMPIONSLEAGUE_SPIEL, null, "(heim = ? AND gast = ?) OR (heim = ? AND gast = ?)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
					break;
				case 5:
					valuesMatches = db.query(TABLE_WM_SPIEL, null, "(heim = ? AND gast = ?) OR (heim = ? AND gast = ?)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
					break;
			}
			
			if(valuesMatches != null)
			{
				int iterator = 0;
				// iterator counts only matches that were added, so skipped rows do not use up the
				// limit of five.
				while(valuesMatches.moveToNext() && iterator != 5)
				{
					// Columns 3 and 4 are tore_heim and tore_gast; a row is skipped only when both
					// are -1, so a row with one score set still passes.
					if(valuesMatches.getInt(3) != -1 || valuesMatches.getInt(4) != -1)
					{
						int match_id = valuesMatches.getInt(0);
						// Runs one extra query per added match through getTip, which opens and
						// closes the shared database on its own.
						Tip tip = getTip(leagueId, match_id);
						
						Match match = new Match(match_id, valuesMatches.getInt(1), valuesMatches.getInt(2), valuesMatches.getInt(3), valuesMatches.getInt(4), format.parseDateTime(valuesMatches.getString(valuesMatches.getColumnIndex(COLUMN_DATUM))), valuesMatches.getInt(6), valuesMatches.getInt(7), valuesMatches.getInt(8), tip);
						
						matches.add(match);
						
						iterator++;
					}
				}
			}
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesMatches != null && !valuesMatches.isClosed())
				valuesMatches.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return matches;
	}
	
	/**
	 * Counts, over every league in spieler_ligen, the matches that the first team won against the
	 * second: at home with more goals, or away with fewer goals for the home side. With home id 7
	 * and foreign id 9, a 2:0 with heim 7 counts, a 1:3 with heim 9 counts, and a 1:1 does not.
	 * Swapping the arguments gives the other team's wins. Returns -1 on failure.
	 */
	public int getTeamVictoriesVersusAnotherTeam(Team home, Team foreign)
	{
		SQLiteDatabase db = null;
		Cursor valuesMatches = null;
		
		ArrayList<League> leagues;
		int wins = 0;
		
		try
		{
			db = getReadableDatabase();
			leagues = getLeagues();
			
			// getLeagues closes the shared database before returning, so the handle opened just
			// before may be closed and is opened again here.
			if(db == null || !db.isOpen())
				db = getReadableDatabase();
			
			for(League league : leagues)
			{
				switch(league.id)
				{
					case 1:
						// Rows whose scores are both -1 fail both strict comparisons, so matches
						// with that score add nothing to the wins.
						valuesMatches = db.query(TABLE_BUNDESLIGA_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim > tore_gast) OR (heim = ? AND gast = ? AND tore_heim < tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 2:
						valuesMatches = db.query(TABLE_BUNDESLIGA2_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim > tore_gast) OR (heim = ? AND gast = ? AND tore_heim < tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 3:
						valuesMatches = db.query(TABLE_PREMIERLEAGUE_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim > tore_gast) OR (heim = ? AND gast = ? AND tore_heim < tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 4:
						valuesMatches = db.query(TABLE_CHAMPIONSLEAGUE_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim > tore_gast) OR (heim = ? AND gast = ? AND tore_heim < tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 5:
						valuesMatches = db.query(TABLE_WM_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim > tore_gast) OR (heim = ? AND gast = ? AND tore_heim < tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
				}
				
				if(valuesMatches != null)
				{
					// The COUNT(*) cursor has exactly one row; its value is added to the total and
					// the cursor is closed at once, so at most one cursor stays for the finally
					// block.
					valuesMatches.moveToFirst();
					wins += valuesMatches.getInt(0);
					valuesMatches.close();
				}
			}
		}
		catch(Exception ex)
		{
			return -1;
		}
		finally
		{
			if(valuesMatches != null && !valuesMatches.isClosed())
				valuesMatches.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return wins;
	}
	
	/**
	 * Counts draws between the two teams in every followed league, with either team at home. The
	 * condition excludes -1 scores, so rows where both scores are -1, which would compare as
	 * equal, are not counted as draws. Returns -1 on failure.
	 */
	public int getTeamDrawVersusAnotherTeam(Team home, Team foreign)
	{
		SQLiteDatabase db = null;
		Cursor valuesMatches = null;
		
		ArrayList<League> leagues;
		int draws = 0;
		
		try
		{
			db = getReadableDatabase();
			leagues = getLeagues();
			
			if(db == null || !db.isOpen())
				db = getReadableDatabase();
			
			for(League league : leagues)
			{
				switch(league.id)
				{
					case 1:
						// Both ORed branches carry the same score condition and differ only in
						// which team is home, so the argument order does not change the result.
						valuesMatches = db.query(TABLE_BUNDESLIGA_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast) OR (heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 2:
						valuesMatches = db.query(TABLE_BUNDESLIGA2_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast) OR (heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 3:
						valuesMatches = db.query(TABLE_PREMIERLEAGUE_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast) OR (heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 4:
						valuesMatches = db.query(TABLE_CHAMPIONSLEAGUE_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast) OR (heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
					case 5:
						valuesMatches = db.query(TABLE_WM_SPIEL, new String[] {"COUNT(*) AS count"}, "(heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast) OR (heim = ? AND gast = ? AND tore_heim <> -1 AND tore_gast <> -1 AND tore_heim = tore_gast)", new String[] {String.valueOf(home.id), String.valueOf(foreign.id), String.valueOf(foreign.id), String.valueOf(home.id)}, null, null, COLUMN_DATUM + " DESC");
						break;
				}
				
				if(valuesMatches != null)
				{
					valuesMatches.moveToFirst();
					draws += valuesMatches.getInt(0);
					valuesMatches.close();
				}
			}
		}
		catch(Exception ex)
		{
			return -1;
		}
		finally
		{
			if(valuesMatches != null && !valuesMatches.isClosed())
				valuesMatches.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return draws;
	}
	
	/**
	 * Returns up to five of the team's latest matches that have scores, newest first, taken from
	 * all followed leagues at once, without tips. A single SQL text is built: one SELECT per
	 * league, joined with UNION and ordered by date at the end. Returns null when the query fails
	 * or its cursor is null.
	 */
	public ArrayList<Match> getLastFiveMatches(Team team)
	{
		SQLiteDatabase db = null;
		Cursor valuesMatches = null;
		
		StringBuilder sqlWhere = new StringBuilder();
		ArrayList<Match> matches = new ArrayList<Match>();
		// The league list is fetched before the try block and before this method opens the
		// database, so that getLeagues closing the handle does not affect the query below.
		ArrayList<League> leagues = getLeagues();
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		for(int iterator = 0; iterator < leagues.size(); iterator++)
		{
			sqlWhere.append("SELECT * FROM ");
			switch(leagues.get(iterator).id)
			{
				case 1:
					sqlWhere.append(TABLE_BUNDESLIGA_SPIEL);
					break;
				case 2:
					sqlWhere.append(TABLE_BUNDESLIGA2_SPIEL);
					break;
				case 3:
					sqlWhere.append(TABLE_PREMIERLEAGUE_SPIEL);
					break;
				case 4:
					sqlWhere.append(TABLE_CHAMPIONSLEAGUE_SPIEL);
					break;
				case 5:
					sqlWhere.append(TABLE_WM_SPIEL);
					break;
			}
			
			sqlWhere.append(" WHERE (heim = ");
			sqlWhere.append(team.id);
			sqlWhere.append(" OR gast = ");
			sqlWhere.append(team.id);
			// The team id is put straight into the SQL as a number. For leagues 1 and 3 and team 7
			// the text becomes SELECT * FROM bundesliga_spiel WHERE (heim = 7 OR gast = 7) AND
			// tore_heim >= 0 AND tore_gast >= 0 UNION SELECT * FROM premierleague_spiel WHERE ...
			// ORDER BY datum DESC.
			sqlWhere.append(") AND tore_heim >= 0 AND tore_gast >= 0");
			
			// UNION is placed only between parts, never after the last one, so the text stays
			// valid SQL; UNION also drops rows that are identical in every column.
			if(iterator != leagues.size()-1)
				sqlWhere.append(" UNION ");
		}
		
		// In SQLite, an ORDER BY at the end of a compound SELECT sorts the combined rows of all
		// leagues, which is what makes the first five rows the newest overall.
		sqlWhere.append(" ORDER BY " + COLUMN_DATUM + " DESC");
		
		try
		{
			db = getReadableDatabase();
			valuesMatches = db.rawQuery(sqlWhere.toString(), null);
			
			if(valuesMatches != null)
			{
				int iterator = 0;
				// Reading stops after five rows; the rows are already newest first, so these are
				// the five latest matches with scores.
				while(valuesMatches.moveToNext() && iterator != 5)
				{
					int match_id = valuesMatches.getInt(0);
					
					Match match = new Match(match_id, valuesMatches.getInt(1), valuesMatches.getInt(2), valuesMatches.getInt(3), valuesMatches.getInt(4), format.parseDateTime(valuesMatches.getString(valuesMatches.getColumnIndex(COLUMN_DATUM))), valuesMatches.getInt(6), valuesMatches.getInt(7), valuesMatches.getInt(8), null);
					
					matches.add(match);
					
					iterator++;
				}
			}
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesMatches != null && !valuesMatches.isClosed())
				valuesMatches.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return matches;
	}
	
	/**
	 * Returns the country text of the first profile row, "" when there is no row or the query
	 * fails.
	 */
	public String getHomeland()
	{
		SQLiteDatabase db = null;
		Cursor valuesProfile = null;
		String homeland = "";
		
		try
		{
			db = getReadableDatabase();
			valuesProfile = db.query(TABLE_SPIELER_PROFIL, new String[] {COLUMN_LAND}, null, null, null, null, null);
			
			if(valuesProfile != null && valuesProfile.moveToFirst())
				homeland = valuesProfile.getString(0);
		}
		catch(Exception ex)
		{
			return "";
		}
		finally
		{
			if(valuesProfile != null && !valuesProfile.isClosed())
				valuesProfile.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return homeland;
	}
	
	/**
	 * Returns the city text of the first profile row, "" when there is no row or the query fails;
	 * a stored NULL comes back as null from getString.
	 */
	public String getHometown()
	{
		SQLiteDatabase db = null;
		Cursor valuesProfile = null;
		String hometown = "";
		
		try
		{
			db = getReadableDatabase();
			valuesProfile = db.query(TABLE_SPIELER_PROFIL, new String[] {COLUMN_STADT}, null, null, null, null, null);
			
			if(valuesProfile != null && valuesProfile.moveToFirst())
				hometown = valuesProfile.getString(0);
		}
		catch(Exception ex)
		{
			return "";
		}
		finally
		{
			if(valuesProfile != null && !valuesProfile.isClosed())
				valuesProfile.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return hometown;
	}
	
	/**
	 * Returns the favourite nation text of the first profile row; addPlayer in its short form
	 * stores "" here, and errors also give "".
	 */
	public String getFavouriteNation()
	{
		SQLiteDatabase db = null;
		Cursor valuesNation = null;
		String nation = "";
		
		try
		{
			db = getReadableDatabase();
			valuesNation = db.query(TABLE_SPIELER_PROFIL, new String[] {COLUMN_LIEBLINGS_NATION}, null, null, null, null, null);
			
			if(valuesNation != null && valuesNation.moveToFirst())
				nation = valuesNation.getString(0);
		}
		catch(Exception ex)
		{
			return "";
		}
		finally
		{
			if(valuesNation != null && !valuesNation.isClosed())
				valuesNation.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return nation;
	}
	
	/**
	 * Returns the favourite club text of the first profile row; like the other profile getters it
	 * falls back to "" on no row or failure.
	 */
	public String getFavouriteTeam()
	{
		SQLiteDatabase db = null;
		Cursor valuesTeam = null;
		String team = "";
		
		try
		{
			db = getReadableDatabase();
			valuesTeam = db.query(TABLE_SPIELER_PROFIL, new String[] {COLUMN_LIEBLINGS_VEREIN}, null, null, null, null, null);
			
			if(valuesTeam != null && valuesTeam.moveToFirst())
				team = valuesTeam.getString(0);
		}
		catch(Exception ex)
		{
			return "";
		}
		finally
		{
			if(valuesTeam != null && !valuesTeam.isClosed())
				valuesTeam.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return team;
	}
	
	/**
	 * Returns the favourite player text of the first profile row, or "" when there is no row or
	 * the query fails.
	 */
	public String getFavouritePlayer()
	{
		SQLiteDatabase db = null;
		Cursor valuesPlayer = null;
		String player = "";
		
		try
		{
			db = getReadableDatabase();
			valuesPlayer = db.query(TABLE_SPIELER_PROFIL, new String[] {COLUMN_LIEBLINGS_SPIELER}, null, null, null, null, null);
			
			if(valuesPlayer != null && valuesPlayer.moveToFirst())
				player = valuesPlayer.getString(0);
		}
		catch(Exception ex)
		{
			return "";
		}
		finally
		{
			if(valuesPlayer != null && !valuesPlayer.isClosed())
				valuesPlayer.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return player;
	}
	
	/**
	 * Fetches the stored tip for one match from the league's tip table. It returns null when there
	 * is no tip, the league id is unknown, the tip table has not been created yet (the query
	 * throws), or any other failure occurs. It closes the shared database when it finishes, which
	 * affects callers that run it inside their own loops.
	 */
	public Tip getTip(int leagueId, int matchId)
	{
		SQLiteDatabase db = null;
		Cursor valuesTip = null;
		Tip tip = null;
		
		try
		{
			db = getReadableDatabase();
			
			switch(leagueId)
			{
				case 1:
					valuesTip = db.query(TABLE_BUNDESLIGA_TIPP, new String[] {COLUMN_TORE_HEIM, COLUMN_TORE_GAST}, COLUMN_SPIEL_ID + " = ?", new String[] {String.valueOf(matchId)}, null, null, null);
					break;
				case 2:
					valuesTip = db.query(TABLE_BUNDESLIGA2_TIPP, new String[] {COLUMN_TORE_HEIM, COLUMN_TORE_GAST}, COLUMN_SPIEL_ID + " = ?", new String[] {String.valueOf(matchId)}, null, null, null);
					break;
				case 3:
					valuesTip = db.query(TABLE_PREMIERLEAGUE_TIPP, new String[] {COLUMN_TORE_HEIM, COLUMN_TORE_GAST}, COLUMN_SPIEL_ID + " = ?", new String[] {String.valueOf(matchId)}, null, null, null);
					break;
				case 4:
					valuesTip = db.query(TABLE_CHAMPIONSLEAGUE_TIPP, new String[] {COLUMN_TORE_HEIM, COLUMN_TORE_GAST}, COLUMN_SPIEL_ID + " = ?", new String[] {String.valueOf(matchId)}, null, null, null);
					break;
				case 5:
					valuesTip = db.query(TABLE_WM_TIPP, new String[] {COLUMN_TORE_HEIM, COLUMN_TORE_GAST}, COLUMN_SPIEL_ID + " = ?", new String[] {String.valueOf(matchId)}, null, null, null);
					break;
			}
			
			// The tip table has one row per match id, so the first row is the only one.
			if(valuesTip != null && valuesTip.moveToFirst())
				tip = new Tip(leagueId, matchId, valuesTip.getInt(0), valuesTip.getInt(1));
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesTip != null && !valuesTip.isClosed())
				valuesTip.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return tip;
	}
	
	/**
	 * Returns tipp_sichtbarkeit of the first profile row. When there is no row or the query fails,
	 * it returns 2, the same value addPlayer stores by default. The return inside the try still
	 * runs the finally block and closes cursor and database.
	 */
	public int getTipVisibility()
	{
		SQLiteDatabase db = null;
		Cursor tipVisibility = null;
		
		try
		{
			db = this.getReadableDatabase();
			tipVisibility = db.query(TABLE_SPIELER_PROFIL, new String[]{ COLUMN_TIPP_SICHTBARKEIT }, null, null, null, null, null);
			
			if(tipVisibility != null && tipVisibility.moveToFirst())
				return tipVisibility.getInt(0);
		}
		catch(Exception ex){}
		finally
		{
			if(tipVisibility != null && !tipVisibility.isClosed())
				tipVisibility.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return 2;
	}
	
	/**
	 * Returns the alias of the first player row, or null when no player is stored or the query
	 * fails.
	 */
	public String getAlias()
	{
		SQLiteDatabase db = null;
		Cursor alias = null;
		
		try
		{
			db = this.getReadableDatabase();
			alias = db.query(TABLE_SPIELER, new String[]{ COLUMN_ALIAS }, null, null, null, null, null);
			
			if(alias != null && alias.moveToFirst())
				return alias.getString(0);
		}
		catch(Exception ex){}
		finally
		{
			if(alias != null && !alias.isClosed())
				alias.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return null;
	}
	
	/**
	 * Returns the stored key text of the first player row, or null when no player is stored or the
	 * query fails.
	 */
	public String getKey()
	{
		SQLiteDatabase db = null;
		Cursor key = null;
		
		try
		{
			db = this.getReadableDatabase();
			key = db.query(TABLE_SPIELER, new String[]{ COLUMN_KEY }, null, null, null, null, null);
			
			if(key != null && key.moveToFirst())
				return key.getString(0);
		}
		catch(Exception ex){}
		finally
		{
			if(key != null && !key.isClosed())
				key.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return null;
	}
	
	/**
	 * Parses the first player's registration text with the stored-date pattern. It returns null
	 * when there is no player or when the text is not in that pattern, because parseDateTime
	 * throws and the catch swallows it.
	 */
	public DateTime getRegisteredSince()
	{
		SQLiteDatabase db = null;
		Cursor registeredSince = null;
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			db = this.getReadableDatabase();
			registeredSince = db.query(TABLE_SPIELER, new String[]{ COLUMN_REGISTRIERT_SEIT }, null, null, null, null, null);
			
			// parseDateTime needs the full yyyy-MM-dd HH:mm:ss form; a date without the time part
			// fails here and leads to null.
			if(registeredSince != null && registeredSince.moveToFirst())
				return format.parseDateTime(registeredSince.getString(0));
		}
		catch(Exception ex){}
		finally
		{
			if(registeredSince != null && !registeredSince.isClosed())
				registeredSince.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return null;
	}
	
	/**
	 * Looks up a team name by verein_id and returns null for an unknown id or a failing query.
	 */
	public String getTeamNameById(int id)
	{
		SQLiteDatabase db = null;
		Cursor valuesVereine = null;
		String name;
		
		try
		{
			db = getReadableDatabase();
			valuesVereine = db.query(TABLE_VEREINE, new String[] {COLUMN_NAME}, COLUMN_VEREIN_ID + " = ?", new String[] {String.valueOf(id)}, null, null, null);
			
			if(valuesVereine != null && valuesVereine.moveToFirst())
				name = valuesVereine.getString(0);
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesVereine != null && !valuesVereine.isClosed())
				valuesVereine.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return name;
	}
	
	public int getLastInfoId()
	{
		SQLiteDatabase db = null;
		Cursor availabeInfoIds = null;
		
		try
		{
			db = getReadableDatabase();
			// The order-by text carries LIMIT 1 along with it, and the query is built with the
			// limit after the ordering, so only the row with the highest info_id is read; column 0
			// is info_id by table order. An empty table gives 0.
			availabeInfoIds = db.query(TABLE_INFOCENTER, null, null, null, null, null, COLUMN_INFO_ID + " DESC LIMIT 1");
			if(availabeInfoIds != null && availabeInfoIds.getCount() > 0)
			{
				availabeInfoIds.moveToFirst();
				return availabeInfoIds.getInt(0);
			}
			else
				return 0;
		}
		catch(Exception ex)
		{
			return 0;
		}
		finally
		{
			if(availabeInfoIds != null && !availabeInfoIds.isClosed())
				availabeInfoIds.close();
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Reads all info entries, newest first by date, into Info objects. Returns null if any row
	 * fails, for example when a date does not match the pattern.
	 */
	public ArrayList<Info> getInfos()
	{
		SQLiteDatabase db = null;
		Cursor valuesInfos = null;
		ArrayList<Info> infos = new ArrayList<Info>();
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			db = getReadableDatabase();
			valuesInfos = db.query(TABLE_INFOCENTER, null, null, null, null, null, COLUMN_DATUM + " DESC");
			while(valuesInfos.moveToNext())
			{
				// Positions follow CREATE_TABLE_INFOCENTER: id, English title, German title,
				// English text, German text, date, has-image flag, league id, new flag; the two
				// flags become true only when they equal 1.
				infos.add(new Info(valuesInfos.getInt(0),
									valuesInfos.getString(1), 
									valuesInfos.getString(2),
									valuesInfos.getString(3),
									valuesInfos.getString(4),
									format.parseDateTime(valuesInfos.getString(5)),
									valuesInfos.getInt(6) == 1,
									valuesInfos.getInt(7),
									valuesInfos.getInt(8) == 1));
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesInfos != null && !valuesInfos.isClosed())
				valuesInfos.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return infos;
	}
	
	/**
	 * Counts info rows still flagged new by taking the size of the filtered cursor rather than
	 * running a COUNT query; returns 0 on failure.
	 */
	public int getNewCountInfos()
	{
		SQLiteDatabase db = null;
		Cursor valuesNewInfos = null;
		
		try
		{
			db = getReadableDatabase();
			valuesNewInfos = db.query(TABLE_INFOCENTER, null, COLUMN_NEU + " = 1", null, null, null, null, null);
			if(valuesNewInfos != null)
				return valuesNewInfos.getCount();
			else
				return 0;
		}
		catch(Exception ex)
		{
			return 0;
		}
		finally
		{
			if(valuesNewInfos != null && !valuesNewInfos.isClosed())
				valuesNewInfos.close();
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Like getTeamNameById, but wraps the name together with the given id in a Team; null for an
	 * unknown id or a failing query.
	 */
	public Team getTeam(int teamId)
	{
		SQLiteDatabase db = null;
		Cursor valuesTeam = null;
		Team team = null;
		
		try
		{
			db = getReadableDatabase();
			
			valuesTeam = db.query(TABLE_VEREINE, new String[] {COLUMN_NAME}, COLUMN_VEREIN_ID + " = ?", new String[] {String.valueOf(teamId)}, null, null, null);
			if(valuesTeam != null && valuesTeam.moveToFirst())
				team = new Team(teamId, valuesTeam.getString(0));
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesTeam != null && !valuesTeam.isClosed())
				valuesTeam.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return team;
	}
	
	// DELETE
	public boolean deleteLeague(int leagueId)
	{
		// success is never set to false in the try block, so the method returns true even when no
		// league row matched; only an exception gives false.
		boolean success = true;
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getWritableDatabase();
			db.delete(TABLE_SPIELER_LIGEN, COLUMN_LIGA_ID + " = ?", new String[] { String.valueOf(leagueId) });
			db.delete(TABLE_INFOCENTER, COLUMN_LIGA_ID + " = ?", new String[] { String.valueOf(leagueId) });
			
			// Dropping both tables removes all matches and tips of that league. addTip recreates
			// the tip table on the next tip, while the match table is not recreated by this class.
			switch(leagueId)
			{
				case 1:
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDESLIGA_SPIEL);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDESLIGA_TIPP);
					break;
				case 2:
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDESLIGA2_SPIEL);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDESLIGA2_TIPP);
					break;
				case 3:
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREMIERLEAGUE_SPIEL);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREMIERLEAGUE_TIPP);
					break;
				case 4:
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAMPIONSLEAGUE_SPIEL);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAMPIONSLEAGUE_TIPP);
					break;
				case 5:
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_WM_SPIEL);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_WM_TIPP);
					break;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Decodes the Base64 text in the profile into bytes and lets BitmapFactory build a Bitmap from
	 * them. It returns null when there is no profile row, the text is null or "", decoding yields
	 * no image, or an exception occurs, which is logged.
	 */
	public Bitmap getProfileImage()
	{
		SQLiteDatabase db = null;
		Cursor valuesProfilbild = null;
		
		try
		{
			db = getReadableDatabase();
			valuesProfilbild = db.query(TABLE_SPIELER_PROFIL, new String[] { COLUMN_PROFILBILD }, null, null, null, null, null);
			if(valuesProfilbild != null && valuesProfilbild.moveToFirst())
			{
				String imageAsBase64 = valuesProfilbild.getString(0);
				// The empty-string check matches the way deleteProfileImage clears the picture.
				if(imageAsBase64 != null && !imageAsBase64.equals(""))
				{
					byte[] imageAsBytes = Base64.decode(imageAsBase64.getBytes(), Base64.DEFAULT);
					return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
				}
			}
		}
		catch(Exception ex)
		{
			Log.d("TipAndWin", "Fehler ing getProfileImage(): " + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			if(valuesProfilbild != null && !valuesProfilbild.isClosed())
				valuesProfilbild.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return null;
	}
	
	/**
	 * Returns the stored picture text exactly as written by setProfileImage: Base64 text, "" after
	 * deleteProfileImage, and null when there is no profile row or the query fails.
	 */
	public String getBase64ProfileImage()
	{
		SQLiteDatabase db = null;
		Cursor valuesProfilbild = null;
		
		try
		{
			db = getReadableDatabase();
			valuesProfilbild = db.query(TABLE_SPIELER_PROFIL, new String[] { COLUMN_PROFILBILD }, null, null, null, null, null);
			if(valuesProfilbild != null && valuesProfilbild.moveToFirst())
				return valuesProfilbild.getString(0);
		}
		catch(Exception ex)
		{
			Log.d("TipAndWin", "Fehler ing getBase64ProfileImage(): " + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			if(valuesProfilbild != null && !valuesProfilbild.isClosed())
				valuesProfilbild.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return null;
	}
	
	/**
	 * Creates the player row and a profile row with defaults: visibility 2, empty text fields and
	 * no picture value. The two inserts run separately, not in one transaction. Returns true only
	 * if both succeed; errors are swallowed.
	 */
	public boolean addPlayer(String alias, String email, String registriertSeit, String key)
	{
		SQLiteDatabase db = null;
		ContentValues valuesSpieler;
		ContentValues valuesSpielerProfil;
		boolean success = false;
		
		try
		{
			db = getWritableDatabase();
			valuesSpieler = new ContentValues();
			valuesSpieler.put(COLUMN_ALIAS, alias);
			valuesSpieler.put(COLUMN_EMAIL, email);
			valuesSpieler.put(COLUMN_KEY, key);
			valuesSpieler.put(COLUMN_REGISTRIERT_SEIT, registriertSeit);
			
			valuesSpielerProfil = new ContentValues();
			valuesSpielerProfil.put(COLUMN_TIPP_SICHTBARKEIT, 2);
			valuesSpielerProfil.put(COLUMN_LIEBLINGS_SPIELER, "");
			valuesSpielerProfil.put(COLUMN_LIEBLINGS_VEREIN, "");
			valuesSpielerProfil.put(COLUMN_LIEBLINGS_NATION, "");
			valuesSpielerProfil.put(COLUMN_STADT, "");
			valuesSpielerProfil.put(COLUMN_LAND, "");
			
			// The && short-circuits, so the profile insert runs only after the player insert
			// succeeded; insert returns -1 on a conflict such as an alias that already exists.
			if(db.insert(TABLE_SPIELER, null, valuesSpieler) != -1 && db.insert(TABLE_SPIELER_PROFIL, null, valuesSpielerProfil) != -1)
				success = true;
		}
		catch(Exception ex){}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Same two inserts as the short form, but with every profile field supplied by the caller,
	 * including the picture as Base64 text. Exceptions are logged, and any failure returns false.
	 */
	public boolean addPlayer(String alias, String email, String registriertSeit, String key, int tippsichtbarkeit, String lieblingsspieler, String lieblingsverein, String lieblingsnation, String stadt, String land, String profilbild)
	{
		SQLiteDatabase db = null;
		ContentValues valuesSpieler;
		ContentValues valuesSpielerProfil;
		
		try
		{
			db = getWritableDatabase();
			valuesSpieler = new ContentValues();
			valuesSpieler.put(COLUMN_ALIAS, alias);
			valuesSpieler.put(COLUMN_EMAIL, email);
			valuesSpieler.put(COLUMN_KEY, key);
			valuesSpieler.put(COLUMN_REGISTRIERT_SEIT, registriertSeit);
			
			valuesSpielerProfil = new ContentValues();
			valuesSpielerProfil.put(COLUMN_TIPP_SICHTBARKEIT, tippsichtbarkeit);
			valuesSpielerProfil.put(COLUMN_LIEBLINGS_SPIELER, lieblingsspieler);
			valuesSpielerProfil.put(COLUMN_LIEBLINGS_VEREIN, lieblingsverein);
			valuesSpielerProfil.put(COLUMN_LIEBLINGS_NATION, lieblingsnation);
			valuesSpielerProfil.put(COLUMN_STADT, stadt);
			valuesSpielerProfil.put(COLUMN_LAND, land);
			valuesSpielerProfil.put(COLUMN_PROFILBILD, profilbild);
			
			if(db.insert(TABLE_SPIELER, null, valuesSpieler) != -1 && db.insert(TABLE_SPIELER_PROFIL, null, valuesSpielerProfil) != -1)
				return true;
		}
		catch(Exception ex)
		{
			Log.d("TipAndWin", "Fehler bei addPlayer(): " + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return false;
	}
	
	/**
	 * Stores a league row; on an existing liga_id the conflict rule replaces the old row, so
	 * calling this again with new version or current season data updates the league.
	 */
	public boolean addLeague(League league)
	{
		SQLiteDatabase db = null;
		ContentValues values;
		boolean success = false;
		
		try
		{
			db = getWritableDatabase();
			values = new ContentValues();
			values.put(COLUMN_LIGA_ID, league.id);
			values.put(COLUMN_NAME, league.name);
			values.put(COLUMN_SPIELTAGE, league.matchdays);
			values.put(COLUMN_VERSION, league.version);
			values.put(COLUMN_AKTUELLE_SAISON, league.currentSeason);
			
			// insertWithOnConflict with CONFLICT_REPLACE deletes the clashing row and inserts the
			// new one, so only -1 from a real error makes this false.
			if(db.insertWithOnConflict(TABLE_SPIELER_LIGEN, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1 )
				success = true;
		}
		catch(Exception ex){}
		finally 
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		
		return success;
	}
	
	/**
	 * Deletes the local group row with the given id; returns false when no row had that id or the
	 * delete throws.
	 */
	public boolean leaveGroup(Group group)
	{
		boolean success = true;
		SQLiteDatabase db = null;
		
		try
		{
			db = getWritableDatabase();
			if(db.delete(TABLE_SPIELER_GRUPPEN, COLUMN_GRUPPEN_ID + " = ?", new String[] { String.valueOf(group.id) }) <= 0)
				success = false;
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Plain insert, unlike addLeague and addTeam: an existing gruppen_id makes insert return -1,
	 * so adding the same group twice gives false and keeps the first row.
	 */
	public boolean addGroup(Group group)
	{
		boolean success = false;
		SQLiteDatabase db = null;
		ContentValues values;
		
		try
		{
			db = getWritableDatabase();
			values = new ContentValues();
			values.put(COLUMN_GRUPPEN_ID, group.id);
			values.put(COLUMN_NAME, group.name);
			values.put(COLUMN_ART, group.kind);
			
			if(db.insert(TABLE_SPIELER_GRUPPEN, null, values) != -1)
				success = true;
		}
		catch(Exception ex){}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Saves or replaces the tip for one match in the league's tip table, creating the table first
	 * if it does not exist yet. A second tip for the same match id overwrites the first. For a
	 * league id outside 1 to 5 nothing is written and the method still returns true.
	 */
	public boolean addTip(Tip tip)
	{
		boolean success = true;
		SQLiteDatabase db = null;
		ContentValues values;
		
		try
		{
			db = getWritableDatabase();
			values  = new ContentValues();
			values.put(COLUMN_SPIEL_ID, tip.matchId);
			values.put(COLUMN_TORE_HEIM, tip.goalsHome);
			values.put(COLUMN_TORE_GAST, tip.goalsAway);
			
			switch(tip.leagueId)
			{
				case 1:
					// CREATE TABLE IF NOT EXISTS is a no-op once the table exists, so running it
					// before every insert is cheap and makes the insert safe after deleteLeague
					// dropped the table.
					db.execSQL(CREATE_TABLE_BUNDESLIGA_TIPP);
					if(db.insertWithOnConflict(TABLE_BUNDESLIGA_TIPP, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
						success = false;
					break;
				case 2:
					db.execSQL(CREATE_TABLE_BUNDESLIGA2_TIPP);
					if(db.insertWithOnConflict(TABLE_BUNDESLIGA2_TIPP, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
						success = false;
					break;
				case 3:
					db.execSQL(CREATE_TABLE_PREMIERLEAGUE_TIPP);
					if(db.insertWithOnConflict(TABLE_PREMIERLEAGUE_TIPP, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
						success = false;
					break;
				case 4:
					db.execSQL(CREATE_TABLE_CHAMPIONSLEAGUE_TIPP);
					if(db.insertWithOnConflict(TABLE_CHAMPIONSLEAGUE_TIPP, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
						success = false;
					break;
				case 5:
					db.execSQL(CREATE_TABLE_WM_TIPP);
					if(db.insertWithOnConflict(TABLE_WM_TIPP, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
						success = false;
					break;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Stores an info entry with its date formatted in the stored-date pattern and always marks it
	 * as new. Replacing an existing info id with the same entry flags it as new again. Returns
	 * false only when the insert reports -1 or throws.
	 */
	public boolean addInfo(Info info)
	{
		boolean success = true;
		SQLiteDatabase db = null;
		ContentValues values;
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			db = getWritableDatabase();
			
			values = new ContentValues();
			values.put(COLUMN_INFO_ID, info.id);
			values.put(COLUMN_TITEL_ENGLISCH, info.titleEnglish);
			values.put(COLUMN_TITEL_DEUTSCH, info.titleGerman);
			values.put(COLUMN_TEXT_ENGLISCH, info.textEnglish);
			values.put(COLUMN_TEXT_DEUTSCH, info.textGerman);
			values.put(COLUMN_DATUM, info.date.toString(format));
			values.put(COLUMN_HAT_BILD, info.hasImage);
			values.put(COLUMN_LIGA_ID, info.leagueId);
			// New entries start as unseen; getNewCountInfos counts them until resetNewCountInfos
			// clears the flag.
			values.put(COLUMN_NEU, 1);
			
			if(db.insertWithOnConflict(TABLE_INFOCENTER, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
				success = false;
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Stores or replaces a team by verein_id, so a repeated call with the same id updates the
	 * name.
	 */
	public boolean addTeam(Team team)
	{
		boolean success = false;
		SQLiteDatabase db = null;
		ContentValues values;
		
		try
		{
			db = getWritableDatabase();
			values = new ContentValues();
			values.put(COLUMN_VEREIN_ID, team.id);
			values.put(COLUMN_NAME, team.name);
			if(db.insertWithOnConflict(TABLE_VEREINE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1)
				success = true;
		}
		catch(Exception ex){}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Compresses the given bitmap to JPEG, stores the bytes as Base64 text on every profile row
	 * and returns true when a row changed. It recycles the caller's bitmap before writing, so the
	 * bitmap cannot be drawn afterwards even if the update fails. Errors are logged and give
	 * false.
	 */
	public boolean setProfileImage(Bitmap pic)
	{
		SQLiteDatabase db = null;
		ContentValues values;
		boolean success = false;
		
		try
		{
			ByteArrayOutputStream bytes_result = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting; the result is still lossy compared with the
			// bitmap.
			pic.compress(Bitmap.CompressFormat.JPEG, 100, bytes_result);
			byte[] bytes_arr = bytes_result.toByteArray();
			bytes_result.close();
			// Recycling frees the bitmap's pixel memory at once; from here on the caller's Bitmap
			// object is unusable.
			pic.recycle();
			
			// Base64.DEFAULT breaks the text into lines; getProfileImage decodes with the same
			// flag, which accepts those line breaks.
			String blob = Base64.encodeToString(bytes_arr, Base64.DEFAULT);
			
			db = this.getWritableDatabase();
			values = new ContentValues();
			values.put(COLUMN_PROFILBILD, blob);
			
			if(db.update(TABLE_SPIELER_PROFIL, values, null, null) > 0 )
				success = true;
		}
		catch(Exception ex)
		{
			Log.d("TipAndWin", "Fehler in setProfileImage(): " + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return success;
	}
	
	/**
	 * Returns whether at least one player row exists; a failing or null query is caught and gives
	 * false.
	 */
	public boolean playerExists()
	{
		SQLiteDatabase db = null;
		Cursor valuesSpieler = null;
		
		try
		{
			db = getReadableDatabase();
			valuesSpieler = db.query(TABLE_SPIELER, new String[] {COLUMN_ALIAS}, null, null, null, null, null);
			return valuesSpieler.getCount() > 0 ? true : false;
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			if(valuesSpieler != null && !valuesSpieler.isClosed())
				valuesSpieler.close();
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Loads every match of one season in the league and splits them into Matchday objects, each
	 * match carrying its stored tip. Grouping depends on row order: leagues 1 to 3 sort by
	 * spiel_id, leagues 4 and 5 by spieltag_id and then datum, and a new matchday starts wherever
	 * spieltag_id changes between consecutive rows. Returns null for an unknown league, an empty
	 * season, or any failure.
	 */
	public ArrayList<Matchday> getMatchdays(int leagueId, int seasonId)
	{
		SQLiteDatabase db = null;
		Cursor valuesSpiele = null;
		
		ArrayList<Matchday> matchdays = new ArrayList<Matchday>();
		ArrayList<Match> matchdayMatches = new ArrayList<Match>();
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			db = getReadableDatabase();
			
			switch(leagueId)
			{
				case 1:
					// For these leagues the split assumes that match ids run matchday by matchday;
					// if ids from two matchdays interleave, one matchday is split into several
					// entries.
					valuesSpiele = db.query(TABLE_BUNDESLIGA_SPIEL, null, COLUMN_SAISON_ID + " = ?", new String[] {String.valueOf(seasonId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 2:
					valuesSpiele = db.query(TABLE_BUNDESLIGA2_SPIEL, null, COLUMN_SAISON_ID + " = ?", new String[] {String.valueOf(seasonId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 3:
					valuesSpiele = db.query(TABLE_PREMIERLEAGUE_SPIEL, null, COLUMN_SAISON_ID + " = ?", new String[] {String.valueOf(seasonId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 4:
					// Sorting by spieltag_id first keeps each matchday's rows together, and datum
					// orders the matches inside it, so first and last entries are the earliest and
					// latest kickoff.
					valuesSpiele = db.query(TABLE_CHAMPIONSLEAGUE_SPIEL, null, COLUMN_SAISON_ID + " = ?", new String[] {String.valueOf(seasonId)}, null, null, COLUMN_SPIELTAG_ID + ", " + COLUMN_DATUM + " ASC");
					break;
				case 5:
					valuesSpiele = db.query(TABLE_WM_SPIEL, null, COLUMN_SAISON_ID + " = ?", new String[] {String.valueOf(seasonId)}, null, null, COLUMN_SPIELTAG_ID + ", " + COLUMN_DATUM + " ASC");
					break;
			}
			
			if(valuesSpiele != null)
			{
				valuesSpiele.moveToFirst();
				int lastMatchDayId = -1;
				// The loop runs getCount times, starting at the row set by moveToFirst and
				// advancing with moveToNext at the end of each pass.
				for(int iterator = 0; iterator < valuesSpiele.getCount(); iterator++)
				{
					int spiel_id = valuesSpiele.getInt(0);
					Tip tip = getTip(leagueId, spiel_id);
					
					Match match = new Match(spiel_id, valuesSpiele.getInt(1), valuesSpiele.getInt(2), valuesSpiele.getInt(3), valuesSpiele.getInt(4), format.parseDateTime(valuesSpiele.getString(valuesSpiele.getColumnIndex(COLUMN_DATUM))), valuesSpiele.getInt(6), valuesSpiele.getInt(7), valuesSpiele.getInt(8), tip);
					
					// Example with matchday ids 1, 1, 2, 2: pass 0 adds the first match, pass 1
					// adds the second, pass 2 sees the change, stores matchday 1 with two matches
					// and starts a new list with the third, pass 3 adds the fourth, and the code
					// after the loop stores matchday 2.
					if(iterator == 0)
					{
						matchdayMatches.add(match);
					}
					else
					{
						// lastMatchDayId holds the id of the group being filled, so the finished
						// Matchday gets that id and not the id of the match that starts the next
						// group.
						if(match.matchdayId != lastMatchDayId)
						{
							Matchday matchday = new Matchday(lastMatchDayId, matchdayMatches, seasonId, leagueId, matchdayMatches.get(0).date, matchdayMatches.get(matchdayMatches.size()-1).date);
							matchdays.add(matchday);
							matchdayMatches = new ArrayList<Match>();
							matchdayMatches.add(match);
						}
						else
							matchdayMatches.add(match);
					}
					lastMatchDayId = match.matchdayId;
					valuesSpiele.moveToNext();
				}

				// The last group is never closed inside the loop and is stored here. For a season
				// without matches the list is empty, get(0) throws inside the try, and the catch
				// returns null.
				Matchday matchday = new Matchday(matchdayMatches.get(0).matchdayId, matchdayMatches, seasonId, leagueId, matchdayMatches.get(0).date, matchdayMatches.get(matchdayMatches.size()-1).date);
				matchdays.add(matchday);
			}
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesSpiele != null && !valuesSpiele.isClosed())
				valuesSpiele.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		return matchdays;
	}
	
	/**
	 * Loads the matches of one matchday in one season, ordered by spiel_id, each with its stored
	 * tip, and wraps them in a Matchday. Returns null for an unknown league id or when a query
	 * fails.
	 */
	public Matchday getMatchday(int leagueId, int seasonId, int matchdayId)
	{
		SQLiteDatabase db = null;
		Cursor valuesSpiele = null;
		
		ArrayList<Match> matches = new ArrayList<Match>();
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			db = getReadableDatabase();
			
			switch(leagueId)
			{
				case 1:
					// Season and matchday are bound in that order, matching the two placeholders
					// in the selection.
					valuesSpiele = db.query(TABLE_BUNDESLIGA_SPIEL, null, COLUMN_SAISON_ID + " = ? AND " + COLUMN_SPIELTAG_ID + " = ?", new String[] {String.valueOf(seasonId), String.valueOf(matchdayId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 2:
					valuesSpiele = db.query(TABLE_BUNDESLIGA2_SPIEL, null, COLUMN_SAISON_ID + " = ? AND " + COLUMN_SPIELTAG_ID + " = ?", new String[] {String.valueOf(seasonId), String.valueOf(matchdayId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 3:
					valuesSpiele = db.query(TABLE_PREMIERLEAGUE_SPIEL, null, COLUMN_SAISON_ID + " = ? AND " + COLUMN_SPIELTAG_ID + " = ?", new String[] {String.valueOf(seasonId), String.valueOf(matchdayId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 4:
					valuesSpiele = db.query(TABLE_CHAMPIONSLEAGUE_SPIEL, null, COLUMN_SAISON_ID + " = ? AND " + COLUMN_SPIELTAG_ID + " = ?", new String[] {String.valueOf(seasonId), String.valueOf(matchdayId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
				case 5:
					valuesSpiele = db.query(TABLE_WM_SPIEL, null, COLUMN_SAISON_ID + " = ? AND " + COLUMN_SPIELTAG_ID + " = ?", new String[] {String.valueOf(seasonId), String.valueOf(matchdayId)}, null, null, COLUMN_SPIEL_ID + " ASC");
					break;
			}
			
			if(valuesSpiele != null)
			{
				while(valuesSpiele.moveToNext())
				{
					int spiel_id = valuesSpiele.getInt(0);
					Tip tip = getTip(leagueId, spiel_id);
					
					Match match = new Match(spiel_id, valuesSpiele.getInt(1), valuesSpiele.getInt(2), valuesSpiele.getInt(3), valuesSpiele.getInt(4), format.parseDateTime(valuesSpiele.getString(valuesSpiele.getColumnIndex(COLUMN_DATUM))), valuesSpiele.getInt(6), valuesSpiele.getInt(7), valuesSpiele.getInt(8), tip);
					
					matches.add(match);
				}
			}
			else
				return null;
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			if(valuesSpiele != null && !valuesSpiele.isClosed())
				valuesSpiele.close();
			if(db != null && db.isOpen())
				db.close();
		}
		
		// The Matchday is built after the finally block, outside the try; start and end dates come
		// from the first and last match in spiel_id order.
		return new Matchday(matchdayId, matches, seasonId, leagueId, matches.get(0).date, matches.get(matches.size()-1).date);
	}
}
