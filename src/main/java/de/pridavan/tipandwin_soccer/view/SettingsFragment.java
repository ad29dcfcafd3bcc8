/*
 * Builds a settings screen of collapsible sections inside a MultipanelActivity: tip visibility,
 * notification service, league at app start, adding and deleting leagues, deleting the account and
 * sending logs. Each onClick_ method checks a section's visibility to decide whether to open or
 * close it, and fills or wires its check boxes when it opens. Boxes that need the server start an
 * AsyncTask, which shows a progress dialog, posts alias and key through the ServerManager in
 * doInBackground, and turns a zero success flag into a localized message. onPostExecute then shows
 * the outcome and updates the views. The parent activity is set in onResume and provides the
 * database, preferences, server access and dialogs.
 */
package de.pridavan.tipandwin_soccer.view;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

/**
 * Fragment for the settings, which is part of the MultipanelActivity
 * @see MultipanelActivity
 */
public class SettingsFragment extends Fragment
{
	public final static String TAG = SettingsFragment.class.getSimpleName();
	
	/**
	 * Hosting activity, assigned in onResume and used by every section, listener and task to reach
	 * the database, preferences, server manager, toasts and dialogs; it stays null until the
	 * fragment first resumes.
	 */
	private MultipanelActivity parent = null;
	
	private ImageView iv_tipvisibility = null;
	private TextView tv_descriptionTipvisibility = null;
	/**
	 * The three tip visibility rows form one group in which the listeners keep exactly one box
	 * checked, and every change of the checked box uploads one value.
	 */
	private TableRow tr_tipvisibility1 = null;
	private TableRow tr_tipvisibility2 = null;
	private TableRow tr_tipvisibility3 = null;
	private CheckBox cb_tipvisibility1 = null;
	private CheckBox cb_tipvisibility2 = null;
	private CheckBox cb_tipvisibility3 = null;
	/**
	 * -1 means the value has not been read from the database yet. oldTipVisibility is filled when
	 * the section is opened; newTipVisibility only holds a value while an upload is running (and
	 * while its failure rolls the boxes back, when the box listeners upload nothing).
	 */
	private int oldTipVisibility = -1;
	private int newTipVisibility = -1;
	
	private ImageView iv_notificationService = null;
	private TextView tv_descriptionNotificationService = null;
	private TableRow tr_notificationService = null;
	private CheckBox cb_notificationService = null;
	
	private ImageView iv_leagueAtAppstart = null;
	private TextView tv_descriptionLeagueAtAppstart = null;
	private TableLayout tl_leagueAtAppstart = null;
	/**
	 * leaguesAtAppstart and checkBoxesLeagueAtAppstart are parallel lists: the box at index i
	 * belongs to the league at index i, which is how a listener finds the league of the box it was
	 * called for.
	 */
	private ArrayList<League> leaguesAtAppstart = null;
	private ArrayList<CheckBox> checkBoxesLeagueAtAppstart = null;
	/**
	 * League id read from the preferences each time the list is built; the box whose league has
	 * this id starts checked.
	 */
	private int currentLeagueAtAppstart = 0;
	
	private TableLayout tl_addLeague = null;
	private ImageView iv_addLeague = null;
	private TextView tv_descriptionAddLeague = null;
	/**
	 * Leagues the server offers that are not stored locally, written by GetAvailableLeaguesTask
	 * and searched by DownloadMatchplanTask for the League record to store; a failed fetch leaves
	 * the previous list in place.
	 */
	private ArrayList<League> availableLeagues = null;
	private ArrayList<CheckBox> checkBoxesAddLeagues = null;
	
	private TableLayout tl_deleteLeague = null;
	private ImageView iv_deleteLeague = null;
	/**
	 * Parallel to checkBoxesDeleteLeague by index, in the same way as the app-start lists.
	 */
	private ArrayList<League> leaguesToDelete = null;
	private ArrayList<CheckBox> checkBoxesDeleteLeague = null;
	private TextView tv_descriptionDeleteLeague = null;
	
	private TextView tv_descriptionDeleteAccount = null;
	private TableRow tr_deleteAccount = null;
	private ImageView iv_deleteAccount = null;
	private CheckBox cb_deleteAccount = null;
	
	private TableRow tr_sendLogEditText = null;
	private TextView tv_descriptionSendLog = null;
	private TableRow tr_sendLog = null;
	private ImageView iv_sendLog = null;
	private CheckBox cb_sendLog = null;
	private EditText et_log = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() SettingsFragment entered...");
		
		// Only inflates and caches views; nothing is filled here because the league lists need the
		// parent, which onResume sets. Each section starts with the visibility the layout gives
		// it, and the toggles read that visibility to decide between opening and closing.
		View v = inflater.inflate(R.layout.settings_fragment, container, false);
		
		this.iv_tipvisibility = (ImageView)v.findViewById(R.id.iv_tipvisibility);
		this.tv_descriptionTipvisibility = (TextView)v.findViewById(R.id.tv_description_tipvisibility);
		this.tr_tipvisibility1 = (TableRow)v.findViewById(R.id.tr_sub_tipvisibility_1);
		this.tr_tipvisibility2 = (TableRow)v.findViewById(R.id.tr_sub_tipvisibility_2);
		this.tr_tipvisibility3 = (TableRow)v.findViewById(R.id.tr_sub_tipvisibility_3);
		this.cb_tipvisibility1 = (CheckBox)v.findViewById(R.id.cb_sub_tipvisibility_1);
		this.cb_tipvisibility2 = (CheckBox)v.findViewById(R.id.cb_sub_tipvisibility_2);
		this.cb_tipvisibility3 = (CheckBox)v.findViewById(R.id.cb_sub_tipvisibility_3);
		
		this.iv_notificationService = (ImageView)v.findViewById(R.id.iv_notification_service);
		this.tv_descriptionNotificationService = (TextView)v.findViewById(R.id.tv_description_notification_service);
		this.tr_notificationService = (TableRow)v.findViewById(R.id.tr_sub_notification_service);
		this.cb_notificationService = (CheckBox)v.findViewById(R.id.cb_sub_notification_service);
		
		this.iv_leagueAtAppstart = (ImageView)v.findViewById(R.id.iv_league_at_appstart);
		this.tv_descriptionLeagueAtAppstart = (TextView)v.findViewById(R.id.tv_description_league_at_appstart);
		this.tl_leagueAtAppstart = (TableLayout)v.findViewById(R.id.tl_leagues_at_appstart);
		
		this.iv_addLeague = (ImageView)v.findViewById(R.id.iv_add_league);
		this.tv_descriptionAddLeague = (TextView)v.findViewById(R.id.tv_description_add_league);
		this.tl_addLeague = (TableLayout)v.findViewById(R.id.tl_add_league);
		
		this.iv_deleteLeague = (ImageView)v.findViewById(R.id.iv_delete_league);
		this.tv_descriptionDeleteLeague = (TextView)v.findViewById(R.id.tv_description_delete_league);
		this.tl_deleteLeague = (TableLayout)v.findViewById(R.id.tl_delete_league);
		
		this.tv_descriptionDeleteAccount = (TextView)v.findViewById(R.id.tv_description_delete_account);
		this.tr_deleteAccount = (TableRow)v.findViewById(R.id.tr_sub_delete_account);
		this.iv_deleteAccount = (ImageView)v.findViewById(R.id.iv_delete_account);
		this.cb_deleteAccount = (CheckBox)v.findViewById(R.id.cb_sub_delete_account);
		
		this.tr_sendLogEditText = (TableRow)v.findViewById(R.id.tr_sub_send_log_edittext);
		this.tv_descriptionSendLog = (TextView)v.findViewById(R.id.tv_description_send_log);
		this.tr_sendLog = (TableRow)v.findViewById(R.id.tr_sub_send_log);
		this.iv_sendLog = (ImageView)v.findViewById(R.id.iv_send_log);
		this.cb_sendLog = (CheckBox)v.findViewById(R.id.cb_sub_send_log);
		this.et_log = (EditText)v.findViewById(R.id.et_log);
		
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The cast needs the host to be a MultipanelActivity; any other activity throws
		// ClassCastException here.
		this.parent = (MultipanelActivity)this.getActivity();
		this.parent.setTitle(this.getString(R.string.options));
		this.parent.hideSelectedLeagueIcon();
		
		// The lists are built on every resume: they need parent, which is set just above, and
		// on phones the view is inflated anew after About or Help and back.
		fillLeagueAtAppstart();
		fillDeleteLeague();
	}
	
	private void fillAddLeague()
	{
		// Clears rows from an earlier fetch so reopening shows no duplicates; the table becomes
		// visible again only when GetAvailableLeaguesTask finds at least one new league.
		this.tl_addLeague.removeAllViews();
		
		// AsyncTask beginnen, um vom Server alle verfügbaren Ligen zu erhalten
		new GetAvailableLeaguesTask().execute();
	}
	
	/**
	 * Rebuilds the delete list from the local database, one row per league with its name and a box
	 * on the right. It runs on resume and after a league is added or deleted, so the rows follow
	 * the database.
	 */
	private void fillDeleteLeague()
	{
		this.tl_deleteLeague.removeAllViews();
		
		// Von der DB alle Ligen erhalten, die nun zum löschen bereit stehen
		this.leaguesToDelete = parent.getDatabaseManager().getLeagues();
		
		// Alle Ligen aufzählen
		this.checkBoxesDeleteLeague = new ArrayList<CheckBox>();
		for(int i=0; i<this.leaguesToDelete.size(); i++)
		{
			// Rows are built in code because their count depends on the database; the text fills
			// the row with 10 pixels of left padding, and the box sits at the right with a 20
			// pixel right margin.
			TableRow row = new TableRow(this.parent);
			android.widget.TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(lpRow);
			row.setBackgroundResource(R.drawable.table_middle);
			
			TextView textView = new TextView(this.parent);
			TableRow.LayoutParams lpTextView = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpTextView.gravity = Gravity.CENTER_VERTICAL;
			textView.setLayoutParams(lpTextView);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(14);
			textView.setPadding(10, 0, 0, 0);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText(this.leaguesToDelete.get(i).name);
			
			CheckBox checkBox = new CheckBox(this.parent);
			TableRow.LayoutParams lpCheckBox = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpCheckBox.setMargins(0, 0, 20, 0);
			lpCheckBox.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			checkBox.setLayoutParams(lpCheckBox);
			checkBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Unchecking, including the reset done in onClick_confirmDeleteLeague and
					// onClick_cancelDeleteLeague, does nothing here; only a new check opens the
					// confirmation, and the box stays checked until one of those two methods
					// clears it.
					if(isChecked)
					{
						CheckBox checkBox = (CheckBox)buttonView;
						
						// Zur angeklickten Checkbox gehörende Liga suchen und Löschdialog anzeigen
						for(int i=0; i<checkBoxesDeleteLeague.size(); i++)
						{
							if(checkBox == checkBoxesDeleteLeague.get(i))
							{
								((SettingsActivity)parent).showAlertDialogForDeleteLeague(leaguesToDelete.get(i));
							}
						}
					}
				}
			});
			this.checkBoxesDeleteLeague.add(checkBox);
			row.addView(textView);
			row.addView(checkBox);
			this.tl_deleteLeague.addView(row);
		}
	}
	
	/**
	 * Rebuilds the app-start list the way fillDeleteLeague builds its rows, but marks the league
	 * whose id is saved in the preferences and makes the boxes act as a single choice.
	 */
	private void fillLeagueAtAppstart()
	{
		this.tl_leagueAtAppstart.removeAllViews();
		
		// Von der DB alle Ligen erhalten, die nun zum eventuellen Anzeigen beim Appstart bereit stehen
		this.leaguesAtAppstart = parent.getDatabaseManager().getLeagues();
		
		// Alle Ligen aufzählen
		this.checkBoxesLeagueAtAppstart = new ArrayList<CheckBox>();
		this.currentLeagueAtAppstart = parent.getPreferenceManager().getLeagueAtAppStart(parent);
		for(int i=0; i<this.leaguesAtAppstart.size(); i++)
		{
			TableRow row = new TableRow(this.parent);
			android.widget.TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(lpRow);
			row.setBackgroundResource(R.drawable.table_middle);
			
			TextView textView = new TextView(this.parent);
			TableRow.LayoutParams lpTextView = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpTextView.gravity = Gravity.CENTER_VERTICAL;
			textView.setLayoutParams(lpTextView);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(14);
			textView.setPadding(10, 0, 0, 0);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText(this.leaguesAtAppstart.get(i).name);
			
			CheckBox checkBox = new CheckBox(this.parent);
			TableRow.LayoutParams lpCheckBox = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpCheckBox.setMargins(0, 0, 20, 0);
			lpCheckBox.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			checkBox.setLayoutParams(lpCheckBox);
			checkBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			
			// The box is checked before its listener is attached, so marking the saved league
			// writes nothing back to the preferences.
			if(this.currentLeagueAtAppstart == this.leaguesAtAppstart.get(i).id)
				checkBox.setChecked(true);
			
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton view, boolean isChecked)
				{
					CheckBox checkBox = (CheckBox)view;
					// The checked box saves its league id and every other box is cleared; clearing
					// them re-enters this listener with isChecked false, which does nothing. For
					// example, with leagues 1 and 3 shown and 1 saved, checking 3 saves 3 and
					// unchecks 1. Unchecking the checked box directly leaves no box checked and
					// the saved id unchanged.
					if(isChecked)
					{
						// Gewählte Liga speichern, alle anderen Checkboxen abwählen
						for(int i=0; i<checkBoxesLeagueAtAppstart.size(); i++)
						{
							if(checkBox == checkBoxesLeagueAtAppstart.get(i))
							{
								parent.getPreferenceManager().setLeagueAtAppStart(parent, leaguesAtAppstart.get(i).id);
							}
							else
							{
								checkBoxesLeagueAtAppstart.get(i).setChecked(false);
							}
						}
					}
				}
			});
			this.checkBoxesLeagueAtAppstart.add(checkBox);
			row.addView(textView);
			row.addView(checkBox);
			this.tl_leagueAtAppstart.addView(row);
		}
	}

	/**
	 * Opens the section only when all three rows are hidden, otherwise closes it. On opening it
	 * reads the stored visibility into oldTipVisibility and checks the matching box before
	 * attaching the listeners, so on the first opening that check starts no upload.
	 */
	public void onClick_tipVisibility()
	{
		// Aufzählen aller Tippsichtbarkeitsmöglichkeiten einzeln
		if(tr_tipvisibility1.getVisibility() == View.GONE && tr_tipvisibility2.getVisibility() == View.GONE
				&& tr_tipvisibility3.getVisibility() == View.GONE)
		{
			// Aktuelle Tippsichtbarkeit festhalten
			oldTipVisibility = parent.getDatabaseManager().getTipVisibility();
			// Value 0 checks box 3, 1 checks box 2, and 2 or any other value checks box 1; the
			// listeners and the rollback in SetTipvisibilityTask use the same mapping.
			switch(oldTipVisibility)
			{
				case 0:
					cb_tipvisibility3.setChecked(true);
					break;
				case 1:
					cb_tipvisibility2.setChecked(true);
					break;
				case 2:
					cb_tipvisibility1.setChecked(true);
					break;
				default:
					cb_tipvisibility1.setChecked(true);
					break;
			}
			
			iv_tipvisibility.setImageResource(R.drawable.pfeil_optionen_auf);
			tv_descriptionTipvisibility.setVisibility(View.VISIBLE);
			tr_tipvisibility1.setVisibility(View.VISIBLE);
			tr_tipvisibility2.setVisibility(View.VISIBLE);
			tr_tipvisibility3.setVisibility(View.VISIBLE);
			
			cb_tipvisibility1.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// A rollback after a failed upload only restores the boxes
					if(newTipVisibility != -1) return;
					// A newly checked box takes over from whichever box was checked before, clears
					// it and uploads 2. Clearing the other box re-enters that box's listener with
					// isChecked false while this box is checked, so that listener does nothing.
					// The setChecked(true) on this box fires nothing, since the box is already
					// checked.
					if(isChecked && cb_tipvisibility2.isChecked())
					{
						cb_tipvisibility1.setChecked(true);
						cb_tipvisibility2.setChecked(false);
						new SetTipvisibilityTask().execute(2);
					}
					else if(isChecked && cb_tipvisibility3.isChecked())
					{
						cb_tipvisibility1.setChecked(true);
						cb_tipvisibility3.setChecked(false);
						new SetTipvisibilityTask().execute(2);
					}
					else if(!isChecked && !cb_tipvisibility2.isChecked() && !cb_tipvisibility3.isChecked())
					{
						// Unchecking the only checked box checks it again, so the group never ends
						// with no box checked, and nothing is uploaded.
						cb_tipvisibility1.setChecked(true);
					}
				}
			});
			
			cb_tipvisibility2.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(newTipVisibility != -1) return;
					// Same scheme as box 1, but box 2 uploads the value 1.
					if(isChecked && cb_tipvisibility1.isChecked())
					{
						cb_tipvisibility2.setChecked(true);
						cb_tipvisibility1.setChecked(false);
						new SetTipvisibilityTask().execute(1);
					}
					else if(isChecked && cb_tipvisibility3.isChecked())
					{
						cb_tipvisibility2.setChecked(true);
						cb_tipvisibility3.setChecked(false);
						new SetTipvisibilityTask().execute(1);
					}
					else if(!isChecked && !cb_tipvisibility1.isChecked() && !cb_tipvisibility3.isChecked())
					{
						cb_tipvisibility2.setChecked(true);
					}
				}
			});
			
			cb_tipvisibility3.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(newTipVisibility != -1) return;
					// Same scheme as box 1, but box 3 uploads the value 0.
					if(isChecked && cb_tipvisibility1.isChecked())
					{
						cb_tipvisibility3.setChecked(true);
						cb_tipvisibility1.setChecked(false);
						new SetTipvisibilityTask().execute(0);
					}
					else if(isChecked && cb_tipvisibility2.isChecked())
					{
						cb_tipvisibility3.setChecked(true);
						cb_tipvisibility2.setChecked(false);
						new SetTipvisibilityTask().execute(0);
					}
					else if(!isChecked && !cb_tipvisibility1.isChecked() && !cb_tipvisibility2.isChecked())
					{
						cb_tipvisibility3.setChecked(true);
					}
				}
			});
		}
		else
		{
			// Closing only hides the rows; the box states and listeners remain for the next
			// opening.
			iv_tipvisibility.setImageResource(R.drawable.pfeil_optionen);
			tv_descriptionTipvisibility.setVisibility(View.GONE);
			tr_tipvisibility1.setVisibility(View.GONE);
			tr_tipvisibility2.setVisibility(View.GONE);
			tr_tipvisibility3.setVisibility(View.GONE);
		}
	}
	
	public void onClick_notificationService()
	{
		// Möglichkeit, den Benachrichtigungsservice, der nach Neuigkeiten sucht,
		// ein- oder auszuschalten
		if(tr_notificationService.getVisibility() == View.GONE)
		{
			iv_notificationService.setImageResource(R.drawable.pfeil_optionen_auf);
			tv_descriptionNotificationService.setVisibility(View.VISIBLE);
			tr_notificationService.setVisibility(View.VISIBLE);
			
			// Refreshed from the preferences each time the section opens; every later change is
			// written straight back to the preferences, with no server call.
			cb_notificationService.setChecked(parent.getPreferenceManager().getNotificationServiceEnabled(parent));
			cb_notificationService.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					parent.getPreferenceManager().setNotificationServiceEnabled(parent, isChecked);
				}
			});
		}
		else
		{
			iv_notificationService.setImageResource(R.drawable.pfeil_optionen);
			tv_descriptionNotificationService.setVisibility(View.GONE);
			tr_notificationService.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only toggles visibility; fillLeagueAtAppstart has already built the rows on resume or after
	 * a league change.
	 */
	public void onClick_leagueAtAppstart()
	{
		// Ausgabe aller Ligen, die auf dem Handy vorhanden sind
		// Der Nutzer kann anklicken, welche Liga er beim App-Start angezeigt bekommen möchte
		if(tl_leagueAtAppstart.getVisibility() == View.GONE)
		{
			iv_leagueAtAppstart.setImageResource(R.drawable.pfeil_optionen_auf);
			tv_descriptionLeagueAtAppstart.setVisibility(View.VISIBLE);
			tl_leagueAtAppstart.setVisibility(View.VISIBLE);
		}
		else
		{
			iv_leagueAtAppstart.setImageResource(R.drawable.pfeil_optionen);
			tv_descriptionLeagueAtAppstart.setVisibility(View.GONE);
			tl_leagueAtAppstart.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opening asks the server first instead of showing rows at once; GetAvailableLeaguesTask makes
	 * the table visible and flips the arrow only when there are leagues to show. Closing just
	 * hides the section.
	 */
	public void onClick_addLeague()
	{
		// Ausgabe aller Ligen, die noch nicht auf dem Handy vorhanden sind
		// Der Nutzer kann nun anklicken, welche Liga heruntergeladen werden soll
		if(tl_addLeague.getVisibility() == View.GONE)
		{
			fillAddLeague();
		}
		else
		{
			tv_descriptionAddLeague.setVisibility(View.GONE);
			iv_addLeague.setImageResource(R.drawable.pfeil_optionen);
			tl_addLeague.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unchecking the boxes re-enters their listener with isChecked false, which opens no second
	 * dialog; the deletion itself runs in DeleteLeagueTask with the confirmed league's id.
	 */
	public void onClick_confirmDeleteLeague(League league)
	{
		// Das Löschen der Liga wurde bestätigt. Also Checkboxen zurücksetzen und
		// AsyncTask beginnen, um Liga zu löschen
		for(CheckBox cb : this.checkBoxesDeleteLeague)
		{
			cb.setChecked(false);
		}
		new DeleteLeagueTask().execute(league.id);
	}
	
	/**
	 * The delete section stays open, so the user can pick another league at once.
	 */
	public void onClick_cancelDeleteLeague()
	{
		// Löschen der Liga nicht bestätigt; Also Checkboxen zurücksetzen
		for(CheckBox cb : this.checkBoxesDeleteLeague)
		{
			cb.setChecked(false);
		}
	}
	
	/**
	 * With exactly one local league the section will not open, so the last league cannot be
	 * deleted from here; DeleteLeagueTask relies on this when it falls back to the first remaining
	 * league.
	 */
	public void onClick_deleteLeague()
	{
		// Ausgabe aller Ligen, die auf dem Handy vorhanden sind
		// Der Nutzer kann nun anklicken, welche Liga gelöscht werden soll
		if(this.leaguesToDelete.size() == 1)
		{
			parent.showToast(this.getString(R.string.settings_you_cant_delete_all_leagues));
		}
		else
		{
			if(tl_deleteLeague.getVisibility() == View.GONE)
			{
				iv_deleteLeague.setImageResource(R.drawable.pfeil_optionen_auf);
				tv_descriptionDeleteLeague.setVisibility(View.VISIBLE);
				tl_deleteLeague.setVisibility(View.VISIBLE);
			}
			else
			{
				iv_deleteLeague.setImageResource(R.drawable.pfeil_optionen);
				tv_descriptionDeleteLeague.setVisibility(View.GONE);
				tl_deleteLeague.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checking the box asks for confirmation through the SettingsActivity.
	 * onClick_cancelDeleteAccount collapses the section and unchecks the box, and
	 * onClick_confirmDeleteAccount starts DeleteAccountTask.
	 */
	public void onClick_deleteAccount()
	{
		// Vor dem Löschen des Accounts wird zunächst einmal der CheckBox ausgewählt
		// Danach muss das Löschen des Accounts bestätigt werden
		if(tr_deleteAccount.getVisibility() == View.GONE)
		{
			iv_deleteAccount.setImageResource(R.drawable.pfeil_optionen_auf);
			tv_descriptionDeleteAccount.setVisibility(View.VISIBLE);
			tr_deleteAccount.setVisibility(View.VISIBLE);
			
			cb_deleteAccount.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						((SettingsActivity)parent).showAlertDialogForDeleteAccount();
				}
			});
		}
		else
		{
			iv_deleteAccount.setImageResource(R.drawable.pfeil_optionen);
			tv_descriptionDeleteAccount.setVisibility(View.GONE);
			tr_deleteAccount.setVisibility(View.GONE);
		}
	}
	
	public void onClick_sendLog()
	{
		// Möglichkeit einen kleinen Text in ein EditText Feld zu tippen
		// und das Senden des Logs an den Server, dem der Text angehängt wird
		if(tr_sendLog.getVisibility() == View.GONE)
		{
			iv_sendLog.setImageResource(R.drawable.pfeil_optionen_auf);
			tv_descriptionSendLog.setVisibility(View.VISIBLE);
			tr_sendLogEditText.setVisibility(View.VISIBLE);
			tr_sendLog.setVisibility(View.VISIBLE);
			
			// Each check sends the log once; SendLogTask unchecks the box after every result, so
			// the box can be checked again to resend.
			cb_sendLog.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked) new SendLogTask().execute();
				}
			});
		}
		else
		{
			iv_sendLog.setImageResource(R.drawable.pfeil_optionen);
			tv_descriptionSendLog.setVisibility(View.GONE);
			tr_sendLog.setVisibility(View.GONE);
			tr_sendLogEditText.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the league dialog reset, this also collapses the section; unchecking does not reopen
	 * the dialog because the listener reacts only to a check.
	 */
	public void onClick_cancelDeleteAccount()
	{
		// Löschen des Accounts wurde nicht bestätigt, also Checkbox zurücksetzen
		this.iv_deleteAccount.setImageResource(R.drawable.pfeil_optionen);
		this.tv_descriptionDeleteAccount.setVisibility(View.GONE);
		this.tr_deleteAccount.setVisibility(View.GONE);
		this.cb_deleteAccount.setChecked(false);
	}
	
	/**
	 * DeleteAccountTask drops the local database and finishes the activity whatever the server
	 * answers.
	 */
	public void onClick_confirmDeleteAccount()
	{
		// AsyncTask beginnen, um Account auf dem Server zu löschen
		new DeleteAccountTask().execute();
	}
	
	/**
	 * Asks the server to delete the account; afterwards the local database is dropped and the
	 * activity finishes in every outcome. A failure other than an unreachable server shows a hint
	 * to delete the account manually instead of the server's message.
	 */
	private class DeleteAccountTask extends AsyncTask<Void, Void, Void>
	{
		// Argumente für den Posttransfer
		private ArrayList<NameValuePair> data = null;
		
		private boolean success = true;
		private String resultMsg = null;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("TipAndWin", "DeleteAccountTask entered...");
			
			// PostData vorbereiten
			this.data = new ArrayList<NameValuePair>();
			this.data.add(new BasicNameValuePair("alias",
					parent.getDatabaseManager().getAlias()));
			this.data.add(new BasicNameValuePair("key",
					parent.getDatabaseManager().getKey()));
			
			parent.showProgressDialog(getString(R.string.please_wait),
					getString(R.string.settings_deleting_account));
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Account auf dem Server löschen lassen
				JSONArray serverResponse = parent.getServerManager().request(parent,
						ServerManager.SERVER_COMMAND.DELETE_ACCOUNT, this.data);
				
				// A null response means no usable reply; its message is compared in onPostExecute
				// to tell an unreachable server from an error the server reported.
				if(serverResponse == null) throw new Exception(getString(R.string.error_contacting_server));
				
				// The reply's first object must carry success and error_msg; a missing field makes
				// the JSON getter throw, which ends in the catch like any server error.
				int success = serverResponse.getJSONObject(0).getInt("success");
				String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
				
				// Überprüfen, ob der Server ein Fehlercode geschickt hat
				if(success == 0)
				{
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					{
						throw new Exception(getString(R.string.error_authentication));
					}
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_DELETE_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_delete_server));
					}
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_select_server));
					}
					else
					{
						throw new Exception(getString(R.string.general_error));
					}
				}
			}
			catch(Exception e)
			{
				Log.d("TipAndWin", "Error in DeleteAccountTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			parent.dismissProgressDialog();
			if(!this.success)
			{
				// Matching the same resource string is how the contact failure is recognised; any
				// other message becomes the manual-deletion hint.
				if(this.resultMsg.equals(getString(R.string.error_contacting_server)))
				{
					// Server nicht erreichbar; Einfach nur Fehlermeldung anzeigen
					parent.showToast(this.resultMsg);
				}
				else
				{
					// Nutzer auffordern, den Account manuell zu löschen
					parent.showToast(getString(R.string.settings_error_deleting_account_now_manually));
				}
			}
			else
			{
				// Account wurde erfolgreich gelöscht
				parent.showToast(getString(R.string.settings_deleting_account_succesful));
			}
			
			// Lokale Datenbank in jedem Fall löschen und beenden
			parent.getDatabaseManager().dropDatabase(parent);
			parent.finish();
		}
	}
	
	/**
	 * Deletes a league on the server and then locally. On success it moves any preference that
	 * still points at the deleted league to the first remaining league and rebuilds both league
	 * lists.
	 */
	private class DeleteLeagueTask extends AsyncTask<Integer, Void, Void>
	{
		private String resultMsg = "";
		private boolean success = true;
		private int leagueId = 0;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("TipAndWin", "DeleteLeagueTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait),
					getString(R.string.settings_deleting_league));
		}
		
		@Override
		protected Void doInBackground(Integer... params)
		{
			try
			{
		    	// Liga-ID auslesen und abspeichern
				this.leagueId = params[0];
				
				// Zu übergebende Argumente für das Netzwerkarray generieren
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias",
						parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("liga_id",
						String.valueOf(this.leagueId)));
				data.add(new BasicNameValuePair("key",
						parent.getDatabaseManager().getKey()));
				
				// Liga auf dem Server löschen lassen
			    JSONArray serverResponse = parent.getServerManager().request(parent,
			    		ServerManager.SERVER_COMMAND.DELETE_LEAGUE, data);
			    
			    // Kommunikation mit Server fehlgeschlagen
			    if(serverResponse == null) throw new Exception(getString(R.string.error_contacting_server));
			    
			    // Überprüfung, ob der Server einen Fehler meldet
			    int success = serverResponse.getJSONObject(0).getInt("success");
			    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
			    if(success == 0)
			    {
			    	// Authentifizierung auf dem Server fehlgeschlagen
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					{
						throw new Exception(getString(R.string.error_authentication));
					}
					// Fehler in der MySQL Abfrage des Servers
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_select_server));
					}
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_DELETE_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_delete_server));
					}
					else
					{
						throw new Exception(getString(R.string.general_error));
					}
			    }
			    else
			    {
			    	// Liga von DB löschen
			    	if(!parent.getDatabaseManager().deleteLeague(this.leagueId))
			    	{
			    		throw new Exception(getString(R.string.general_error));
			    	}
			    }
			}
			catch(Exception e)
			{
				Log.d("TipAndWin", "Error in DeleteLeagueTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			
			return null;
		};
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			parent.dismissProgressDialog();
			if(!this.success)
			{
				parent.showToast(this.resultMsg);
			}
			else
			{
				parent.showToast(getString(R.string.settings_delete_league_successful));
				
				// Schauen, ob gelöschte Liga zufällig die aktuelle Liga war
				// Oder vorher die beim Appstart
				int currentSelectedLeague = parent.getPreferenceManager().getCurrentLeague(parent);
				int currentLeagueAtAppstart = parent.getPreferenceManager().getLeagueAtAppStart(parent);
				
				// In diesem Fall auf die erste verbleibende Liga ausweichen
				if(currentSelectedLeague == this.leagueId)
				{
					parent.getPreferenceManager().setCurrentLeague(parent,
							parent.getDatabaseManager().getLeagues().get(0).id);
				}
				if(currentLeagueAtAppstart == this.leagueId)
				{
					parent.getPreferenceManager().setLeagueAtAppStart(parent,
							parent.getDatabaseManager().getLeagues().get(0).id);
				}
				
				// Ansichten neu bauen
				fillDeleteLeague();
				fillLeagueAtAppstart();
				
				// Optionsansichten zurücksetzen
				iv_deleteLeague.setImageResource(R.drawable.pfeil_optionen);
				tv_descriptionDeleteLeague.setVisibility(View.GONE);
				tl_deleteLeague.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Downloads one league's teams, matches and info messages and stores them locally. Teams are
	 * stored first, then every match inside a single SQLite transaction, then the League record
	 * and the info rows. The progress bar dialog first switches its message after the teams and
	 * then moves in 5 percent steps during the matches.
	 */
	private class DownloadMatchplanTask extends AsyncTask<Integer, Integer, Void>
	{
		String resultMsg = null;
		int selectedLeague = 0;
		boolean success = true;
		/**
		 * progressSteps is the number of matches per 5 percent step; incrementProgress is the next
		 * match index at which a step is reported.
		 */
		int progressSteps = 0, incrementProgress = 0;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("TipAndWin", "DownloadMatchplanTask entered...");
			parent.showProgressDialogBar(getString(R.string.please_wait),
					getString(R.string.download_matchplans));
		}
		
		@Override
		protected Void doInBackground(Integer... params)
    	{
    		try
    		{
    			this.selectedLeague = params[0];
    			// Zero or negative league ids fail before any request is made.
    			if(this.selectedLeague <= 0)
    			{
    				this.resultMsg = getString(R.string.general_error);
    				throw new Exception(getString(R.string.general_error));
    			}
    			
    			// Zu übergebende Argumente für das Netzwerkarray generieren
    			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
    			data.add(new BasicNameValuePair("alias",
    					parent.getDatabaseManager().getAlias()));
    			data.add(new BasicNameValuePair("leagues",
    					String.valueOf(this.selectedLeague)));
    			data.add(new BasicNameValuePair("key",
    					parent.getDatabaseManager().getKey()));
    			
    			// Spielplan der gewählten Liga vom Server anfordern
    		    JSONArray serverResponse = parent.getServerManager().request(parent,
    		    		ServerManager.SERVER_COMMAND.MATCHPLAN_DOWNLOAD, data);
    		    
    		    // Kommunikation mit Server fehlgeschlagen
    		    if(serverResponse == null) throw new Exception(getString(R.string.error_contacting_server));
    		    
    		    // Überprüfung, ob der Server einen Fehler meldet
    		    int success = serverResponse.getJSONObject(0).getInt("success");
    		    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
    		    // Known error codes map to their own messages; any other code gives the general
    		    // error text.
    		    if(success == 0)
    		    {
    		    	// Authentifizierung auf dem Server fehlgeschlagen
    				if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
    				{
    					throw new Exception(getString(R.string.error_authentication));
    				}
    				// Fehler in der MySQL Abfrage des Servers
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
    				else
    				{
    					throw new Exception(getString(R.string.general_error));
    				}
    		    }
    		    else
    		    {
		    		Log.d("TipAndWin", "Serverantwort positiv, JSON-String erhalten!");
		    		
		    		// Zuerst alle Vereine zur DB hinzufügen
		    		JSONArray teams = serverResponse.getJSONObject(0).getJSONArray("vereine");
		    		// A failing addTeam aborts the download; teams already written stay, because
		    		// they are stored before the match transaction begins.
		    		for(int i=0; i<teams.length(); i++)
		    		{
		    			Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Team "
		    						+ teams.getJSONObject(i).getInt("verein_id")
		    							+ " zur DB hinzu!");
		    			
		    			if(!parent.getDatabaseManager().addTeam(new Team(
		    					teams.getJSONObject(i).getInt("verein_id"),
		    					teams.getJSONObject(i).getString("name"))))
				    	{
		    				throw new Exception(getString(R.string.error_saving_matchplan));
				    	}
		    		}
		    		
		    		// A single value 1 tells onProgressUpdate to change the dialog text instead of
		    		// moving the bar.
		    		this.publishProgress(1);
		    		
		    		// Alle Spiele zur DB hinzufügen
		    		Log.d("TipAndWin", "Beginne SQL Transaktion!");
		    		SQLiteDatabase db = parent.getDatabaseManager().getWritableDatabase();
		    		// All match rows share one transaction. If any row throws,
		    		// setTransactionSuccessful is skipped and endTransaction in finally rolls back
		    		// every match written so far, while the exception still reaches the outer
		    		// catch.
		    		db.beginTransaction();
		    		try
		    		{
			    		// Progress is reported in at most 20 chunks of 5 percent. The step is the match
			    		// count divided by 20, rounded up. For example, 200 matches give a step of
			    		// 10, so an update fires at i = 10, 20, ... 190, which is 19 updates of 5.
			    		// 230 matches give 11.5, which rounds up to 12, and 25 give 2, so the bar
			    		// never passes 100.
			    		this.progressSteps =
			    			(int)Math.ceil(serverResponse.getJSONObject(0).getJSONArray("spiele").length() / 20.0f);
			    		
			    		this.incrementProgress = this.progressSteps;
			    		for(int i=0; i<serverResponse.getJSONObject(0).getJSONArray("spiele").length(); i++)
			    		{
			    			if(i == this.incrementProgress)
			    			{
			    				// Two values: the leading 0 marks a bar update and the 5 is passed
			    				// on to updateProgress.
			    				this.publishProgress(0, 5);
			    				this.incrementProgress += this.progressSteps;
			    			}
			    			
			    			Match match = null;
			    			ContentValues values = null;
			    			
			    			// The row goes to the table of the league id inside each match, not to
			    			// selectedLeague.
			    			final int currentLeagueId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("liga_id");
			    			final int currentSeasonId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("saison_id");
			    			final int currentMatchId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spiel_id");
			    			final int currentMatchdayId = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("spieltag_id");
			    			int home = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("heim");
			    			int away = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("gast");
			    			int kind = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getInt("art");
			    			// Goals stay -1 when the server sends them empty or as the text null
			    			// in any letter case; other text goes through Integer.valueOf, so "3"
			    			// gives 3, and non-numeric text throws and fails the whole download.
			    			int goalsHome = -1, goalsAway = -1;
			    			
			    			Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Spiel Nummer " +
			    						currentMatchId + " der Liga " +
			    							currentLeagueId + " mit Saison " +
			    								currentSeasonId + " hinzu!");
			    			
			    			String goalsHomeString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_heim");
			    			String goalsAwayString = serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("tore_gast");
			    			
			    			if(goalsHomeString != null && !goalsHomeString.toLowerCase(Locale.US).equals("") && 
			    					!goalsHomeString.toLowerCase(Locale.US).equals("null"))
			    			{
			    				goalsHome = Integer.valueOf(goalsHomeString);
			    			}
			    			if(goalsAwayString != null && !goalsAwayString.toLowerCase(Locale.US).equals("") && 
			    					!goalsAwayString.toLowerCase(Locale.US).equals("null"))
			    			{
			    				goalsAway = Integer.valueOf(goalsAwayString);
			    			}
			    			
			    			// The same pattern parses the server date and writes it back into the
			    			// datum column, so the stored text keeps the server's layout.
			    			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
							DateTime date = formatter.parseDateTime(
									serverResponse.getJSONObject(0).getJSONArray("spiele").getJSONObject(i).getString("datum"));
			    			
			    			match = new Match(currentMatchId, home, away, goalsHome,
			    					goalsAway, date, currentMatchdayId,
			    					kind, currentSeasonId, null);
			    			
			    			// Column names match the server's field names and the table
			    			// definitions below.
			    			values = new ContentValues();
			    			values.put("spiel_id", match.id);
			    			values.put("heim", match.home);
			    			values.put("gast", match.away);
			    			values.put("tore_heim", match.goalsHome);
			    			values.put("tore_gast", match.goalsAway);
			    			values.put("datum", match.date.toString(formatter));
			    			values.put("spieltag_id", match.matchdayId);
			    			values.put("art", match.kind);
			    			values.put("saison_id", match.seasonId);
			    			
			    			// Tabelle überprüfen und falls nicht vorhanden erstellen
			    	    	switch(currentLeagueId)
			    	    	{
			    	    		// League ids 1 to 5 each have their own match table; a match with
			    	    		// any other league id is not stored. spiel_id is the primary key,
			    	    		// and CONFLICT_REPLACE overwrites a match that is already stored,
			    	    		// so downloading a league again updates its rows instead of
			    	    		// failing.
			    	    		case 1:
			    	    		{
			    	    			db.execSQL("CREATE TABLE IF NOT EXISTS bundesliga_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
			    	    			db.insertWithOnConflict("bundesliga_spiel", null,
			    	    					values, SQLiteDatabase.CONFLICT_REPLACE);
			    	    		}
			    	    		break;
			    	    		
			    	    		case 2:
			    	    		{
			    	    			db.execSQL("CREATE TABLE IF NOT EXISTS bundesliga2_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
			    	    			db.insertWithOnConflict("bundesliga2_spiel", null,
			    	    					values, SQLiteDatabase.CONFLICT_REPLACE);
			    	    		}
			    	    		break;
			    	    		
			    	    		case 3:
			    	    		{
			    	    			db.execSQL("CREATE TABLE IF NOT EXISTS premierleague_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
			    	    			db.insertWithOnConflict("premierleague_spiel", null,
			    	    					values, SQLiteDatabase.CONFLICT_REPLACE);
			    	    		}
			    	    		break;
			    	    		
			    	    		case 4:
			    	    		{
			    	    			db.execSQL("CREATE TABLE IF NOT EXISTS championsleague_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
			    	    			db.insertWithOnConflict("championsleague_spiel", null,
			    	    					values, SQLiteDatabase.CONFLICT_REPLACE);
			    	    		}
			    	    		break;
			    	    		
			    	    		case 5:
			    	    		{
			    	    			db.execSQL("CREATE TABLE IF NOT EXISTS wm_spiel(spiel_id INTEGER PRIMARY KEY, heim INTEGER, gast INTEGER, tore_heim INTEGER, tore_gast INTEGER, datum TEXT, spieltag_id INTEGER, art INTEGER, saison_id INTEGER);");
			    	    			db.insertWithOnConflict("wm_spiel", null,
			    	    					values, SQLiteDatabase.CONFLICT_REPLACE);
			    	    		}
			    	    		break;
			    	    	}
			    		}
			    		// Reached only when every match row was handled without an exception.
			    		db.setTransactionSuccessful();
		    		}
		    		finally
		    		{
		    			db.endTransaction();
		    		}
		    		Log.d("TipAndWin", "SQL - Transaktion erfolgreich!");
		    		
		    		// Heruntergeladene Liga zur DB hinzufügen
		    		for(League l : availableLeagues)
		    		{
		    			// The League record is taken from the list GetAvailableLeaguesTask
		    			// fetched; an id missing from that list adds no league row and raises no
		    			// error.
		    			if(l.id == this.selectedLeague)
		    			{
		    				if(!parent.getDatabaseManager().addLeague(l))
	    			    		throw new Exception(getString(R.string.error_login_insert_into_client));
		    			}
		    		}
		    		
		    		// Infocenter Nachrichten zur DB hinzufügen
		    		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		    		for(int i=0; i<serverResponse.getJSONObject(0).getJSONArray("infocenter").length(); i++)
	    			{
	    				Log.d("TipAndWin", "F\u00d4\u00f8\u03a9ge Infocenter - Nachricht "
	    						+ serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("info_id") + " zur DB hinzu!");
	    				// Each info row is built from the infocenter array; hat_bild equal to 1
	    				// becomes true and any other value false, and the final flag is always
	    				// passed as true.
	    				if(!parent.getDatabaseManager().addInfo(new Info(
		    					serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("info_id"),
	    			            serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("titel_englisch"),
	    			            serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("titel_deutsch"),
	    			            serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("text_englisch"),
	    			            serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("text_deutsch"),
	    			            formatter.parseDateTime(serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getString("datum")),
	    			            (serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("hat_bild") == 1),
	    			            serverResponse.getJSONObject(0).getJSONArray("infocenter").getJSONObject(i).getInt("liga_id"),
	    			            true)))
			    	    {
	    					throw new Exception(getString(R.string.error_login_insert_into_client));
			    	    }
	    			}
    		    }
    		}
    		catch(Exception e)
    		{
    			Log.d("TipAndWin", "Error in DownloadMatchplanTask: " + e.getMessage());
    			this.success = false;
    			this.resultMsg = e.getMessage();
    		}
    		
    		return null;
    	}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// This task uses the progress bar dialog, so it dismisses that one instead of the
			// plain progress dialog the other tasks use.
			parent.dismissProgressDialogBar();
			if(!this.success)
			{
				parent.showToast(this.resultMsg);
			}
			else
			{
				// On success both league lists are rebuilt so the new league can be deleted or
				// chosen for app start at once.
				parent.showToast(getString(R.string.settings_add_league_successful));
				
				// Ligenansichten neu machen
				fillDeleteLeague();
				fillLeagueAtAppstart();
			}
			
			// The add section closes after success and failure alike; opening it again fetches a
			// fresh list from the server.
			tv_descriptionAddLeague.setVisibility(View.GONE);
			tl_addLeague.setVisibility(View.GONE);
			iv_addLeague.setImageResource(R.drawable.pfeil_optionen);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// values[0] picks the action: 1 changes the message, and anything else forwards
			// values[1] to updateProgress, so a bar update must pass two values.
			if(values[0] == 1)
			{
					parent.setProgressBarMessage(getString(R.string.processing_matchplans));
			}
			else
			{
				parent.updateProgress(values[1]);
			}
		}
	}
	
	/**
	 * Fetches the leagues the server offers, drops those already stored locally, and shows one
	 * checkable row per remaining league in the add section; checking a row starts
	 * DownloadMatchplanTask for that league.
	 */
	private class GetAvailableLeaguesTask extends AsyncTask<Void, Void, Void>
	{
		private String resultMsg = "";
		private boolean success = true;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("TipAndWin", "GetAvailableLeaguesTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait),
					getString(R.string.settings_downloading_available_leagues));
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Zu übergebende Argumente für das Netzwerkarray generieren
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias",
						parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("key",
						parent.getDatabaseManager().getKey()));
				
				// Verfügbare Ligen vom Server anfordern
			    JSONArray serverResponse = parent.getServerManager().request(parent,
			    		ServerManager.SERVER_COMMAND.LIGEN, data);
			    
			    // Kommunikation mit Server fehlgeschlagen
			    if(serverResponse == null) throw new Exception(getString(R.string.error_contacting_server));
			    
			    // Überprüfung, ob der Server einen Fehler meldet
			    int success = serverResponse.getJSONObject(0).getInt("success");
			    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
			    if(success == 0)
			    {
			    	// Authentifizierung auf dem Server fehlgeschlagen
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					{
						throw new Exception(getString(R.string.error_authentication));
					}
					// Fehler in der MySQL Abfrage des Servers
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_select_server));
					}
					else
					{
						throw new Exception(getString(R.string.general_error));
					}
			    }
			    
			    // Ligen auslesen, die der Spieler bereits besitzt
			    ArrayList<League> leaguesPlayer = parent.getDatabaseManager().getLeagues();
			    
			    // Ligen aus der Serverantwort auslesen
			    ArrayList<League> tempAvailable = new ArrayList<League>();
			    for(int i=0; i<serverResponse.getJSONObject(0).getJSONArray("ligen").length(); i++)
			    {
			    	tempAvailable.add(new League(
			    			serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("liga_id"),
			    			serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getString("name"),
			    			serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("spieltage"),
			    			serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("version"),
			    			serverResponse.getJSONObject(0).getJSONArray("ligen").getJSONObject(i).getInt("aktuelle_saison")));
			    }
			    
			    // Von Ligen, die zur Verfügung stehen, Ligen, die der Spieler bereits hat, rausfiltern
			    for(int i=0; i<leaguesPlayer.size(); i++)
			    {
			    	// Leagues are matched by id only; for example, local leagues 1 and 2 against
			    	// offered 1, 3 and 4 leave 3 and 4.
			    	for(int j=0; j<tempAvailable.size(); j++)
			    	{
			    		if(leaguesPlayer.get(i).id == tempAvailable.get(j).id)
			    		{
			    			tempAvailable.remove(j);
			    		}
			    	}
			    }
			    
			    // Alle Ligen, die verfügbar sind, stehen nun in der ArrayList
			    // Wenn mindestens eine verfügbar ist, wird im PostExecute eine Checkbox erzeugt, um die Liga zu Downloaden
			    availableLeagues = (ArrayList<League>)tempAvailable.clone();
			}
			catch(Exception e)
			{
				Log.d("TipAndWin", "Error in GetAvailableLeaguesTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			parent.dismissProgressDialog();
			if(!this.success)
			{
				parent.showToast(this.resultMsg);
			}
			else
			{
				// When nothing is new the section stays closed, because fillAddLeague cleared the
				// table and nothing here makes it visible.
				if(availableLeagues == null || availableLeagues.size() <= 0)
				{
					// Keine Liga zum dazuladen gefunden
					parent.showToast(getString(R.string.settings_no_new_leagues));
				}
				else
				{
					// Alle Ligen aufzählen
					checkBoxesAddLeagues = new ArrayList<CheckBox>();
					// The arrow flips to open only when rows are about to be shown.
					iv_addLeague.setImageResource(R.drawable.pfeil_optionen_auf);
					for(int i=0; i<availableLeagues.size(); i++)
					{
						TableRow row = new TableRow(parent);
						android.widget.TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						row.setLayoutParams(lpRow);
						row.setBackgroundResource(R.drawable.table_middle);
						
						TextView textView = new TextView(parent);
						TableRow.LayoutParams lpTextView = new TableRow.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lpTextView.gravity = Gravity.CENTER_VERTICAL;
						textView.setLayoutParams(lpTextView);
						textView.setTextColor(Color.BLACK);
						textView.setTextSize(14);
						textView.setPadding(10, 0, 0, 0);
						textView.setGravity(Gravity.CENTER_VERTICAL);
						textView.setText(availableLeagues.get(i).name);
						
						CheckBox checkBox = new CheckBox(parent);
						TableRow.LayoutParams lpCheckBox = new TableRow.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lpCheckBox.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						lpCheckBox.setMargins(0, 0, 20, 0);
						checkBox.setLayoutParams(lpCheckBox);
						checkBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								CheckBox checkBox = (CheckBox)buttonView;
								if(isChecked)
								{
									// Spielplan der zur Checkbox gehörenden Liga herunterladen
									for(int i=0; i<checkBoxesAddLeagues.size(); i++)
									{
										// Both lists are filled in the same loop, so the box index
										// gives the league; the section is hidden when the
										// download ends, whatever its result.
										if(checkBox == checkBoxesAddLeagues.get(i))
										{
											new DownloadMatchplanTask().execute(
													availableLeagues.get(i).id);
										}
									}
								}
							}
						});
						checkBoxesAddLeagues.add(checkBox);
						row.addView(textView);
						row.addView(checkBox);
						tl_addLeague.addView(row);
					}
					
					tv_descriptionAddLeague.setVisibility(View.VISIBLE);
					tl_addLeague.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Sends the collected logs together with the text typed into et_log. When Logger returns no
	 * logs the task cancels itself in onPreExecute, so AsyncTask calls onCancelled, which shows an
	 * error toast, instead of onPostExecute.
	 */
	private class SendLogTask extends AsyncTask<Void, Void, Void>
	{
		// Argumente für den Posttransfer
		private ArrayList<NameValuePair> data = null;
		
		private boolean success = true;
		private String resultMsg = null;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("TipAndWin", "SendLogTask entered...");
			// Zuerst Log-Eintrag vom Logger holen und daraus einen String machen
			String logs = Logger.getLogs();
			if(logs != null)
			{
				// PostData vorbereiten
				this.data = new ArrayList<NameValuePair>();
				this.data.add(new BasicNameValuePair("alias",
						parent.getDatabaseManager().getAlias()));
				this.data.add(new BasicNameValuePair("logs", logs));
				// The text field is read here on the main thread, where views are handled; trim
				// drops surrounding blanks, so a field of spaces sends an empty description.
				this.data.add(new BasicNameValuePair("description",
						et_log.getText().toString().trim()));
				this.data.add(new BasicNameValuePair("key",
						parent.getDatabaseManager().getKey()));
				
				parent.showProgressDialog(getString(R.string.please_wait),
						getString(R.string.settings_sending_log));
			}
			else
			{
				cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Logs samt Nutzerbeschreibung an den Server schicken
				JSONArray serverResponse = parent.getServerManager().request(parent,
						ServerManager.SERVER_COMMAND.SEND_LOGS, this.data);
				
				if(serverResponse == null) throw new Exception(getString(R.string.error_contacting_server));
				
				int success = serverResponse.getJSONObject(0).getInt("success");
				String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
				
				// Überprüfen, ob der Server ein Fehlercode geschickt hat
				if(success == 0)
				{
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					{
						throw new Exception(getString(R.string.error_authentication));
					}
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_select_server));
					}
					else
					{
						throw new Exception(getString(R.string.general_error));
					}
				}
			}
			catch(Exception e)
			{
				Log.d("TipAndWin", "Error in SendLogTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			parent.dismissProgressDialog();
			if(!this.success)
			{
				parent.showToast(this.resultMsg);
			}
			else
			{
				// Log wurde erfolgreich an den Server geschickt
				parent.showToast(getString(R.string.settings_sending_log_successful));
				// CB, TV, ET und TR wieder auf ursprungszustand
				iv_sendLog.setImageResource(R.drawable.pfeil_optionen);
				et_log.setText("");
				tv_descriptionSendLog.setVisibility(View.GONE);
				tr_sendLogEditText.setVisibility(View.GONE);
				tr_sendLog.setVisibility(View.GONE);
			}
			// Unchecked after success and failure alike; on failure the section stays open with
			// the typed text kept, so the user can send again.
			cb_sendLog.setChecked(false);
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			parent.showToast(getString(R.string.settings_error_reading_log));
		}
	}
	
	/**
	 * Uploads a new tip visibility and stores it locally only after the server accepts it.
	 * newTipVisibility holds the value from doInBackground until the end of onPostExecute, so the
	 * box listeners start no upload while a failure restores the boxes from oldTipVisibility.
	 */
	private class SetTipvisibilityTask extends AsyncTask<Integer, Void, Void>
	{
		private String resultMsg = "";
		private boolean success = true;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("TipAndWin", "SetVisibilityTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait),
					getString(R.string.settings_uploading_data));
		}
		
		@Override
		protected Void doInBackground(Integer... params)
		{
			try
			{
				// Neue Tippvisibilität in Variable schreiben
				newTipVisibility = params[0];
				
				// Zu übergebende Argumente für das Netzwerkarray generieren
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias",
						parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("tippsichtbarkeit",
						String.valueOf(newTipVisibility)));
				data.add(new BasicNameValuePair("key",
						parent.getDatabaseManager().getKey()));
				
				// Neue Tippsichtbarkeit an den Server schicken
			    JSONArray serverResponse = parent.getServerManager().request(parent,
			    		ServerManager.SERVER_COMMAND.CHANGE_TIPVISIBILITY, data);
			    
			    // Kommunikation mit Server fehlgeschlagen
			    if(serverResponse == null) throw new Exception(getString(R.string.error_contacting_server));
			    
			    // Überprüfung, ob der Server einen Fehler meldet
			    int success = serverResponse.getJSONObject(0).getInt("success");
			    String errorMsg = serverResponse.getJSONObject(0).getString("error_msg");
				
				if(success == 0)
				{
					// Visibility nicht geändert, weil die Authentifizierung fehlgeschlagen ist
					if(errorMsg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString()))
					{
						throw new Exception(getString(R.string.error_authentication));
					}
					// Update nicht erfolgreich, weil sich ein Fehler in der MySQL Abfrage des Servers reingeschlichen hat
					else if(errorMsg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString()))
					{
						throw new Exception(getString(R.string.error_insert_into_server));
					}
					else
					{
						throw new Exception(getString(R.string.general_error));
					}
				}
				else
				{
					// Neue Tippsichtbarkeit in der DB speichern
					if(!parent.getDatabaseManager().setPlayerProfileField("tipp_sichtbarkeit",
							String.valueOf(newTipVisibility)))
					{
						throw new Exception(getString(R.string.general_error));
					}
				}
			}
			catch(Exception e)
			{
				Log.d("TipAndWin", "Error in SetTipvisibilityTask: " + e.getMessage());
				this.success = false;
				this.resultMsg = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			parent.dismissProgressDialog();
			if(!this.success)
			{
				// An empty message falls back to the general error text.
				if(!this.resultMsg.equals("")) parent.showToast(this.resultMsg);
				else parent.showToast(getString(R.string.general_error));
				
				// Alte Tippvisibilität wiederherstellen
				switch(oldTipVisibility)
				{
					// Restores the boxes to oldTipVisibility with the mapping used on opening;
					// newTipVisibility still holds the failed value here, so the listeners return
					// at once and no new upload starts.
					case 0:
						cb_tipvisibility1.setChecked(false);
						cb_tipvisibility2.setChecked(false);
						cb_tipvisibility3.setChecked(true);
						break;
					case 1:
						cb_tipvisibility1.setChecked(false);
						cb_tipvisibility2.setChecked(true);
						cb_tipvisibility3.setChecked(false);
						break;
					case 2:
						cb_tipvisibility1.setChecked(true);
						cb_tipvisibility2.setChecked(false);
						cb_tipvisibility3.setChecked(false);
						break;
					default:
						cb_tipvisibility1.setChecked(true);
						cb_tipvisibility2.setChecked(false);
						cb_tipvisibility3.setChecked(false);
						break;
				}
			}
			else
			{
				// Tippsichtbarkeit wurde erfolgreich geändert; DB bereits angepasst an die neue Sichtbarkeit
				parent.showToast(getString(R.string.settings_tipvisibility_change_successful));
				// The accepted value becomes the baseline that the next failed upload rolls back
				// to.
				oldTipVisibility = newTipVisibility;
			}
			// Reset only after the rollback above, so from here on the box listeners react to user
			// clicks again.
			newTipVisibility = -1;
		}
	}
}
