package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.pridavan.tipandwin_soccer.adapter.ChooseLeaguesAdapter;
import de.pridavan.tipandwin_soccer.control.DatabaseManager;
import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Tip;
import de.pridavan.tipandwin_soccer.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J3–J8, J10: register, log in, forgot and set a new password, app-start sync, league change, driven
 * from the phone's main menu with the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void server() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** J3: registration form, league choice, matchplan download; the main menu then shows the league and share icons. */
	@Test
	public void register() throws Exception {
		MainMenuActivity menu = AppDriver.register("alice", "secret", 0, 2);
		assertEquals(menu.getString(R.string.registration_successful), ShadowToast.getTextOfLatestToast());
		DatabaseManager db = menu.getDatabaseManager();
		assertEquals("alice", db.getAlias());
		assertEquals(List.of(1, 3), ids(db.getLeagues()));
		assertEquals(18, count(menu, "SELECT * FROM bundesliga_spiel"));
		assertEquals(18, count(menu, "SELECT * FROM premierleague_spiel"));
		assertEquals("Chelsea", db.getTeamNameById(32));
		assertEquals(4, db.getInfos().size());
		assertEquals("1", loginReply("alice", "secret").optString("success"));
		assertIconsShown(menu, true);
	}

	/** J4: logging in restores the player's key, tips and groups and downloads the leagues he follows. */
	@Test
	public void login() throws Exception {
		String key = account("carol", "secret", "1");
		BackendServer.call("upload_tips", "alias", "carol", "tips", "1,7,2,1", "key", key);
		BackendServer.call("create_group", "alias", "carol", "name", "Friends", "passwort", "", "art", "1", "key", key);

		MainMenuActivity menu = startApp();
		logIn(menu, loginForm(menu), "carol", "secret");
		idleUntil(() -> menu.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) == null && menu.getDatabaseManager().playerExists());

		assertEquals(menu.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
		DatabaseManager db = menu.getDatabaseManager();
		assertEquals(key, db.getKey());
		assertEquals(List.of(1), ids(db.getLeagues()));
		assertEquals(18, count(menu, "SELECT * FROM bundesliga_spiel"));
		Tip tip = db.getTip(1, 7);
		assertEquals(2, tip.goalsHome);
		assertEquals(1, tip.goalsAway);
		List<Group> groups = db.getGroups();
		assertEquals(1, groups.size());
		assertEquals("Friends", groups.get(0).name);
		assertIconsShown(menu, true);
	}

	/** J5: the forgot-password dialog makes the server mail a temporary password. */
	@Test
	public void forgotPassword() throws Exception {
		account("bob", "secret", "1");
		MainMenuActivity menu = startApp();
		click(loginForm(menu), "Forgot password?");
		View dialog = dialog();
		((TextView) dialog.findViewById(R.id.et_alias)).setText("bob");
		((TextView) dialog.findViewById(R.id.et_email)).setText("bob@example.com");
		String toast = toastAfter(() -> click(dialog, "Send new password"));

		assertTrue(toast, toast.startsWith(menu.getString(R.string.login_forgot_password_new_password_sent) + " bob@example.com"));
		assertEquals(1, BackendServer.outbox().size());
		BackendServer.Mail mail = BackendServer.outbox().get(0);
		assertEquals("bob@example.com", mail.email());
		assertEquals("1", loginReply("bob", mail.password()).optString("success"));
	}

	/** J6: logging in with the temporary password asks for a new one, sets it, then downloads the match plans. */
	@Test
	public void setNewPassword() throws Exception {
		account("dora", "secret", "3");
		BackendServer.call("forgot_password", "alias", "dora", "email", "dora@example.com", "language", "de");
		String temporary = BackendServer.outbox().get(0).password();

		MainMenuActivity menu = startApp();
		logIn(menu, loginForm(menu), "dora", temporary);
		idleUntil(() -> dialogShows(R.id.et_password_confirmation));
		View dialog = dialog();
		((TextView) dialog.findViewById(R.id.et_password)).setText("better");
		((TextView) dialog.findViewById(R.id.et_password_confirmation)).setText("better");
		click(dialog, "Set new password");
		idleUntil(() -> menu.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) == null && menu.getDatabaseManager().playerExists());

		assertEquals(List.of(3), ids(menu.getDatabaseManager().getLeagues()));
		JSONObject login = loginReply("dora", "better");
		assertEquals("0", login.getJSONArray("spieler").getJSONObject(0).getString("must_set_new_password"));
	}

	/**
	 * J8: each next start of the process, its sync on its own thread, brings what changed on the server
	 * since: a league followed on another device with its newer info, then new results, start after start.
	 */
	@Test
	public void appStartImportsChanges() throws Exception {
		MainMenuActivity first = AppDriver.register("erik", "secret", 2);
		String key = first.getDatabaseManager().getKey();
		BackendServer.call("matchplan_download", "alias", "erik", "leagues", "1", "key", key);

		MainMenuActivity menu = restartApp();
		assertEquals(List.of(1, 3), ids(menu.getDatabaseManager().getLeagues()));
		assertEquals(-1, goals(menu, 7));
		assertEquals(4, menu.getDatabaseManager().getLastInfoId());
		for (int home = 1; home <= 3; home++) {
			BackendServer.call("add_results", "alias", "erik", "results", "1,7," + home + ",0", "latest_matchday_id", "3", "matchday_over", "0", "key", key);
			menu = restartApp();
			assertEquals(home, goals(menu, 7));
			assertEquals(1 + home, menu.getDatabaseManager().getLeagues().get(0).version);
		}
		assertTrue(menu.getDatabaseManager().playerExists());
	}

	/** J3, J8: the download of many matches (all three leagues, 48) at registration and at the next start's sync keeps its bar short of full. */
	@Test
	public void progressOfManyMatches() throws Exception {
		String key = AppDriver.register("hugo", "secret", 0, 1, 2).getDatabaseManager().getKey();
		assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() < 100);
		for (int league = 1; league <= 3; league++)
			BackendServer.call("add_results", "alias", "hugo", "results", league + ",7,1,0", "latest_matchday_id", "3", "matchday_over", "0", "key", key);
		restartApp();
		assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() < 100);
	}

	/** J8, must_sync: an account the server no longer has drops the local data and asks to register again. */
	@Test
	public void appStartForDroppedAccountAsksToRegisterAgain() throws Exception {
		MainMenuActivity first = AppDriver.register("fred", "secret", 0);
		BackendServer.call("delete_account", "alias", "fred", "key", first.getDatabaseManager().getKey());

		MainMenuActivity menu = restartApp();
		assertFalse(menu.getDatabaseManager().playerExists());
		assertEquals(menu.getString(R.string.must_sync_message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertIconsShown(menu, false);
	}

	/** J10: on the league table, the league icon lists the player's leagues; a tap changes the current league, the icon and the table. */
	@Test
	public void changeLeague() {
		MainMenuActivity menu = AppDriver.register("gina", "secret", 0, 2);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.leaguetable));
		LeagueTableActivity table = next(menu, LeagueTableActivity.class);
		// Android pauses the menu under the new screen (its league receiver goes with it)
		ReflectionHelpers.<Instrumentation>getField(menu, "mInstrumentation").callActivityOnPause(menu);
		View screen = table.getWindow().getDecorView();
		assertNotNull(find(screen, "FC Bayern München"));
		table.iv_selectedLeague.performClick();
		idle();
		ListView list = (ListView) dialog().findViewById(R.id.lv_change_league);
		assertEquals("Premier League", ((TextView) list.getChildAt(1).findViewById(R.id.tv_league_name)).getText().toString());
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, table.getPreferenceManager().getCurrentLeague(table));
		assertEquals(R.drawable.premierleague, shadowOf(table.iv_selectedLeague.getDrawable()).getCreatedFromResId());
		assertNull(find(screen, "FC Bayern München"));
		assertNotNull(find(screen, "Chelsea"));
	}

	/**
	 * The league choice (login of a player who follows no league): nothing ticked is refused; a row
	 * the list reuses for another league records the tick for the league it now shows.
	 */
	@Test
	public void leagueChoice() throws Exception {
		account("hans", "secret", null);
		MainMenuActivity menu = startApp();
		logIn(menu, loginForm(menu), "hans", "secret");
		idleUntil(() -> dialogShows(R.id.lv_choose_leagues));
		View dialog = dialog();
		ListView list = (ListView) dialog.findViewById(R.id.lv_choose_leagues);

		assertEquals(menu.getString(R.string.error_choose_at_least_one_league), toastAfter(() -> click(dialog, "Download match plans")));
		assertTrue(dialog.isShown());

		View row = list.getChildAt(0);
		((CheckBox) row.findViewById(R.id.cb_league)).performClick();
		// as when the list scrolls: the row of Bundesliga now shows Premier League
		View reused = list.getAdapter().getView(2, row, list);
		assertFalse(((CheckBox) reused.findViewById(R.id.cb_league)).isChecked());
		((CheckBox) reused.findViewById(R.id.cb_league)).performClick();
		assertEquals(List.of(1, 3), ids(((ChooseLeaguesAdapter) list.getAdapter()).getSelectedLeagues()));

		click(dialog, "Download match plans");
		idleUntil(() -> menu.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) == null && menu.getDatabaseManager().playerExists());
		assertEquals(List.of(1, 3), ids(menu.getDatabaseManager().getLeagues()));
	}

	/** Registration errors: an invalid form field, a taken alias, a server that cannot be reached. */
	@Test
	public void registrationErrors() throws Exception {
		account("taken", "secret", "1");
		MainMenuActivity menu = startApp();
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		click(dialog(), menu.getString(R.string.registration));
		View form = menu.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG).getView();
		((TextView) form.findViewById(R.id.et_alias)).setText("ab");
		((TextView) form.findViewById(R.id.et_password)).setText("secret");
		((TextView) form.findViewById(R.id.et_password_confirmation)).setText("secret");
		assertEquals(menu.getString(R.string.alias_format_invalid), toastAfter(() -> click(form, menu.getString(R.string.registration))));

		((TextView) form.findViewById(R.id.et_alias)).setText("taken");
		assertEquals(menu.getString(R.string.error_registration_duplicate_account), toastAfter(() -> click(form, menu.getString(R.string.registration))));

		((TextView) form.findViewById(R.id.et_alias)).setText("newone");
		BackendServer.stop();
		try {
			assertEquals(menu.getString(R.string.error_contacting_server), toastAfter(() -> click(form, menu.getString(R.string.registration))));
		} finally {
			BackendServer.start();
		}
		assertFalse(menu.getDatabaseManager().playerExists());
	}

	/** Login errors: wrong password, unknown alias; the forgot-password form refuses "a@.c" and a foreign e-mail. */
	@Test
	public void loginErrors() throws Exception {
		account("ida", "secret", "1");
		MainMenuActivity menu = startApp();
		View form = loginForm(menu);
		assertEquals(menu.getString(R.string.error_authentication), toastAfter(() -> logIn(menu, form, "ida", "wrong")));
		assertEquals(menu.getString(R.string.error_invalid_alias), toastAfter(() -> logIn(menu, form, "nobody", "secret")));

		click(form, "Forgot password?");
		View dialog = dialog();
		((TextView) dialog.findViewById(R.id.et_alias)).setText("ida");
		((TextView) dialog.findViewById(R.id.et_email)).setText("a@.c");
		assertEquals(menu.getString(R.string.login_data_format_forgot_password_invalid), toastAfter(() -> click(dialog, "Send new password")));
		((TextView) dialog.findViewById(R.id.et_email)).setText("other@example.com");
		assertEquals(menu.getString(R.string.error_invalid_email), toastAfter(() -> click(dialog, "Send new password")));
		assertTrue(BackendServer.outbox().isEmpty());
		assertFalse(menu.getDatabaseManager().playerExists());
	}

	/* helpers */

	/** Whether the dialog shown last is open and holds a view with this id. */
	private static boolean dialogShows(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(id) != null;
	}


	private static View loginForm(MainMenuActivity menu) {
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		click(dialog(), menu.getString(R.string.login));
		return menu.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
	}

	private static void logIn(MainMenuActivity menu, View form, String alias, String password) {
		((TextView) form.findViewById(R.id.et_alias)).setText(alias);
		((TextView) form.findViewById(R.id.et_password)).setText(password);
		click(form, menu.getString(R.string.login));
	}

	private static void assertIconsShown(MainMenuActivity menu, boolean shown) {
		assertEquals(shown, menu.iv_selectedLeague.getVisibility() == View.VISIBLE);
		assertEquals(shown, menu.iv_share.getVisibility() == View.VISIBLE);
	}

	private static List<Integer> ids(List<League> leagues) {
		List<Integer> ids = new ArrayList<>();
		for (League l : leagues)
			ids.add(l.id);
		return ids;
	}

	private static int count(MainMenuActivity menu, String sql) {
		try (Cursor c = menu.getDatabaseManager().getReadableDatabase().rawQuery(sql, null)) {
			return c.getCount();
		}
	}

	/** Home goals of a Bundesliga match in the local database, -1 without a result. */
	private static int goals(MainMenuActivity menu, int matchId) {
		try (Cursor c = menu.getDatabaseManager().getReadableDatabase().rawQuery("SELECT tore_heim FROM bundesliga_spiel WHERE spiel_id = ?", new String[] {String.valueOf(matchId)})) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		}
	}
}
