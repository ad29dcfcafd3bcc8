/*
 * Shows one matchday as a table of matches grouped under date headers, each row holding the home
 * team, the result, the away team and a tip colored against the final score. onResume picks the
 * matchday from the fragment arguments or takes the first of the current season, sets the title
 * and calls refreshView. refreshView either fills the table at once with the tips the matches
 * already hold, or, when another player's alias was passed, runs DownloadTipsOtherPlayerTask,
 * which overwrites each match's tip with the server's and fills the table in onPostExecute.
 * fillMatchdayDetailFragment creates the shared layout params before any row, because addMatchRow
 * reuses them for every row it builds.
 */
package de.pridavan.tipandwin_soccer.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.model.Tip;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class MatchdayDetailFragment extends Fragment {
	
	public static final String TAG = MatchdayDetailFragment.class.getSimpleName();
	
	/**
	 * Set in onResume from getActivity(); every row builder and the download task read it, so none
	 * of them may run before onResume.
	 */
	private MultipanelActivity parent = null;
	
	/**
	 * Bound in onCreateView; every date row and match row is appended to this table in the order
	 * the add methods are called.
	 */
	private TableLayout tl_matches = null;
	/**
	 * These fields only point at the view built last; each add call replaces them with fresh
	 * objects, so no view is shared between rows.
	 */
	private TextView textViewRecycle = null;
	private ImageView imageViewRecycle = null;
	private LinearLayout linearLayoutRecycle = null;
	private TableRow tableRowRecycle = null;
	/**
	 * Created anew in each fill and shared by all match rows; addMatchRow depends on
	 * fillMatchdayDetailFragment having set them first.
	 */
	private TableLayout.LayoutParams tableRowLpRecycle = null;
	private android.widget.TableRow.LayoutParams imageViewTeam1LpRecycle = null;
	private android.widget.TableRow.LayoutParams textViewLpRecycle = null;
	private android.widget.TableRow.LayoutParams imageViewTeam2LpRecycle = null;
	private android.widget.TableRow.LayoutParams linearLayoutLpRecycle = null;
	
	/**
	 * Kept as a field so the download task can write tips into the same Matchday object that is
	 * then rendered.
	 */
	private Matchday matchday = null;
	/**
	 * Alias of another player whose tips are shown; null means the matches' own tips are shown. It
	 * is only assigned when the argument exists, so a value from an earlier resume stays in place.
	 */
	private String otherPlayer = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() MatchdayDetailFragment entered...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.matchday_detail_fragment, container, false);
         
        tl_matches = (TableLayout)v.findViewById(R.id.tl_matches);
        
        return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The host must be a MultipanelActivity, otherwise the cast throws.
		parent = (MultipanelActivity)getActivity();
		
		Bundle extras = getArguments();
		
		// Ohne uebergebene Spieltag-ID wird der erste Spieltag der aktuellen Saison angezeigt.
		if (extras != null && extras.containsKey("matchday_id"))
		{
			// The league id comes from preferences and the season id from the database for that
			// league; the matchday is then looked up by its id within that season.
			matchday = parent.getDatabaseManager().getMatchday(parent.getPreferenceManager().getCurrentLeague(parent),
															   parent.getDatabaseManager().getCurrentSeasonIdForLeague(parent.getPreferenceManager().getCurrentLeague(parent)),
															   extras.getInt("matchday_id"));
		}
		else
		{
			// Without a matchday_id the first entry is used. A season without matches gives null,
			// and the view stays empty.
			ArrayList<Matchday> matchdays = parent.getDatabaseManager().getMatchdays(parent.getPreferenceManager().getCurrentLeague(parent),
					   										    parent.getDatabaseManager().getCurrentSeasonIdForLeague(parent.getPreferenceManager().getCurrentLeague(parent)));
			if (matchdays == null)
				return;
			matchday = matchdays.get(0);
		}
		
		if (extras != null && extras.containsKey("other_player"))
		{
			otherPlayer = extras.getString("other_player");
		}
		
		// For a matchday with id 5 the title becomes "5. " followed by the localized matchday
		// string.
		parent.setTitle(matchday.id + ". " + getString(R.string.matchday));
		
		// The league icon is hidden on every phone, but on a tablet only when the host is a
		// GroupsActivity.
		if (!parent.isTablet())
			parent.hideSelectedLeagueIcon();
		else
			if (parent instanceof GroupsActivity)
				parent.hideSelectedLeagueIcon();
		
		refreshView(matchday, otherPlayer);
	}
	
	public void refreshView(Matchday matchday, String otherPlayer)
	{
		// Without another player no network call is needed, so the table is filled synchronously.
		if (otherPlayer == null)
		{
			fillMatchdayDetailFragment(matchday, otherPlayer);
		}
		else
		{
			// Tips of the other player are loaded from the server first.
			new DownloadTipsOtherPlayerTask().execute(otherPlayer, String.valueOf(matchday.id));
		}
	}
	
	private void fillMatchdayDetailFragment(Matchday matchday, String otherPlayer)
	{
		// Clearing first lets a repeated refresh replace the table instead of appending a second
		// copy of every row.
		tl_matches.removeAllViews();
		
		tableRowLpRecycle = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				  					   				  LayoutParams.WRAP_CONTENT);
		
		imageViewTeam1LpRecycle = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				  							   	   	   	    LayoutParams.FILL_PARENT);
		imageViewTeam1LpRecycle.gravity = Gravity.CENTER_HORIZONTAL;
		
		textViewLpRecycle = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		   	   	   	   							      LayoutParams.FILL_PARENT);
		textViewLpRecycle.gravity = Gravity.CENTER_HORIZONTAL;
		
		imageViewTeam2LpRecycle = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		   												    LayoutParams.FILL_PARENT);
		imageViewTeam2LpRecycle.gravity = Gravity.CENTER_HORIZONTAL;
		
		linearLayoutLpRecycle = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		   												  LayoutParams.WRAP_CONTENT);
		// Ten pixels above and below each team block keep neighbouring rows apart.
		linearLayoutLpRecycle.setMargins(0, 10, 0, 10);
		linearLayoutLpRecycle.gravity = Gravity.CENTER_VERTICAL;
		
		// Rows go date header, then matches; a match gets the closing bottom background when it is
		// the last one or the next match starts at a different time. Example with times A, A, B:
		// header A, middle row, bottom row, header B, bottom row.
		for (int i = 0; i < matchday.matches.size(); i++)
		{
			if (i == 0 && matchday.matches.size() == 1)
			{
				// Only one match available.
				addDateRow(matchday.matches.get(i).date, true);
				addMatchRow(matchday.matches.get(i), true);
			}
			else if (i == 0)
			{
				// First match and more than one available.
				addDateRow(matchday.matches.get(i).date, true);
				
				// Times are compared as epoch milliseconds, so two matches share a header only if
				// they start at the same instant.
				if (matchday.matches.get(i).date.getMillis() != matchday.matches.get(i + 1).date.getMillis())
					addMatchRow(matchday.matches.get(i), true);
				else
					addMatchRow(matchday.matches.get(i), false);
			}
			else if (i == matchday.matches.size() - 1) 
			{
				// Last match. A new date row is only needed if its date differs from the previous one.
				if (matchday.matches.get(i).date.getMillis() != matchday.matches.get(i - 1).date.getMillis())
				{
					// Passing false gives this header a top margin that separates it from the
					// group above.
					addDateRow(matchday.matches.get(i).date, false);
					addMatchRow(matchday.matches.get(i), true);
				}
				else
				{
					addMatchRow(matchday.matches.get(i), true);
				}
			}
			else if (matchday.matches.get(i).date.getMillis() != matchday.matches.get(i - 1).date.getMillis())
			{
				// Some matches in between with different dates that lies apart the above entries.
				addDateRow(matchday.matches.get(i).date, false);
				
				// Same check as for the first match: a different next start time closes the
				// current group with a bottom row.
				if (matchday.matches.get(i).date.getMillis() != matchday.matches.get(i + 1).date.getMillis())
					addMatchRow(matchday.matches.get(i), true);
				else
					addMatchRow(matchday.matches.get(i), false);
			}
			else if (matchday.matches.get(i).date.getMillis() != matchday.matches.get(i + 1).date.getMillis())
			{
				// Some matches in between with same date like the above entries. Next date is different.
				addMatchRow(matchday.matches.get(i), true);
			}
			else
			{
				// Some matches in between with same date like the above entries. Next date is also same.
				addMatchRow(matchday.matches.get(i), false);
			}
		}
	}
	
	/** Checks whether goalsHome and goalsAway were guessed exactly.
	 * 
	 * @param tip The tip object of the match which should be checked against goalsHome and goalsAway.
	 * @param goalsHome The goals of the home team (final result).
	 * @param goalsAway The goals of the away team (final result).
	 * @return The checking result.
	 */
	private boolean isResultCorrect(Tip tip, int goalsHome, int goalsAway)
	{
		// Exact hit only: tip 2:1 against result 2:1 is true, against 3:2 false.
		if (tip.goalsHome == goalsHome && tip.goalsAway == goalsAway)
			return true;
		else
			return false;
	}

	/** Checks whether goalsHome and goalsAway were guessed so the home team was
	 * correctly tipped winner and loosers as well as if both were tipped to play a draw.
	 * 
	 * @param tip The tip object of the match which should be checked against goalsHome and goalsAway.
	 * @param goalsHome The goals of the home team (final result).
	 * @param goalsAway The goals of the away team (final result).
	 * @return The checking result.
	 */
	private boolean isTendencyCorrect(Tip tip, int goalsHome, int goalsAway)
	{
		// Each side is reduced to home win, away win or draw. Example: result 2:1 and tip 3:0 are
		// both home wins, so true; tip 1:1 is a draw, so false.
		boolean resultHomeTeamWins = goalsHome > goalsAway ? true : false;
        boolean resultAwayTeamWins = goalsAway > goalsHome ? true : false;
        boolean resultDraw = goalsAway == goalsHome ? true : false;

        boolean tipHomeTeamWins = tip.goalsHome > tip.goalsAway ? true : false;
        boolean tipAwayTeamWins = tip.goalsAway > tip.goalsHome ? true : false;
        boolean tipDraw = tip.goalsAway == tip.goalsHome ? true : false;

        // The three outcomes exclude each other, so at most one of these checks can succeed.
        if (resultHomeTeamWins && tipHomeTeamWins)
                return true;

        if (resultAwayTeamWins && tipAwayTeamWins)
                return true;

        if (resultDraw && tipDraw)
                return true;

        return false;
	}

	private void addMatchRow(Match match, boolean isLastRow)
	{
		// A fresh TableRow is made per match; it gets four children: home block, result, away
		// block and tip block.
		tableRowRecycle = new TableRow(parent.getApplicationContext());
		tableRowRecycle.setLayoutParams(tableRowLpRecycle);
		
		// The bottom drawable closes a date group, the middle drawable continues it.
		if (isLastRow)
			tableRowRecycle.setBackgroundResource(R.drawable.table_bottom);
		else
			tableRowRecycle.setBackgroundResource(R.drawable.table_middle);
		
		
		// Linear-Layout fpr Heimat-Team
		linearLayoutRecycle = new LinearLayout(parent.getApplicationContext());
		linearLayoutRecycle.setOrientation(LinearLayout.VERTICAL);
		linearLayoutRecycle.setLayoutParams(linearLayoutLpRecycle);
		linearLayoutRecycle.setGravity(Gravity.CENTER_VERTICAL);
		
		// ImageView
		imageViewRecycle = new ImageView(parent.getApplicationContext());
		imageViewRecycle.setLayoutParams(imageViewTeam1LpRecycle);
		// The team id picks the logo drawable and is also set as the image level, which has an
		// effect only if that drawable reacts to levels.
		imageViewRecycle.setImageResource(parent.getImageResourceIdFromString(match.home));
		imageViewRecycle.setImageLevel(match.home);
		linearLayoutRecycle.addView(imageViewRecycle);
		
		// TextView
		textViewRecycle = new TextView(parent.getApplicationContext());
		textViewRecycle.setLayoutParams(textViewLpRecycle);
		
		// Larger text is used only on tablets for which the second device check is false; every
		// other device gets 12 sp.
		if (parent.isTablet() && !parent.isKindle())
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		
		textViewRecycle.setTextColor(Color.BLACK);
		textViewRecycle.setTypeface(null, Typeface.BOLD);
		textViewRecycle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewRecycle.setText(parent.getDatabaseManager().getTeamNameById(match.home));
		linearLayoutRecycle.addView(textViewRecycle);
		
		tableRowRecycle.addView(linearLayoutRecycle);
		
		// TextView: Result
		textViewRecycle = new TextView(parent.getApplicationContext());
		textViewRecycle.setLayoutParams(textViewLpRecycle);
		
		if (parent.isTablet() && !parent.isKindle())
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		textViewRecycle.setPadding(10, 0, 10, 0);
		textViewRecycle.setTextColor(Color.BLACK);
		textViewRecycle.setTypeface(null, Typeface.BOLD);
		textViewRecycle.setGravity(Gravity.CENTER);
		
		// A value of -1 marks a goal count not yet known; if either side is -1 the placeholder is
		// shown instead of a score.
		if (match.goalsHome == -1 || match.goalsAway == -1)
			textViewRecycle.setText("- : -");
		else
			textViewRecycle.setText(match.goalsHome + " : " + match.goalsAway);
		
		tableRowRecycle.addView(textViewRecycle);
		
		// Linear-Layout fuer Gast-Team
		linearLayoutRecycle = new LinearLayout(parent.getApplicationContext());
		linearLayoutRecycle.setOrientation(LinearLayout.VERTICAL);
		linearLayoutRecycle.setLayoutParams(linearLayoutLpRecycle);
		linearLayoutRecycle.setGravity(Gravity.CENTER_VERTICAL);
		
		// ImageView
		imageViewRecycle = new ImageView(parent.getApplicationContext());
		imageViewRecycle.setLayoutParams(imageViewTeam2LpRecycle);
		imageViewRecycle.setImageResource(parent.getImageResourceIdFromString(match.away));
		imageViewRecycle.setImageLevel(match.away);
		linearLayoutRecycle.addView(imageViewRecycle);
		
		// TextView: Team name
		textViewRecycle = new TextView(parent.getApplicationContext());
		textViewRecycle.setLayoutParams(textViewLpRecycle);
		
		if (parent.isTablet() && !parent.isKindle())
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		
		textViewRecycle.setTextColor(Color.BLACK);
		textViewRecycle.setTypeface(null, Typeface.BOLD);
		textViewRecycle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewRecycle.setText(parent.getDatabaseManager().getTeamNameById(match.away));
		linearLayoutRecycle.addView(textViewRecycle);
		
		tableRowRecycle.addView(linearLayoutRecycle);
		
		// Linear-Layout for prediction
		// Same structure as for Heimat-Team (HomeTeam) but less properties.
		linearLayoutRecycle = new LinearLayout(parent.getApplicationContext());
		linearLayoutRecycle.setOrientation(LinearLayout.VERTICAL);
		linearLayoutRecycle.setLayoutParams(linearLayoutLpRecycle);
		// The tip block is aligned right and padded ten pixels from the row's edge.
		linearLayoutRecycle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		linearLayoutRecycle.setPadding(0, 0, 10, 0);
		
		// TextView
		textViewRecycle = new TextView(parent.getApplicationContext());
		textViewRecycle.setLayoutParams(textViewLpRecycle);
		
		if (parent.isTablet() && !parent.isKindle())
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		
		textViewRecycle.setTextColor(Color.BLACK);
		textViewRecycle.setTypeface(null, Typeface.BOLD);
		textViewRecycle.setGravity(Gravity.CENTER_HORIZONTAL);
		// The label gets a trailing space before the score text placed below it.
		textViewRecycle.setText(getString(R.string.tip) + " ");
		linearLayoutRecycle.addView(textViewRecycle);
		// The predictions TextView is placed under the header
		// Both get added to the TableRow later.
		
		textViewRecycle = new TextView(parent.getApplicationContext());
		textViewRecycle.setLayoutParams(textViewLpRecycle);
		
		if (parent.isTablet() && !parent.isKindle())
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			textViewRecycle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		
		textViewRecycle.setTextColor(Color.BLACK);
		textViewRecycle.setTypeface(null, Typeface.BOLD);
		textViewRecycle.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// IF TIP AVAILABLE
		if (match.tip != null)
		{
			// If already played, compare tip with result
			if (match.tip != null && match.goalsHome != -1 && match.goalsAway != -1)
			{
				// The exact check runs before the tendency check because every exact hit is also a
				// correct tendency; tip 2:1 on result 2:1 must show the exact color.
				if (isResultCorrect(match.tip, match.goalsHome, match.goalsAway))
					textViewRecycle.setTextColor(Color.argb(255, 0, 118, 8)); // 007608 - Grün:      Exaktes Ergebnis
				else if (isTendencyCorrect(match.tip, match.goalsHome, match.goalsAway))
					textViewRecycle.setTextColor(Color.argb(255, 255, 174, 0)); // FFAE00 - Organge:   Richtige Tendenz
				else
					textViewRecycle.setTextColor(Color.RED);            // FF0000 - Rot:        Falscher Tipp
			}
			
			textViewRecycle.setText(match.tip.goalsHome + " : " + match.tip.goalsAway);
		}
		else
		{
			// No tip for this match shows the same placeholder used for a missing result.
			textViewRecycle.setText("- : -");
		}
		
		linearLayoutRecycle.addView(textViewRecycle);
		tableRowRecycle.addView(linearLayoutRecycle);
		// The row is appended right away, so the caller's order of calls is the visual order of
		// the table.
		tl_matches.addView(tableRowRecycle);
	}
	
	private void addDateRow(DateTime date, boolean firstDateRow)
	{
		// The pattern prints day.month.year and 24-hour hours:minutes, and the localized clock
		// word is appended after it.
		DateTimeFormatter fmt2 = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
		
		TableRow rowDate = new TableRow(parent.getApplicationContext());
		
		TableLayout.LayoutParams lpRowDate = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		  		                                                          LayoutParams.WRAP_CONTENT);
		
		// Only headers after the first get a top gap, 20 pixels on tablets and 10 on phones.
		if (!firstDateRow && parent.isTablet())
			lpRowDate.setMargins(0, 20, 0, 0);
		else if (!firstDateRow && !parent.isTablet())
			lpRowDate.setMargins(0, 10, 0, 0);
		
		rowDate.setLayoutParams(lpRowDate);
		rowDate.setBackgroundResource(R.drawable.table_top);
		
		TextView tvDate = new TextView(parent.getApplicationContext());
		
		TableRow.LayoutParams lpTvDate = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				  		   	    									LayoutParams.WRAP_CONTENT);
		lpTvDate.gravity = Gravity.CENTER;
		lpTvDate.weight = 1;
		// The date cell spans three columns and gets weight 1 so it stretches across the row.
		lpTvDate.span = 3;
		
		tvDate.setLayoutParams(lpTvDate);
		
		if (parent.isTablet() && !parent.isKindle())
			tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		else
			tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		tvDate.setTypeface(null, Typeface.BOLD);
		tvDate.setTextColor(Color.BLACK);
		tvDate.setGravity(Gravity.CENTER);
		tvDate.setText(date.toString(fmt2) + " " + getString(R.string.oclock));
		
		rowDate.addView(tvDate);
	    tl_matches.addView(rowDate);
	}
	
/**
 * Fetches another player's tips for the current matchday on a background thread, writes them into
 * the fragment's matchday and rebuilds the table afterwards.
 */
private class DownloadTipsOtherPlayerTask extends AsyncTask<String, Void, Void>
{
	/**
	 * Starts true and is cleared only by the catch block; onPostExecute reads it to choose between
	 * showing the table and leaving the fragment.
	 */
	private boolean success = true;
	private String resultMsg = null;
	private JSONArray serverResponse = null;
	private String otherPlayer = null;
	private String matchdayId = null;
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Log.d("TipAndWin", "DownloadTipsOtherPlayerTask entered...");
		// Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog whether
		// or not the request worked.
		parent.showProgressDialog(getString(R.string.please_wait),
								  getString(R.string.loading_data));
	}

	@Override
	protected Void doInBackground(String... params) {
		
		// The order matches refreshView's execute call: alias first, matchday id second.
		otherPlayer = params[0];
		matchdayId = params[1];
		
		try
		{
			// Parameters for the server request.
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
			data.add(new BasicNameValuePair("anderer_alias", otherPlayer));
			data.add(new BasicNameValuePair("liga_id", String.valueOf(parent.getPreferenceManager().getCurrentLeague(parent))));
			data.add(new BasicNameValuePair("saison_id", String.valueOf(parent.getDatabaseManager().getCurrentSeasonIdForLeague(parent.getPreferenceManager().getCurrentLeague(parent)))));
			data.add(new BasicNameValuePair("spieltag_id", matchdayId));
			data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
			
			// The request carries the own alias, the other alias, league, season, matchday id and
			// the stored key.
			serverResponse = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.TIPS_OTHER_PLAYER, data);
			
			// A null response is turned into an exception so it takes the same error path as every
			// other failure.
			if (serverResponse == null)
				throw new Exception(getString(R.string.error_contacting_server));
			
			// The first object of the response holds the success flag and the error text; a flag
			// of 0 maps three known error texts to their own messages and anything else to a
			// general one.
			int success = serverResponse.getJSONObject(0).getInt("success");
			String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
			
			if (success == 0)
			{
				if (errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					throw new Exception(getString(R.string.error_authentication));
				
				if (errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
					throw new Exception(getString(R.string.error_select_server));
				
				if (errorMsg.equals(ServerManager.SERVER_RESPONSE.DATA_INVALID_FORMAT.toString()))
					throw new Exception(getString(R.string.error_data_invalid_format));
				
				throw new Exception(getString(R.string.general_error));
			}
			else
			{
				// The tips are contained in the first (and only) object of the response.
				if (serverResponse.getJSONObject(0).getInt("tips_available") == 1)
				{
					// For each match the tip list is scanned for an entry with the same game id;
					// the first hit builds a new Tip from its two goal values. Example: a match
					// with id 12 takes the goals of the entry whose game id is 12.
					for (int i = 0; i < matchday.matches.size(); i++)
					{
						boolean tipFound = false;
						
						for (int j = 0; j < serverResponse.getJSONObject(0).getJSONArray("tipps").length(); j++)
						{
							if (serverResponse.getJSONObject(0).getJSONArray("tipps").getJSONObject(j).getInt("spiel_id") == matchday.matches.get(i).id)
							{
								// if found, get remaining tip details from server and set up a new Tip-Object with it.
								matchday.matches.get(i).tip = new Tip(parent.getPreferenceManager().getCurrentLeague(parent),
																  	  matchday.matches.get(i).id,
																  	  serverResponse.getJSONObject(0).getJSONArray("tipps").getJSONObject(j).getInt("tore_heim"),
																  	  serverResponse.getJSONObject(0).getJSONArray("tipps").getJSONObject(j).getInt("tore_gast"));
								tipFound = true;
								break;
							}
						}
									
						// A match with no entry in the response loses its tip, so it shows the
						// placeholder.
						if (!tipFound)
						{
							// It's important to set it to null as it may be different/older from a
							// previous currentMatchday.
							matchday.matches.get(i).tip = null;
						}
					}
				}
				else
				{
					// When the server reports no tips at all, every match is cleared.
					for (Match match : matchday.matches)
						match.tip = null;	
				}
			}
				
		}catch (Exception e) {
			// Any exception, including JSON fields that are missing, lands here and carries its
			// message to onPostExecute.
			Log.d("TipAndWin", "Error in DownloadTipsOtherPlayerTask: " + e.getMessage());
			resultMsg = e.getMessage();
			success = false;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// Dismissed before anything else so the dialog disappears on both outcomes.
		parent.dismissProgressDialog();
		
		if (!success)
		{
			// The error message is shown, then the back stack is popped so the user leaves this
			// fragment.
			parent.showToast(resultMsg);
			
			// Zum vorherigen Eintrag des Back-Stacks zurueckkehren:
			parent.getSupportFragmentManager().popBackStack();
		}
		else
		{
			// Renders the fragment's matchday field, which the background step has just updated,
			// together with the alias this task was started with.
			fillMatchdayDetailFragment(matchday, otherPlayer);
		}
	}
}

}
