/*
 * Robolectric tests of the settings screen, run against the local backend server. Each test
 * registers a player with some league rows and opens the settings from the main menu. It then
 * expands a section by tapping its head and acts on that section's views. Results are checked
 * three ways: the text waitForTasks returns, the local database, and a fresh login reply that
 * shows what the server stored. open must run first in each test, because it sets the settings
 * field that the test body and the section helper read.
 */
package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.control.PreferenceManager;
import de.pridavan.tipandwin_soccer.stub.BackendServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** J33–J40: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Password shared by every player open registers and by the loginReply calls that read back
	 * the server's state.
	 */
	private static final String PW = "secret1";
	/**
	 * The activity under test; it stays null until open assigns it.
	 */
	private SettingsActivity settings;

	@Before
	public void setUp() {
		// JUnit runs this before each test, so each test starts from a reset server. tipVisibility
		// also resets in the middle of the test, after which the next upload is answered with the
		// authentication error.
		BackendServer.start();
		BackendServer.reset();
	}

	/** J33: CHANGE_TIPVISIBILITY stores the ticked box; a refused change rolls the boxes back. */
	@Test
	public void tipVisibility() throws Exception {
		open("anna", 0);
		section("Tip visibility");
		// The three boxes are told apart by their resource ids; the first one starts ticked.
		CheckBox everybody = (CheckBox) settings.findViewById(R.id.cb_sub_tipvisibility_1);
		CheckBox members = (CheckBox) settings.findViewById(R.id.cb_sub_tipvisibility_2);
		CheckBox nobody = (CheckBox) settings.findViewById(R.id.cb_sub_tipvisibility_3);
		assertTrue(everybody.isChecked());
		// Ticking the third box uploads the change. waitForTasks then yields the reported message,
		// which must be the success text.
		nobody.performClick();
		assertEquals(settings.getString(R.string.settings_tipvisibility_change_successful), waitForTasks());
		assertFalse(everybody.isChecked());
		// Ticking the third box is stored as 0, both in the local database and on the server.
		assertEquals(0, settings.getDatabaseManager().getTipVisibility());
		// Reads the server's copy from a fresh login reply: the first entry of the "spieler"
		// array, field "tipp_sichtbarkeit".
		assertEquals(0, loginReply("anna", PW).getJSONArray("spieler").getJSONObject(0).getInt("tipp_sichtbarkeit"));

		BackendServer.reset();
		// The toast count is taken before the click so the assertion below can prove the refused
		// upload shows exactly one toast.
		int toasts = ShadowToast.shownToastCount();
		members.performClick();
		assertEquals(settings.getString(R.string.error_authentication), waitForTasks());
		assertEquals("one upload, one toast", toasts + 1, ShadowToast.shownToastCount());
		// After the refusal the boxes roll back to the last accepted choice (third ticked, the
		// others not), and the stored value stays 0.
		assertTrue(nobody.isChecked());
		assertFalse(members.isChecked());
		assertFalse(everybody.isChecked());
		assertEquals(0, settings.getDatabaseManager().getTipVisibility());
	}

	/** J34: the box arms the alarm; when it fires, a match within the window without a tip is notified and the next alarm armed; unticking cancels it. */
	@Test
	public void matchNotifications() {
		open("ben", 1); // 2. Bundesliga: its next matchday starts in 20 minutes
		section("Match notifications");
		CheckBox on = (CheckBox) settings.findViewById(R.id.cb_sub_notification_service);
		// Ticking the box arms the alarm. It is expected 30 minutes from now (30 × 60 × 1000 =
		// 1,800,000 ms), within a 5000 ms tolerance.
		on.performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 30 * 60 * 1000, alarm.triggerAtTime, 5000);

		// Fires the alarm and lets the looper run its work. The matchday that starts in 20 minutes
		// lies inside the window, so a notification is posted.
		alarms.fireAlarm(alarm);
		idle();
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(settings.getString(R.string.settings_tipandwin_notification_service_text_one_match),
				shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
		// Exactly one alarm is scheduled again: the next one armed after the firing.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// A second click unticks the box, which must cancel the alarm and clear the stored
		// preference.
		on.performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(new PreferenceManager().getNotificationServiceEnabled(settings));
	}

	/** J35: the league ticked for the app start is the current league after the next start. */
	@Test
	public void leagueAtAppStart() {
		// Registers with two league rows so the app-start table has two boxes to choose between.
		open("cleo", 0, 1);
		section("League at app start");
		View table = settings.findViewById(R.id.tl_leagues_at_appstart);
		assertTrue(box(table, "Bundesliga").isChecked());
		// Ticking a second league unticks the first, so this table allows only one choice.
		box(table, "2. Bundesliga").performClick();
		assertFalse(box(table, "Bundesliga").isChecked());

		// After the restart, the league ticked for the app start is read back as current league 2.
		MainMenuActivity menu = restartApp();
		assertEquals(2, new PreferenceManager().getCurrentLeague(menu));
	}

	/** J36: LIGEN offers the leagues the player lacks; ticking one downloads its match plan. */
	@Test
	public void addLeague() throws Exception {
		open("dora", 0);
		section("Add a league");
		// Waits for the background tasks first, so the add-league table is filled before it is
		// searched.
		waitForTasks();
		View table = settings.findViewById(R.id.tl_add_league);
		// A league the player already has is not offered.
		assertNull(find(table, "Bundesliga"));
		box(table, "2. Bundesliga").performClick();
		assertEquals(settings.getString(R.string.settings_add_league_successful), waitForTasks());
		// After the download, the local list, the delete table and the server's "ligen" array each
		// hold two leagues.
		assertEquals(2, settings.getDatabaseManager().getLeagues().size());
		assertEquals(2, ((ViewGroup) settings.findViewById(R.id.tl_delete_league)).getChildCount());
		assertEquals(2, loginReply("dora", PW).getJSONArray("ligen").length());
	}

	/** J37: DELETE_LEAGUE after the confirm dialog; the last league cannot be deleted. */
	@Test
	public void deleteLeague() throws Exception {
		open("emil", 0, 1);
		section("Delete a league");
		// Ticking a league in the delete table opens a confirm dialog whose message names that
		// league.
		box(settings.findViewById(R.id.tl_delete_league), "2. Bundesliga").performClick();
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("2. Bundesliga"));
		click(dialog(), settings.getString(R.string.yes));
		assertEquals(settings.getString(R.string.settings_delete_league_successful), waitForTasks());
		assertEquals(1, settings.getDatabaseManager().getLeagues().size());
		// The remaining league is the one with id 1.
		assertEquals(1, settings.getDatabaseManager().getLeagues().get(0).id);
		assertEquals(1, loginReply("emil", PW).getJSONArray("ligen").length());

		// Opening the section again with a single league left only shows the refusal toast.
		section("Delete a league");
		assertEquals(settings.getString(R.string.settings_you_cant_delete_all_leagues), ShadowToast.getTextOfLatestToast());
	}

	/** J38: DELETE_ACCOUNT after the confirm dialog; the local data is dropped. */
	@Test
	public void deleteAccount() throws Exception {
		open("fred", 0);
		// The delete-account box opens a confirm dialog; answering yes starts the deletion.
		section("Delete account");
		((CheckBox) settings.findViewById(R.id.cb_sub_delete_account)).performClick();
		click(dialog(), settings.getString(R.string.yes));
		assertEquals(settings.getString(R.string.settings_deleting_account_succesful), waitForTasks());
		// On success the activity finishes and the local player is gone. A login for the same
		// alias is then answered with "INVALID_ALIAS".
		assertTrue(settings.isFinishing());
		assertFalse(settings.getDatabaseManager().playerExists());
		assertEquals("INVALID_ALIAS", loginReply("fred", PW).getString("error_msg"));
	}

	/** J39: SEND_LOGS sends the device log (the logcat stand-in), line by line, with the description. */
	@Test
	public void sendLog() {
		open("gina", 0);
		section("Send log");
		((EditText) settings.findViewById(R.id.et_log)).setText("The table is empty");
		((CheckBox) settings.findViewById(R.id.cb_sub_send_log)).performClick();
		// The server records the upload; its first log entry carries the alias, the typed
		// description and the log text.
		assertEquals(settings.getString(R.string.settings_sending_log_successful), waitForTasks());
		BackendServer.LogEntry sent = BackendServer.logs().get(0);
		assertEquals("gina", sent.alias());
		assertEquals("The table is empty", sent.description());
		// The log text is split into lines, and one of them must be the line the settings activity
		// writes in onCreate.
		assertTrue(Arrays.asList(sent.logs().split("\n")).contains("D/TipAndWin: onCreate() SettingsActivity entered..."));
	}

	/** J40: about with its links (no app takes them, then a browser and a mail app), help from the assets; back shows the league tables again. */
	@Test
	public void aboutHelpAndLinks() {
		open("hugo", 0);
		View screen = settings.getWindow().getDecorView();
		section("About");
		assertTrue(settings.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG).isVisible());
		// With no app registered for the link, the app shows a toast and starts nothing.
		click(screen, settings.getString(R.string.seanber_website));
		assertEquals(settings.getString(R.string.no_service_for_intent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		ShadowPackageManager apps = shadowOf(settings.getPackageManager());
		// Registers one activity for https VIEW intents and one for SEND intents with text/plain,
		// so the link and mail intents below can resolve.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		apps.addActivityIfNotPresent(browser);
		apps.addIntentFilterForActivity(browser, web);
		IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			mail.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
		apps.addActivityIfNotPresent(mailer);
		apps.addIntentFilterForActivity(mailer, mail);
		click(screen, settings.getString(R.string.seanber_website));
		assertEquals(settings.getString(R.string.seanber_website), shadowOf(settings).getNextStartedActivity().getDataString());
		click(screen, settings.getString(R.string.pridavan_facebook));
		assertEquals(settings.getString(R.string.pridavan_facebook), shadowOf(settings).getNextStartedActivity().getDataString());
		click(screen, settings.getString(R.string.seanber_email));
		Intent sent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The mail intent carries the address as the first entry of the EXTRA_EMAIL array.
		assertEquals(settings.getString(R.string.seanber_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Back leaves the about section; idle runs the pending UI work before the help section is
		// opened.
		settings.onBackPressed();
		idle();
		section("Help");
		WebView help = (WebView) settings.findViewById(R.id.wv_help);
		// Help loads its page from the app's assets.
		assertEquals("file:///android_asset/help_englisch.html", shadowOf(help).getLastLoadedUrl());
		settings.onBackPressed();
		idle();
		// After the last back, both league tables show again, each with a single row for the
		// player's one league.
		assertEquals(1, ((ViewGroup) settings.findViewById(R.id.tl_leagues_at_appstart)).getChildCount());
		assertEquals(1, ((ViewGroup) settings.findViewById(R.id.tl_delete_league)).getChildCount());
	}

	/**
	 * Registers the player with the given league rows, taps the options entry on the main menu,
	 * and takes the SettingsActivity that this starts.
	 */
	private void open(String alias, int... leagueRows) {
		MainMenuActivity menu = register(alias, PW, leagueRows);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.options));
		settings = next(menu, SettingsActivity.class);
	}

	/** Taps a section head of the settings (the row around its title). */
	private void section(String title) {
		// The row around the title handles the click, so the click goes to the title's parent
		// rather than the title itself. The looper is then idled so the section is shown before
		// the caller looks into it.
		View head = find(settings.getWindow().getDecorView(), title);
		assertNotNull(title, head);
		((View) head.getParent()).performClick();
		idle();
	}

	/** The box in the row of this league. */
	private static CheckBox box(View table, String league) {
		// Expects the checkbox at index 1 of the row that holds the league's name. If the row
		// layout changes, the cast below fails.
		View name = find(table, league);
		assertNotNull(league, name);
		return (CheckBox) ((ViewGroup) name.getParent()).getChildAt(1);
	}
}
