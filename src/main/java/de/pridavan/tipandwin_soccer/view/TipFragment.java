/*
 * Shows the current matchday of the selected league as a table of match rows. In these rows the
 * user enters score tips or, in admin mode, final results, and uploads them to the server. On
 * resume the fragment fetches the server time in NowTask when it has none yet. fillTipFragment
 * then picks the matchday for that time from the local database and builds date header rows and
 * one row per match, each adding a home/away EditText pair to editTexts. Validation, the tip cache
 * instanceStateTips and the upload tasks all use the same index for editTexts and
 * matchday.matches, so that alignment must hold.
 */
package de.pridavan.tipandwin_soccer.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.control.ServerManager.SERVER_COMMAND;
import de.pridavan.tipandwin_soccer.control.ServerManager.SERVER_RESPONSE;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.model.Tip;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

/**
 * Every method reads parent, which is assigned only in onResume, so refreshView, the click
 * handlers and the tasks assume onResume has run first.
 */
public class TipFragment extends Fragment {

	
	/* ************ */
	/* ATTRIBUTES   */
	/* ************ */
	public static final String TAG = TipFragment.class.getSimpleName();
	
	/**
	 * Assigned from getActivity() on each resume. Wherever isAdmin is read it is cast to
	 * TipActivity, so the hosting activity must be a TipActivity.
	 */
	private MultipanelActivity parent 					= null;
	/**
	 * One inner list per match row, in the order addMatchRow was called: element 0 is the
	 * home-goals field and element 1 the away-goals field. Outer index i is the position of the
	 * match in matchday.matches.
	 */
	private ArrayList<ArrayList<EditText>> editTexts 	= null;
	/**
	 * Cached field contents, one [home, away] pair per row, where -1 stands for an empty field.
	 * Null means no cache yet; NowTask and a successful UploadTipsTask set it back to null so the
	 * next fill reads the freshly built rows.
	 */
	private int[][] instanceStateTips 					= null;
	
	/**
	 * Next view id for a tip field; each match row takes two. It is only ever incremented, so ids
	 * stay distinct across refills, which setNextFocusDownIds relies on.
	 */
	private int idNextFocusDownCounter 					= 1; // starting with 1, not 0!!!
	
	private TableLayout tl_matches						= null;
	private Button btn_uploadTips						= null;
	private Button btn_uploadResults					= null;
	
	/**
	 * Server time parsed by NowTask; it stays null until the first successful request, and
	 * onResume treats null as the signal to fetch it. Match dates are compared against it to lock
	 * matches that have started.
	 */
	private DateTime now 								= null;
	
	private Matchday matchday							= null;
	/**
	 * Set only in admin mode by onClick_uploadResults and sent as matchday_over, 1 or 0.
	 */
	private boolean matchdayOver 						= false;

	
	
	/* ************** */
	/* INITIALIZATION */
	/* ************** */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
	    Log.d("TipAndWin", "onCreateView() TipFragment entered...");
	    
	    // Only the container and buttons are looked up here; the rows are built later in
	    // fillTipFragment, once the server time is known.
	    View view = inflater.inflate(R.layout.tip_fragment, container, false);
	    
	    tl_matches 		= (TableLayout) view.findViewById(R.id.tl_matches); 
	    btn_uploadTips 	= (Button) view.findViewById(R.id.btn_uploadTips);
	    btn_uploadResults 	= (Button) view.findViewById(R.id.btn_uploadResults);
	    
	    editTexts = new ArrayList<ArrayList<EditText>>();
	    
	    return view;
	}
	
	@Override
	public void onResume() {
	       super.onResume();
	       
	       // Re-read on every resume before refreshView, because all row building and all tasks go
	       // through this reference.
	       parent = (MultipanelActivity) getActivity();
	       
	       // set Title TextView
	       if(!((TipActivity)parent).isAdmin)
	    	   parent.setTitle(getString(R.string.post_tips_title));
	       else 
	    	   parent.setTitle(getString(R.string.admin_mode), true);
	       
	       // set selected icon in the actionbar
	       if(!parent.isTablet()) {
	    	   parent.setSelectedLeagueIcon();
	       }
	       
	       // if current time is yet unset refresh from server
	       refreshView(now == null);
	}
	
	/**
	 * With getNow true the table is built asynchronously: NowTask fetches the server time and
	 * calls fillTipFragment from onPostExecute on success. Otherwise the table is rebuilt at once
	 * with the cached time. onResume passes true only while now is still null.
	 */
	public void refreshView(boolean getNow) {
		if(getNow)
			new NowTask().execute();
		else
			fillTipFragment();
	}
	
	
	/* ****************** */
	/* HELPER METHODS     */
	/* ****************** */
	private void fillTipFragment() {
		// Both the table and editTexts start empty so that row i and editTexts entry i both refer
		// to matchday.matches entry i.
		tl_matches.removeAllViews(); // reset TableLayout
	    editTexts.clear();			// reset editTexts
	    editTexts = new ArrayList<ArrayList<EditText>>(); // reset editTexts
	    
		// Looks up in the local database the matchday that belongs to the server time in the
		// league stored in preferences; the result may be null, which is handled below.
		matchday = parent.getDatabaseManager().getCurrentMatchday(now, parent.getPreferenceManager().getCurrentLeague(parent));
		
		// Special case: on admin mode show last matchday, if not every match result was uploaded
		if(((TipActivity)parent).isAdmin && matchday != null && matchday.id > 1) {
			// Check if every match result was uploaded
			boolean everyMatchHasResult = true;
			// Loads the matchday with id one lower in the current season. For example, if the
			// current matchday is 5 and any match of matchday 4 still has no result, the admin is
			// shown matchday 4 instead.
			Matchday matchdayBefore = parent.getDatabaseManager().getMatchday(parent.getPreferenceManager().getCurrentLeague(parent), 
					                                                                   parent.getDatabaseManager().getCurrentSeasonIdForLeague(parent.getPreferenceManager().getCurrentLeague(parent)), matchday.id-1);
			for(Match m : matchdayBefore.matches) {
				// A negative goal count on either side marks a match without a result; one such
				// match is enough, so the loop stops there.
				if(m.goalsHome < 0 || m.goalsAway < 0) {
					everyMatchHasResult = false;
					break;
				}
			}
			
			if(!everyMatchHasResult) { // results from last matchday missing, show last matchday for result upload
				// Reloads the earlier matchday by its id; it replaces the current one for the rest
				// of this method and for the upload tasks.
				matchday = parent.getDatabaseManager().getMatchday(parent.getPreferenceManager().getCurrentLeague(parent), 
														                    parent.getDatabaseManager().getCurrentSeasonIdForLeague(parent.getPreferenceManager().getCurrentLeague(parent)), matchdayBefore.id);
			}
		}
		
		// With no matchday nothing is listed: on phones the activity is finished, on tablets the
		// tip button is set to GONE here. The code after this if/else still runs.
		if(matchday == null) {
			parent.showToast(getString(R.string.no_current_matchday));
			
		    if(!parent.isTablet())
		    	parent.finish();
		    else 
		    	btn_uploadTips.setVisibility(View.GONE);
		}
		else {
			// list current matches (unranked or already ranked) of DB
			for(int i=0; i<matchday.matches.size(); i++) {
				
				// if first match and only match in matchday
				if(i == 0 && matchday.matches.size() == 1) {
					// Kickoff times are only compared with the neighbouring matches, so matches
					// with equal times must be adjacent to share a header. Example: kickoffs
					// 15:30, 15:30, 18:30 give a 15:30 header, match 0 with the middle background,
					// and match 1 with the rounded bottom. Then comes an 18:30 header with a top
					// margin and match 2 with the rounded bottom. A single match gets a header and
					// a rounded row.
					addDateRow(matchday.matches.get(i).date, true);
					addMatchRow(matchday.matches.get(i), true, i);  
				}
				// if first match
				else if(i == 0) { 
					addDateRow(matchday.matches.get(i).date, true); 
					// A different time on the next match closes the current group, so this row
					// gets the bottom background.
					if(matchday.matches.get(i).date.getMillis() != matchday.matches.get(i + 1).date.getMillis())
						addMatchRow(matchday.matches.get(i), true, i); // round corners
					else 
						addMatchRow(matchday.matches.get(i), false, i);
				}
				// if last match
				else if(i == matchday.matches.size() - 1) {
					// The last match always closes its group; it only needs its own header when
					// its time differs from the previous match.
					if(matchday.matches.get(i).date.getMillis() != matchday.matches.get(i - 1).date.getMillis()) {
						addDateRow(matchday.matches.get(i).date, false); 
						addMatchRow(matchday.matches.get(i), true, i); // round corners
					}
					else 
						addMatchRow(matchday.matches.get(i), true, i); // round corners
				}
				// else
				else {
					// Middle matches check both neighbours: the previous one decides whether a new
					// header starts, and the next one whether the group ends with this row.
					if(matchday.matches.get(i).date.getMillis() != matchday.matches.get(i - 1).date.getMillis()) {
						addDateRow(matchday.matches.get(i).date, false); 
						
						if(matchday.matches.get(i).date.getMillis() != matchday.matches.get(i + 1).date.getMillis())
							addMatchRow(matchday.matches.get(i), true, i); // round corners
						else 
							addMatchRow(matchday.matches.get(i), false, i);
					}
					else {
						if(matchday.matches.get(i).date.getMillis() != matchday.matches.get(i + 1).date.getMillis())
							addMatchRow(matchday.matches.get(i), true, i); // round corners
						else 
							addMatchRow(matchday.matches.get(i), false, i);
					}
				}
			}
		}
		
		// On the first fill after NowTask or a successful upload the cache is null, so it is
		// filled from the rows just built, which already show stored tips. On later fills, such as
		// after returning from the detail view, the cached values are written back over the rows.
		// Admins get the result button instead of the tip button.
		if(!((TipActivity)parent).isAdmin) {
			// restore tips if this is not the first starting of the activity
			if(instanceStateTips == null)
				saveInstanceStateTips();
			else
				restoreInstanceStateTips();
			
			btn_uploadTips.setVisibility(View.VISIBLE);
		}
		else {
			btn_uploadTips.setVisibility(View.GONE);
			btn_uploadResults.setVisibility(View.VISIBLE);
		}
		
		// set nextFocusDownIDs
		setNextFocusDownIds();
	}
	
	/**
	 * Copies both fields of every row into instanceStateTips, with -1 for an empty field. For
	 * example, a home field "2" and an empty away field are stored as {2, -1}. The fields use a
	 * number input type and a two-character filter before their text reaches parseInt.
	 */
	private void saveInstanceStateTips() {
		// initialize instanceStateTips if it wasn't already
		if(instanceStateTips == null) {
			// The array is sized only when first created, from the number of rows at that moment,
			// so the rows must already be built.
			instanceStateTips = new int[editTexts.size()][2];
		}
		
		// write down new actual tips
		for(int i=0; i<editTexts.size(); i++) {
			// home goals
			if(!editTexts.get(i).get(0).getText().toString().equals(""))
				instanceStateTips[i][0] = Integer.parseInt(editTexts.get(i).get(0).getText().toString());
			else
				instanceStateTips[i][0] = -1;
			// away goals
			if(!editTexts.get(i).get(1).getText().toString().equals(""))
				instanceStateTips[i][1] = Integer.parseInt(editTexts.get(i).get(1).getText().toString());
			else
				instanceStateTips[i][1] = -1;
		}
	}
	
	/**
	 * Inverse of saveInstanceStateTips: every stored value other than -1 is written back as text,
	 * and -1 leaves the field as addMatchRow set it, for example showing an uploaded tip. It
	 * indexes editTexts by the cache length, so the cache and the rows must describe the same
	 * matchday.
	 */
	private void restoreInstanceStateTips() {
		for(int i=0; i<instanceStateTips.length; i++) {
			// home goals
			if(instanceStateTips[i][0] != -1) {
				editTexts.get(i).get(0).setText(String.valueOf(instanceStateTips[i][0]));
			}
			// away goals
			if(instanceStateTips[i][1] != -1) {
				editTexts.get(i).get(1).setText(String.valueOf(instanceStateTips[i][1]));
			}
		}
	}
	
	/**
	 * Chains the keyboard's next-down focus through all fields in reading order: home to away
	 * within a row, then away to the next row's home field. The last away field wraps to the first
	 * home field. With ids 1 to 4 for two matches the chain is 1, 2, 3, 4, back to 1. With no rows
	 * the loop does nothing.
	 */
	private void setNextFocusDownIds() {
		for(int i=0; i<editTexts.size(); i++) {
			if(i != editTexts.size()-1) {
				// home tip
				editTexts.get(i).get(0).setNextFocusDownId(editTexts.get(i).get(1).getId());
				// away tip
				editTexts.get(i).get(1).setNextFocusDownId(editTexts.get(i+1).get(0).getId());
			}
			else {
				editTexts.get(i).get(0).setNextFocusDownId(editTexts.get(i).get(1).getId());
				editTexts.get(i).get(1).setNextFocusDownId(editTexts.get(0).get(0).getId());
			}
		}
	}
	
	/**
	 * Builds one three-column row: home logo and name, the two score fields with a dash, then the
	 * away logo and name. Each column has weight 0.33. isLast picks the rounded bottom background.
	 * index is the position of the match in matchday.matches and is captured for the click
	 * listener. The field pair is added to editTexts first, which keeps editTexts in match order.
	 */
	private void addMatchRow(Match match, final boolean isLast, final int index) {
		ArrayList<EditText> editTextsMatch = new ArrayList<EditText>();
		editTexts.add(editTextsMatch);
		
		final TableRow rowMatch = new TableRow(parent.getApplicationContext());
		TableLayout.LayoutParams lpRowMatch = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowMatch.setLayoutParams(lpRowMatch);
		
		if(isLast)
			rowMatch.setBackgroundResource(R.drawable.table_bottom_selector);
		else
			rowMatch.setBackgroundResource(R.drawable.table_middle_selector);
		
		// team 1
		LinearLayout llTeam1 = new LinearLayout(parent.getApplicationContext());
		llTeam1.setOrientation(LinearLayout.VERTICAL);
		// Width 0 together with a weight makes the TableRow divide the space by weight instead of
		// by content width.
		TableRow.LayoutParams lpLlTeam1 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpLlTeam1.weight = 0.33f;
		if(!parent.isTablet())
			lpLlTeam1.setMargins(0, 10, 5, 10);
		else
			lpLlTeam1.setMargins(0, 10, 0, 10);
		lpLlTeam1.gravity = Gravity.CENTER_VERTICAL;
		llTeam1.setLayoutParams(lpLlTeam1);
		llTeam1.setGravity(Gravity.CENTER_VERTICAL);
		
		// home team image
		ImageView ivTeam1 = new ImageView(parent.getApplicationContext());
		TableRow.LayoutParams lpIvTeam1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpIvTeam1.gravity = Gravity.CENTER_HORIZONTAL;
		ivTeam1.setLayoutParams(lpIvTeam1);
		// The logo is looked up from the team id, and the same id is also set as the drawable's
		// level.
		ivTeam1.setImageResource(parent.getImageResourceIdFromString(match.home));
		ivTeam1.setImageLevel(match.home);
		
		// home team text
		TextView tvTeam1 = new TextView(parent.getApplicationContext());	
		TableRow.LayoutParams lpTvTeam1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTvTeam1.gravity = Gravity.CENTER_HORIZONTAL;
		tvTeam1.setSingleLine(true);
		tvTeam1.setLayoutParams(lpTvTeam1);
		if(parent.isTablet() && !parent.isKindle())
			tvTeam1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			tvTeam1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvTeam1.setTextColor(Color.BLACK);
		tvTeam1.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// get home team name from DB
		tvTeam1.setText(parent.getDatabaseManager().getTeamNameById(match.home)); // map home team id to home team name
		
		llTeam1.addView(ivTeam1);
		llTeam1.addView(tvTeam1);

		// tip score
        LinearLayout llTip = new LinearLayout(parent.getApplicationContext());
        llTip.setOrientation(LinearLayout.HORIZONTAL);
        TableRow.LayoutParams lpLlTip = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lpLlTip.weight = 0.33f;
        lpLlTip.gravity = Gravity.CENTER;
        llTip.setLayoutParams(lpLlTip);
        llTip.setGravity(Gravity.CENTER);
		
		final EditText etTeam1 = new EditText(parent.getApplicationContext());
		TableRow.LayoutParams lpEtTeam1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpEtTeam1.gravity = Gravity.CENTER;
		etTeam1.setSingleLine(true);
		etTeam1.setCursorVisible(false);
		etTeam1.setGravity(Gravity.CENTER);
		lpEtTeam1.setMargins(0, 10, 0, 10);
		etTeam1.setLayoutParams(lpEtTeam1);
		// One filter array is shared by both score fields and limits input to two characters, so a
		// typed score has at most two digits.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(2);
		etTeam1.setFilters(filterArray);
		etTeam1.setMinEms(2);
		etTeam1.setInputType(InputType.TYPE_CLASS_NUMBER);
		etTeam1.setTextColor(Color.BLACK);
		// setNextFocusDownId refers to views by id, so every field needs its own id.
		etTeam1.setId(idNextFocusDownCounter++);
		
		editTextsMatch.add(etTeam1);
		
		// set already uploaded tip or match result
		if(match.tip != null && ((TipActivity)parent).isAdmin == false) {
			etTeam1.setText(String.valueOf(match.tip.goalsHome));
		}
		else if(match.goalsHome >= 0 && match.goalsAway >= 0 && ((TipActivity)parent).isAdmin) {
			etTeam1.setText(String.valueOf(match.goalsHome));
		}
		
		// if current time past match and not in admin mode
		if(match.date.isBefore(now) && !((TipActivity)parent).isAdmin) {
			etTeam1.setEnabled(false);
			etTeam1.setClickable(false);
			etTeam1.setBackgroundResource(R.drawable.edit_text_round_grey);
		}
		else {
			etTeam1.setBackgroundResource(R.drawable.edit_text_round);
			
			// Editable fields switch to the highlighted background while focused and back to the
			// normal one when focus leaves.
			etTeam1.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText) v; // use the view passed to the listener
					
					if(!hasFocus)
						et.setBackgroundResource(R.drawable.edit_text_round);
					else
						et.setBackgroundResource(R.drawable.edit_text_selected);
					
				}
			});
		}
    
		TextView tvStrich = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTvStrich = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTvStrich.gravity = Gravity.CENTER;
		lpTvStrich.setMargins(0, 10, 0, 10);
		tvStrich.setLayoutParams(lpTvStrich);
		// setTextSize without a unit uses scaled pixels, the same unit the team names set
		// explicitly.
		if(parent.isTablet() && !parent.isKindle())
			tvStrich.setTextSize(14);
		else
			tvStrich.setTextSize(13);
		tvStrich.setGravity(Gravity.CENTER);
		tvStrich.setTextColor(Color.BLACK);
		tvStrich.setTypeface(null, Typeface.BOLD);
		tvStrich.setText(" - ");            
            
		// Away score field, configured like the home one and sharing its length filter.
		final EditText etTeam2 = new EditText(parent.getApplicationContext());
		TableRow.LayoutParams lpEtTeam2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpEtTeam2.gravity = Gravity.CENTER;
		lpEtTeam2.setMargins(0, 10, 0, 10);
		etTeam2.setLayoutParams(lpEtTeam2);
		etTeam2.setGravity(Gravity.CENTER);
		etTeam2.setCursorVisible(false);
		etTeam2.setFilters(filterArray);
		etTeam2.setMinEms(2);
		etTeam2.setInputType(InputType.TYPE_CLASS_NUMBER);
		etTeam2.setTextColor(Color.BLACK);
		etTeam2.setId(idNextFocusDownCounter++);
		
		editTextsMatch.add(etTeam2);
		
		// set already uploaded tip or match result
		if(match.tip != null && ((TipActivity)parent).isAdmin == false) {
			etTeam2.setText(String.valueOf(match.tip.goalsAway));
		}
		else if(match.goalsHome >= 0 && match.goalsAway >= 0 && ((TipActivity)parent).isAdmin) {
			etTeam2.setText(String.valueOf(match.goalsAway));
		}
		
		// if current time past match and not in admin mode
		if(match.date.isBefore(now) && !((TipActivity)parent).isAdmin) {
			etTeam2.setEnabled(false);
			etTeam2.setClickable(false);
			etTeam2.setBackgroundResource(R.drawable.edit_text_round_grey);
		}
		else {
			etTeam2.setBackgroundResource(R.drawable.edit_text_round);
		
			etTeam2.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText) v; // use the view passed to the listener
					
					if(!hasFocus)
						et.setBackgroundResource(R.drawable.edit_text_round);
					else
						et.setBackgroundResource(R.drawable.edit_text_selected);
				}
			});
		}       
		llTip.addView(etTeam1);
		llTip.addView(tvStrich);
		llTip.addView(etTeam2);            
            
		// team 2
		LinearLayout llTeam2 = new LinearLayout(parent.getApplicationContext());
		llTeam2.setOrientation(LinearLayout.VERTICAL);
		TableRow.LayoutParams lpLlTeam2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpLlTeam2.gravity = Gravity.CENTER_VERTICAL;
		lpLlTeam2.setMargins(0, 10, 0, 10);
		lpLlTeam2.weight = 0.33f;
		llTeam2.setLayoutParams(lpLlTeam2);
		llTeam2.setGravity(Gravity.CENTER_VERTICAL);
		
		// image
		ImageView ivTeam2 = new ImageView(parent.getApplicationContext());
		TableRow.LayoutParams lpIvTeam2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpIvTeam2.gravity = Gravity.CENTER_HORIZONTAL;
		ivTeam2.setLayoutParams(lpIvTeam2);
		ivTeam2.setImageResource(parent.getImageResourceIdFromString(match.away));
		ivTeam2.setImageLevel(match.away);
		
		// text
		TextView tvTeam2 = new TextView(parent.getApplicationContext());	
		TableRow.LayoutParams lpTvTeam2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTvTeam2.gravity = Gravity.CENTER_HORIZONTAL;
		tvTeam2.setSingleLine(true);
		tvTeam2.setLayoutParams(lpTvTeam2);
		if(parent.isTablet() && !parent.isKindle())
			tvTeam2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			tvTeam2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvTeam2.setTextColor(Color.BLACK);
		tvTeam2.setGravity(Gravity.CENTER_HORIZONTAL);
		tvTeam2.setText(parent.getDatabaseManager().getTeamNameById(match.away)); // map away team id to away team name
		
		llTeam2.addView(ivTeam2);
		llTeam2.addView(tvTeam2);
		
		rowMatch.addView(llTeam1);
		rowMatch.addView(llTip);
		rowMatch.addView(llTeam2);
		
		// rows open the tip details only outside admin mode
		if(!((TipActivity)parent).isAdmin) {
			// A tap first saves the typed values into the cache, so fields still being edited are
			// restored when this fragment is filled again. It then opens the detail view for the
			// match at the captured index.
			rowMatch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// save tips
					saveInstanceStateTips();
					
					// open detailFragment
						Team teamHome = parent.getDatabaseManager().getTeam(matchday.matches.get(index).home);
						Team teamAway = parent.getDatabaseManager().getTeam(matchday.matches.get(index).away);
						((TipActivity)parent).showTipDetailFragment(teamHome, teamAway, matchday.matches.get(index).id);
				}
			});
		}
		
		// Appended after any date row added for this match, which keeps each header directly above
		// its group.
		tl_matches.addView(rowMatch);
		
	}
	
	/**
	 * Adds a header row showing the kickoff in day.month.year hour:minute form, followed by the
	 * localized o'clock string. Every header except the first gets a 20-pixel top margin that
	 * separates the groups.
	 */
	private void addDateRow(DateTime date, boolean isFirstDateRow) {		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
		
		TableRow rowDate = new TableRow(parent.getApplicationContext());
		TableLayout.LayoutParams lpRowDate = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpRowDate.gravity = Gravity.CENTER;
		if(!isFirstDateRow)
			lpRowDate.setMargins(0, 20, 0, 0);
		
		rowDate.setLayoutParams(lpRowDate);
		rowDate.setBackgroundResource(R.drawable.table_top);
		
		TextView tvDate = new TextView(parent.getApplicationContext());
		TableRow.LayoutParams lpTvDate = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTvDate.gravity = Gravity.CENTER;
		lpTvDate.weight = 1.00f;
		tvDate.setLayoutParams(lpTvDate);
		if(parent.isTablet() && !parent.isKindle())
			tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvDate.setTypeface(null, Typeface.BOLD);
		tvDate.setTextColor(Color.BLACK);
		tvDate.setGravity(Gravity.CENTER);
		
		tvDate.setText(date.toString(formatter) + " " + getString(R.string.oclock));
		
		rowDate.addView(tvDate);
		
		tl_matches.addView(rowDate);
		
	}
	
	
	/**
	 * Runs after a successful upload and stores every open row with both fields filled as a Tip in
	 * the local database. Each Tip is keyed by the league and by the match id at the same index.
	 * It stops at the first addTip that returns false and then reports false. A row whose home
	 * field is disabled or not clickable is skipped.
	 */
	private boolean addNewOrAlteredTipsToDatabase() {
		boolean allAdded = true;
		for(int i=0; i<editTexts.size(); i++) {
			ArrayList<EditText> matchTip = editTexts.get(i);
			
			if(!matchTip.get(0).isEnabled() || !matchTip.get(0).isClickable()) // reject if editText was disabled
				continue;
			
			// Only complete pairs are stored, matching the rows that UploadTipsTask sent; rows
			// with one or no value are left out.
			if(!matchTip.get(0).getText().toString().trim().equals("") && matchTip.get(1).isEnabled() && matchTip.get(1).isClickable() &&
					!matchTip.get(1).getText().toString().trim().equals("")) {
				// store tip in client database
				if(!parent.getDatabaseManager().addTip(new Tip(matchday.leagueId, matchday.matches.get(i).id, Integer.parseInt(matchTip.get(0).getText().toString().trim()), Integer.parseInt(matchTip.get(1).getText().toString().trim())))) {
					allAdded = false;
					break;	
				}
			}
		}	
		
		return allAdded;
	}
	
	/**
	 * Returns {valid, someTipEntered}. {true, true} means every open row is empty or holds two
	 * non-negative numbers and at least one row is complete. {false, true} means some row is
	 * invalid. {false, false} means no open row has a tip. The first invalid row is marked red and
	 * ends the check, so later rows are not examined.
	 */
	private boolean[] tipsValid() {
		boolean minOneTip = false;
		
		// set background to grey for matches that are in the past
		for(int i=0; i<editTexts.size(); i++) {
			// Backgrounds are reset first so that red marks from an earlier check disappear, and
			// past matches are greyed again.
			if(matchday.matches.get(i).date.isBefore(now)) {
				editTexts.get(i).get(0).setBackgroundResource(R.drawable.edit_text_round_grey);
				editTexts.get(i).get(1).setBackgroundResource(R.drawable.edit_text_round_grey);
			}
			else {
				editTexts.get(i).get(0).setBackgroundResource(R.drawable.edit_text_round);
				editTexts.get(i).get(1).setBackgroundResource(R.drawable.edit_text_round);
			}
		}
		
		// check for valid tips
		for(int i=0; i<editTexts.size(); i++) {
			ArrayList<EditText> matchTip = editTexts.get(i);

			if(!matchTip.get(0).isEnabled() 		|| 
				!matchTip.get(0).isClickable()	 	|| 
				!matchTip.get(1).isEnabled() 		|| 
				!matchTip.get(1).isClickable())
					continue; // only consider the tips that are enabled and clickable
			
			// Example: home "2" with an empty away field is invalid, so both fields turn red and
			// onClick_uploadTips shows the tips_not_valid toast.
			if(
					(matchTip.get(0).getText().toString().trim().equals("") &&
					!matchTip.get(1).getText().toString().trim().equals("")) 
					||
					(!matchTip.get(0).getText().toString().trim().equals("") &&
					matchTip.get(1).getText().toString().trim().equals(""))
			) {	// 1) only one of both values set: invalid
				matchTip.get(0).setBackgroundResource(R.drawable.edit_text_round_red);
				matchTip.get(1).setBackgroundResource(R.drawable.edit_text_round_red);
				return new boolean[]{false, true};
			}
			else { // 2) otherwise accept no tip or two non-negative numbers
				// With both fields filled the values are parsed and must be non-negative. A parse
				// failure, for text that is not a whole number, lands in the catch and counts as
				// an invalid tip.
				try {
					if(!matchTip.get(0).getText().toString().trim().equals("") && !matchTip.get(1).getText().toString().trim().equals("")) {
						minOneTip = true;
						int goalsHome = Integer.parseInt(matchTip.get(0).getText().toString().trim());
						int goalsAway = Integer.parseInt(matchTip.get(1).getText().toString().trim());
						
						if(goalsHome >= 0 && goalsAway >= 0) {} // OK
						else {
							matchTip.get(0).setBackgroundResource(R.drawable.edit_text_round_red);
							matchTip.get(1).setBackgroundResource(R.drawable.edit_text_round_red);
							return new boolean[]{false, minOneTip};
						}
					}
				}
				catch(Exception e) { // cannot convert to integer => error
					matchTip.get(0).setBackgroundResource(R.drawable.edit_text_round_red);
					matchTip.get(1).setBackgroundResource(R.drawable.edit_text_round_red);
					return new boolean[]{false, minOneTip};
				}
			}	
		}
			
		// Reached only when no open row was invalid; the result then depends on whether any row
		// was complete.
		if(minOneTip == false)
			return new boolean[]{false, false}; // no new tips to upload
		else
			return new boolean[]{true, true}; // all tips valid
	}
	
	/* ***************** */
	/* ONCLICK BEHAVIOR  */
	/* ***************** */
	public void onClick_uploadResults() {
		
		// In admin mode the matchday counts as over only when no row has both fields empty; a row
		// with one field filled does not count as unfinished. Example: three matches, two with
		// results and the third empty, give matchdayOver false.
		if(((TipActivity)parent).isAdmin) {
			
			// check if any match result is not filled 
			// => this is the case if homeGoals==""and awayGoals=="" for any match
			// => matchdayOver = true if this is not the case
			boolean oneMatchNotOver = false;
			for(ArrayList<EditText> pair: editTexts) {
				if(pair.get(0).getText().toString().equals("") && pair.get(1).getText().toString().equals("")) {
					oneMatchNotOver = true;
					break;
				}
			}
			matchdayOver = !oneMatchNotOver;
		}
		
		// No validation happens here; UploadResultsTask sends every row whose two fields are both
		// non-empty.
		new UploadResultsTask().execute();
	}
	
	/**
	 * Maps the result of tipsValid to an action: upload when valid, a "not valid" toast when some
	 * tip was entered but a row failed, otherwise a "no new tips" toast.
	 */
	public void onClick_uploadTips() {
		// upload only if all tips are valid and at least one tip is set
		boolean[] tipsValid = tipsValid();
		
		if(tipsValid[0])
			new UploadTipsTask().execute();
		else if(tipsValid[1])
			parent.showToast(getString(R.string.tips_not_valid));
		else
			parent.showToast(getString(R.string.no_new_tips));
	}
	
	
	/* ***************** */
    /* INNER CLASSES     */
    /* ***************** */
    private class UploadResultsTask extends AsyncTask<Void, Void, Void> {

		/* ATTRIBUTES */
		private String resultMsg = "";
		
		/* METHODS */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			Log.d("TipAndWin", "UploadResultsTask entered...");
			// The progress dialog opened here is dismissed in onPostExecute whether the upload
			// succeeded or failed.
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.uploading_results));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The payload is the league id followed by matchId,home,away triples, all
				// comma-separated. Example: league 1 with results 2:0 for match 11 and 1:1 for
				// match 12 builds "1,11,2,0,12,1,1," before the last comma is cut.
				StringBuilder sb = new StringBuilder(String.valueOf(matchday.leagueId) + ",");
				
				for(int i=0; i<editTexts.size(); i++) {
					if(!editTexts.get(i).get(0).getText().toString().equals("") && !editTexts.get(i).get(1).getText().toString().equals("")) {
						sb.append(matchday.matches.get(i).id); 	sb.append(",");
						sb.append(editTexts.get(i).get(0).getText().toString().trim());	sb.append(",");
						sb.append(editTexts.get(i).get(1).getText().toString().trim());	sb.append(",");
					}
				}
				// Removes the final comma; with no filled rows this removes the comma after the
				// league id and leaves only the league id.
				sb.deleteCharAt(sb.length()-1);
				
				// build data
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				// Alias and key from the local database identify the client to the server, as in
				// the other two tasks.
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
    			data.add(new BasicNameValuePair("results", sb.toString()));
    			// This is the matchday being shown, which in admin mode may be the earlier one
    			// chosen in fillTipFragment.
    			data.add(new BasicNameValuePair("latest_matchday_id", String.valueOf(matchday.id)));
    			data.add(new BasicNameValuePair("matchday_over", matchdayOver ? String.valueOf(1) : String.valueOf(0)));
    			data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
    			
				// make request
				JSONArray jArray = parent.getServerManager().request(parent, SERVER_COMMAND.ADD_RESULTS, data);
				
				if(jArray == null)
					throw new Exception(getString(R.string.error_contacting_server));
				else {
					// The first object of the answer holds success and error_msg. A success of 0
					// is an error whose known codes are mapped to localized messages and thrown,
					// so the catch stores the text for onPostExecute.
					int success = jArray.getJSONObject(0).getInt("success");
					String errorMsg = jArray.getJSONObject(0).getString("error_msg");
					
					if(success == 0) { // error
						if(errorMsg.equals(SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) 
							throw new Exception(getString(R.string.error_authentication));
						else if(errorMsg.equals(SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) 
							throw new Exception(getString(R.string.error_select_server));
						else if(errorMsg.equals(SERVER_RESPONSE.DATA_INVALID_FORMAT.toString())) 
							throw new Exception(getString(R.string.error_data_invalid_format));
						else if(errorMsg.equals(SERVER_RESPONSE.ERROR_INCREMENT_VERSION.toString())) 
							throw new Exception(getString(R.string.error_increment_version));
						else if(errorMsg.equals(SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString())) 
							throw new Exception(getString(R.string.error_insert_into_server));
						else if(errorMsg.equals(SERVER_RESPONSE.ERROR_CALC_POINTS_TENDENCIES_WEEKLY.toString())) 
							throw new Exception(getString(R.string.error_calc_points_tendencies_weekly));
						else 
							throw new Exception(getString(R.string.general_error));
					} 
					else { // success
						resultMsg = getString(R.string.upload_results_successful);
					}
				}		
			}
			catch(Exception e) {
				Log.d("TipAndWin", "Error in UploadResultsTask: " + e.getMessage());
				// The exception's message becomes the toast text and may be null.
				resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			parent.dismissProgressDialog();
			// An empty message here means no branch above set one. An exception without a message
			// (e.g. no matchday shown) leaves it null.
			if(resultMsg != null && !(resultMsg.equals("")))
				parent.showToast(resultMsg);
			else
				parent.showToast(getString(R.string.general_error));
		}	
	}

	
    /**
     * Fetches the server's current time, which decides the current matchday and which matches are
     * locked. On success it clears the tip cache and builds the table; on any failure it shows a
     * message and finishes the activity.
     */
    private class NowTask extends AsyncTask<Void, Void, Void> {
		
    	/* ATTRIBUTES */
		private String resultMsg = "";
		/**
		 * Set to false only in the catch; onPostExecute branches on it.
		 */
		private boolean success = true;
		
		/* METHODS */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "NowTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.loading_current_matchday));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// build data
           		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
           		data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
           		data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				
				// make request
           		JSONArray jArray = parent.getServerManager().request(parent, SERVER_COMMAND.NOW, data);
           		
           		if(jArray == null)
           			throw new Exception(getString(R.string.error_contacting_server));
           		else {
           			// This local variable hides the field of the same name; the field changes only
           			// in the catch, so a server error reaches it through the thrown exception.
           			int success = jArray.getJSONObject(0).getInt("success");
           			String errorMsg = jArray.getJSONObject(0).getString("error_msg");
           			
           			if(success ==  0) { // error
           				if(errorMsg.equals(SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) 
							throw new Exception(getString(R.string.error_authentication));
           				else 
           					throw new Exception(getString(R.string.general_error));
           			} else { // success = 1
           				String nowString = jArray.getJSONObject(0).getString("current_time");
        				DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        				// The formatter has no zone set, so the server string is read in the
        				// default time zone; a malformed string throws and ends up in the catch.
        				now = formatter.parseDateTime(nowString);
           			}
           		}
			} catch(Exception e) {
				Log.d("TipAndWin", "Error in NowTask: " + e.getMessage());
				success  = false;
				resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(!success) {
				if(!(resultMsg.equals("")))
					parent.showToast(resultMsg);
				else
					parent.showToast(getString(R.string.general_error));
				
				// without the server time no matchday can be shown
				parent.finish();
			}
			else {
				// A new server time can mean a new matchday, so cached values are discarded before
				// the rebuild.
				instanceStateTips = null; // reset stored tips
				fillTipFragment();
			}
			parent.dismissProgressDialog();
		}	
	}
	
	
	/**
	 * Uploads every open, complete tip pair. On success it stores the same pairs locally and
	 * rebuilds the table; on failure it only shows the error message.
	 */
	private class UploadTipsTask extends AsyncTask<Void, Void, Void> {

		/* ATTRIBUTES */
		private String resultMsg = "";
		private boolean success = true;
		
		/* METHODS */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "UploadTipsTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.uploading_tips));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Same payload format as UploadResultsTask: league id, then matchId,home,away
				// triples separated by commas.
				StringBuilder sb = new StringBuilder(String.valueOf(matchday.leagueId) + ",");
				
				for(int i=0; i<editTexts.size(); i++) {
					// Same filter as addNewOrAlteredTipsToDatabase: both fields enabled, clickable
					// and non-empty, so rows for matches that have started are not sent.
					if(editTexts.get(i).get(0).isEnabled() && editTexts.get(i).get(0).isClickable() && editTexts.get(i).get(1).isEnabled() && editTexts.get(i).get(1).isClickable() && !editTexts.get(i).get(0).getText().toString().equals("") && 
							!editTexts.get(i).get(1).getText().toString().equals("")) {
						sb.append(matchday.matches.get(i).id); 	sb.append(",");
						sb.append(editTexts.get(i).get(0).getText().toString().trim());	sb.append(",");
						sb.append(editTexts.get(i).get(1).getText().toString().trim());	sb.append(",");
					}
				}
				// Removes the final comma; with no complete row only the league id remains.
				sb.deleteCharAt(sb.length()-1);
				
				// build data
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
    			data.add(new BasicNameValuePair("tips", sb.toString()));
    			data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
    			
				// make request
				JSONArray jArray = parent.getServerManager().request(parent, SERVER_COMMAND.UPLOAD_TIPS, data);
				
				if(jArray == null)
					throw new Exception(getString(R.string.error_contacting_server));
				else {
					// The first object of the answer carries success and error_msg; error codes
					// are mapped to localized messages, including one_match_started for
					// MATCH_IN_PAST.
					int success = jArray.getJSONObject(0).getInt("success");
					String errorMsg = jArray.getJSONObject(0).getString("error_msg");
					
					if(success == 0) { // error
						if(errorMsg.equals(SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) 
							throw new Exception(getString(R.string.error_authentication));
						else if(errorMsg.equals(SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) 
							throw new Exception(getString(R.string.error_select_server));
						else if(errorMsg.equals(SERVER_RESPONSE.DATA_INVALID_FORMAT.toString())) 
							throw new Exception(getString(R.string.error_data_invalid_format));
						else if(errorMsg.equals(SERVER_RESPONSE.MATCH_IN_PAST.toString())) 
							throw new Exception(getString(R.string.one_match_started));
						else if(errorMsg.equals(SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString())) 
							throw new Exception(getString(R.string.error_insert_into_server));
						else 
							throw new Exception(getString(R.string.general_error));
					} 
					else { // success
						resultMsg = getString(R.string.upload_tips_successful);
					}
				}		
			}
			catch(Exception e) {
				Log.d("TipAndWin", "Error in UploadTipsTask: " + e.getMessage());
				success = false;
				resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			parent.dismissProgressDialog();
			
			if(!success) {
				if(!(resultMsg.equals("")))
					parent.showToast(resultMsg);
				else
					parent.showToast(getString(R.string.general_error));
			}
			else {				
				// add new and updated tips to client database
				if(!addNewOrAlteredTipsToDatabase()) {
					// If the local copy cannot be written, the local database is dropped and the
					// activity is finished after a toast.
					parent.getDatabaseManager().dropDatabase(parent);
					parent.showToast(getString(R.string.error_registration_insert_into_client));
					parent.finish();
				}
				else {
					// upload was successful, reload the tips from the database
					instanceStateTips = null;
					fillTipFragment();
					parent.showToast(resultMsg);
				}
			}	
		}	
	}
	
}
