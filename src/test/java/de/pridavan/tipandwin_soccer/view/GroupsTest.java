/*
 * Robolectric tests of the groups screen, driven through AppDriver the way a user taps through it,
 * while other players act directly on BackendServer through the create and join helpers at the
 * end. Each test builds its own accounts and groups, opens GroupsActivity from the main menu, and
 * reads results from three places: the ListViews of the fragments found by tag, the local database
 * through getDatabaseManager, and the server's view of the player as returned by loginReply. Rows
 * are read only after idle, because getChildAt sees only rows that are already laid out.
 */
package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.model.Group;
import de.pridavan.tipandwin_soccer.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J23–J27: the groups screen from the main menu, with several players on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Before
	public void setUp() {
		// Every test starts from an empty server, and the fixed group ids passed to join below (1,
		// 2) assume that reset.
		BackendServer.start();
		BackendServer.reset();
	}

	/** J23: the groups LOGIN restores are listed from the local database, sorted by name ignoring case. */
	@Test
	public void myGroups() throws Exception {
		// The groups are made on the server rather than in the app, so they can reach the device
		// only through the download that the login does.
		String anna = account("anna", "secret", "1");
		create("anna", anna, "beta", "1", "");
		create("anna", anna, "Gamma", "0", Encrypt.sha256("pw123"));
		create("anna", anna, "Alpha", "1", "");
		// Delta belongs to another account and is never joined by the logged-in one, so it must
		// not show up.
		create("bert", account("bert", "secret", "1"), "Delta", "1", "");
		GroupsActivity groups = openGroups(login("anna", "secret"));
		// A case-sensitive sort would give Alpha, Gamma, beta; the expected Alpha, beta, Gamma
		// shows that case is ignored.
		assertEquals(List.of("Alpha", "beta", "Gamma"), texts(list(groups, GroupsFragment.TAG), R.id.tv_name));
	}

	/** J24: a public and a private group; the creator is a member, the private group asks for its password. */
	@Test
	public void createPublicAndPrivateGroup() throws Exception {
		// The second account is made after registration so that it exists for the join at the end.
		GroupsActivity groups = openGroups(register("anna", "secret", 0));
		String bert = account("bert", "secret", "1");

		View form = openCreate(groups);
		// The spinner starts on public, where the password field stays disabled.
		assertFalse(form.findViewById(R.id.et_group_password).isEnabled());
		name(form, "Kickers");
		click(form, groups.getString(R.string.group_create));
		// Creating shows a progress dialog while the request runs; waitForTasks returns once that
		// dialog is gone.
		waitForTasks();
		assertEquals(List.of("Kickers"), texts(list(groups, GroupsFragment.TAG), R.id.tv_name));

		form = openCreate(groups);
		privateGroup(form, "pw123", "pw123");
		name(form, "Secret");
		click(form, groups.getString(R.string.group_create));
		waitForTasks();
		assertEquals(List.of("Kickers", "Secret"), texts(list(groups, GroupsFragment.TAG), R.id.tv_name));

		// The public group is stored with kind 1 and the private group with kind 0, and the server
		// reports the same value as "art".
		List<Group> local = groups.getDatabaseManager().getGroups();
		assertEquals("Kickers", local.get(0).name);
		assertEquals(1, local.get(0).kind);
		assertEquals("Secret", local.get(1).name);
		assertEquals(0, local.get(1).kind);
		JSONArray onServer = loginReply("anna", "secret").getJSONArray("gruppen");
		assertEquals(2, onServer.length());
		assertEquals("Secret", onServer.getJSONObject(1).getString("name"));
		assertEquals(0, onServer.getJSONObject(1).getInt("art"));
		// The other player's join with the SHA-256 of the password succeeds, so the server holds
		// the private group's password in that form.
		assertEquals(1, join("bert", bert, local.get(1).id, Encrypt.sha256("pw123")).getInt("success"));
	}

	/** J24's checks: short name, missing and unequal passwords (no request), a taken name (DUPLICATE_GROUP). */
	@Test
	public void createGroupChecks() throws Exception {
		GroupsActivity groups = openGroups(register("anna", "secret", 0));
		// The other player owns Kickers, and the app's duplicate check is later provoked against
		// it.
		create("bert", account("bert", "secret", "1"), "Kickers", "1", "");
		View form = openCreate(groups);

		// A two-letter name is refused on the device, so the toast is there at once with no task
		// to wait for.
		name(form, "ab");
		click(form, groups.getString(R.string.group_create));
		assertEquals(groups.getString(R.string.group_no_name), ShadowToast.getTextOfLatestToast());

		name(form, "Secret");
		privateGroup(form, "", "");
		click(form, groups.getString(R.string.group_create));
		assertEquals(groups.getString(R.string.group_no_password), ShadowToast.getTextOfLatestToast());

		// Both password fields are filled but differ (pw123 against pw124).
		privateGroup(form, "pw123", "pw124");
		click(form, groups.getString(R.string.group_create));
		assertEquals(groups.getString(R.string.group_password_not_equals_password_confirm), ShadowToast.getTextOfLatestToast());
		// A request would show a progress dialog, so a latest dialog that is not showing means
		// nothing was sent.
		assertFalse("no request", ShadowDialog.getLatestDialog().isShowing());

		((Spinner) form.findViewById(R.id.sp_group_public_private)).setSelection(0);
		// The spinner is back on public, and the lowercase "kickers" clashes with the existing
		// "Kickers", so the server's duplicate check ignores case.
		name(form, "kickers");
		click(form, groups.getString(R.string.group_create));
		waitForTasks();
		// After the error nothing is stored and the create form stays open for another try.
		assertEquals(groups.getString(R.string.error_group_create_duplicate_group), ShadowToast.getTextOfLatestToast());
		assertTrue(groups.getDatabaseManager().getGroups().isEmpty());
		assertNotNull(groups.getSupportFragmentManager().findFragmentByTag(GroupCreateFragment.TAG).getView());
	}

	/** J25: the available groups, the search by name, a public group joined by a tap, a private one with its password. */
	@Test
	public void joinPublicAndPrivateGroup() throws Exception {
		GroupsActivity groups = openGroups(register("anna", "secret", 0));
		String bert = account("bert", "secret", "1");
		// The groups are created out of alphabetical order, so the expected order below comes from
		// the list's own sorting.
		create("bert", bert, "Strikers", "1", "");
		create("bert", bert, "Secret", "0", Encrypt.sha256("pw123"));
		create("bert", bert, "Kickers", "1", "");

		ListView available = openJoin(groups);
		assertEquals(List.of("Kickers", "Secret", "Strikers"), texts(available, R.id.tv_name));
		// Row 1 is Secret, the only private group, and only that row shows the lock icon.
		assertEquals(View.VISIBLE, available.getChildAt(1).findViewById(R.id.iv_group_private).getVisibility());
		assertEquals(View.INVISIBLE, available.getChildAt(2).findViewById(R.id.iv_group_private).getVisibility());
		((TextView) groups.findViewById(R.id.et_search)).setText("S");
		// The filter is applied later on the looper, so the test waits; Kickers, whose only s is
		// lowercase, drops out.
		idleUntil(() -> texts(available, R.id.tv_name).equals(List.of("Secret", "Strikers")));
		assertEquals("Strikers", ((Group) available.getItemAtPosition(1)).name);
		// Row 1 of the filtered list is Strikers, a public group, which is joined without a
		// password prompt.
		tap(available, 1);
		waitForTasks();
		assertEquals(List.of("Strikers"), texts(list(groups, GroupsFragment.TAG), R.id.tv_name));

		// Row 1 of the reopened list is Secret, which opens the password dialog instead of a
		// request.
		tap(openJoin(groups), 1);
		assertEquals(groups.getString(R.string.password_for_group) + " Secret",
				((TextView) dialog().findViewById(R.id.tv_password_for_group)).getText().toString());
		((TextView) dialog().findViewById(R.id.et_group_password)).setText("pw123");
		click(dialog(), groups.getString(R.string.group_join));
		waitForTasks();
		assertEquals(List.of("Secret", "Strikers"), texts(list(groups, GroupsFragment.TAG), R.id.tv_name));
		// The server confirms both memberships.
		assertEquals(2, loginReply("anna", "secret").getJSONArray("gruppen").length());
	}

	/** J25's error paths: no groups available, no or a wrong group password, a group the player is in already. */
	@Test
	public void joinChecks() throws Exception {
		GroupsActivity groups = openGroups(register("anna", "secret", 0));
		// With no groups on the server, the toast appears and the list stays empty.
		openJoin(groups);
		assertEquals(groups.getString(R.string.no_groups_available), ShadowToast.getTextOfLatestToast());
		// Going back closes the join screen, so that openJoin can click the join button on the
		// groups list again.
		groups.onBackPressed();
		idle();

		String bert = account("bert", "secret", "1");
		create("bert", bert, "Kickers", "1", "");
		create("bert", bert, "Secret", "0", Encrypt.sha256("pw123"));
		ListView available = openJoin(groups);
		// The rows are Kickers and Secret, so row 1 is the private group.
		tap(available, 1);
		// An empty password is refused on the device: only a toast, and the dialog stays open.
		click(dialog(), groups.getString(R.string.group_join));
		assertEquals(groups.getString(R.string.type_in_password_for_group), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		((TextView) dialog().findViewById(R.id.et_group_password)).setText("wrong");
		click(dialog(), groups.getString(R.string.group_join));
		waitForTasks();
		// A wrong password is refused by the server, and no group is stored.
		assertEquals(groups.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(groups.getDatabaseManager().getGroups().isEmpty());

		// The old list reference still points at the join screen; row 0 is the public Kickers,
		// joined by one tap.
		tap(available, 0);
		waitForTasks();
		// The reopened list still holds Kickers at row 0, and since the player is already a member
		// the app refuses it without a request.
		tap(openJoin(groups), 0);
		assertEquals(groups.getString(R.string.user_already_in_group), ShadowToast.getTextOfLatestToast());
		assertFalse("no request", ShadowDialog.getLatestDialog().isShowing());
	}

	/** J23, J25: the groups screen made anew (a configuration change), then again while a join's request is out: the group is stored. */
	@Test
	public void recreatedWhileJoining() throws Exception {
		MainMenuActivity menu = register("anna", "secret", 0);
		create("bert", account("bert", "secret", "1"), "Kickers", "1", "");
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		// The activity is built through a controller, unlike openGroups, so that it can be
		// recreated.
		ActivityController<GroupsActivity> groups = Robolectric.buildActivity(GroupsActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		groups.recreate();
		ListView available = openJoin(groups.get());
		List<Runnable> request = new ArrayList<>();
		// From here on each AsyncTask is only collected in the list, so the join request stays
		// pending until it is run by hand.
		ShadowPausedAsyncTask.overrideExecutor(request::add);
		tap(available, 0);
		// The activity is recreated while the join is still out.
		groups.recreate();
		// Running the held request now must still store the group in the database that the new
		// activity reads.
		request.get(0).run();
		waitForTasks();
		assertEquals("Kickers", groups.get().getDatabaseManager().getGroups().get(0).name);
	}

	/** J26: the members' ranking (LOAD_GROUP), again after a league change; a member leads to his tips and profile. */
	@Test
	public void groupRanking() throws Exception {
		// The registration ticks rows 0 and 2 of the league choice, and the other players follow
		// leagues 1 and 3.
		GroupsActivity groups = openGroups(register("anna", "secret", 0, 2));
		String bert = account("bert", "secret", "1,3"), carl = account("carl", "secret", "1,3");
		View form = openCreate(groups);
		name(form, "Kickers");
		click(form, groups.getString(R.string.group_create));
		waitForTasks();
		// Kickers is the first group created since the reset, so its id is 1.
		join("bert", bert, 1, "");
		join("carl", carl, 1, "");
		// Tips and results are written as league, match, home goals, away goals.
		BackendServer.call("upload_tips", "alias", "bert", "tips", "1,7,2,1", "key", bert);
		BackendServer.call("upload_tips", "alias", "carl", "tips", "1,7,1,0", "key", carl);
		BackendServer.call("upload_tips", "alias", "carl", "tips", "3,7,1,1", "key", carl);
		// League 1 match 7 ends 2:1 and league 3 match 7 ends 1:1.
		for (String results : new String[] {"1,7,2,1", "3,7,1,1"})
			BackendServer.call("add_results", "alias", "bert", "results", results, "latest_matchday_id", "3", "matchday_over", "0", "key", bert);
		BackendServer.call("change_profile", "alias", "carl", "feld", "stadt", "wert", "Bremen", "key", carl);
		// A tip visibility of 0 later disables "Show tips" in this player's row.
		BackendServer.call("change_tipvisibility", "alias", "carl", "tippsichtbarkeit", "0", "key", carl);

		tap(list(groups, GroupsFragment.TAG), 0);
		waitForTasks();
		ListView ranking = list(groups, GroupDetailFragment.TAG);
		// League 1: the exact 2:1 gives 5, the 1:0 that has only the right winner gives 2, and no
		// tip gives 0.
		assertEquals(List.of("1. bert 5", "2. carl 2", "3. anna 0"), ranking(ranking));

		groups.findViewById(R.id.iv_selected_league).performClick();
		idle();
		tap((ListView) dialog().findViewById(R.id.lv_change_league), 1);
		waitForTasks();
		// League 3: only one player tipped, with the exact 1:1, for 5 points; the other two have
		// 0.
		assertEquals(List.of("1. carl 5", "2. anna 0", "3. bert 0"), ranking(ranking));

		// After the league change, row 2 is the player with 0 points who tipped only in league 1.
		tap(ranking, 2);
		assertEquals("bert", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		click(dialog(), "Show tips");
		Intent tips = shadowOf(groups).getNextStartedActivity();
		assertEquals(MatchdaysActivity.class.getName(), tips.getComponent().getClassName());
		assertEquals("bert", tips.getStringExtra("other_player"));

		// Row 0 is the player who hid his tips, so only his profile can be opened.
		tap(ranking, 0);
		assertFalse(find(dialog(), "Show tips").isEnabled());
		click(dialog(), "Show profile");
		Intent profile = shadowOf(groups).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("carl", profile.getStringExtra("alias"));
		assertEquals("Bremen", profile.getStringExtra("stadt"));
		assertEquals("", profile.getStringExtra("lieblings_team"));
		// The registration date is expected as day.month.year hours:minutes.
		assertTrue(profile.getStringExtra("registriert_seit").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));

		// Row 1 is the logged-in player's own row, and tapping it must open no new dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		tap(ranking, 1);
		assertSame("no dialog for the own row", last, ShadowDialog.getLatestDialog());
	}

	/** J27: the delete icon of a row leaves the group on the server and on the device. */
	@Test
	public void leaveGroup() throws Exception {
		String anna = account("anna", "secret", "1"), bert = account("bert", "secret", "1");
		create("anna", anna, "Alpha", "1", "");
		create("anna", anna, "beta", "1", "");
		// Group id 2 is beta, so the group that gets left still has a member on the server.
		join("bert", bert, 2, "");
		GroupsActivity groups = openGroups(login("anna", "secret"));
		ListView mine = list(groups, GroupsFragment.TAG);
		// Sorted ignoring case, row 1 is beta.
		mine.getChildAt(1).findViewById(R.id.iv_delete_group).performClick();
		waitForTasks();
		assertEquals(List.of("Alpha"), texts(mine, R.id.tv_name));
		assertEquals(1, groups.getDatabaseManager().getGroups().size());
		JSONArray left = loginReply("anna", "secret").getJSONArray("gruppen");
		assertEquals(1, left.length());
		assertEquals("Alpha", left.getJSONObject(0).getString("name"));
	}

	/* Helpers */

	private static GroupsActivity openGroups(MainMenuActivity menu) {
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		GroupsActivity groups = next(menu, GroupsActivity.class);
		// The groups screen covers the main menu, which Android then pauses (its league receiver with it).
		new Instrumentation().callActivityOnPause(menu);
		return groups;
	}

	private static View openCreate(GroupsActivity groups) {
		// The create form is a fragment that replaces the groups list and is looked up by its own
		// tag.
		click(groups.getSupportFragmentManager().findFragmentByTag(GroupsFragment.TAG).getView(), groups.getString(R.string.group_create));
		return groups.getSupportFragmentManager().findFragmentByTag(GroupCreateFragment.TAG).getView();
	}

	private static ListView openJoin(GroupsActivity groups) {
		click(groups.getSupportFragmentManager().findFragmentByTag(GroupsFragment.TAG).getView(), groups.getString(R.string.group_join));
		// Opening the join screen loads the available groups in a task, and waitForTasks returns
		// once its progress dialog is gone.
		waitForTasks();
		return list(groups, GroupJoinFragment.TAG);
	}

	private static void name(View form, String name) {
		((TextView) form.findViewById(R.id.et_group_name)).setText(name);
	}

	private static void privateGroup(View form, String password, String repeat) {
		((Spinner) form.findViewById(R.id.sp_group_public_private)).setSelection(1);
		// The spinner's selection listener runs on the looper, so idle lets it enable the password
		// fields before they are checked.
		idle();
		assertTrue(form.findViewById(R.id.et_group_password).isEnabled());
		((TextView) form.findViewById(R.id.et_group_password)).setText(password);
		((TextView) form.findViewById(R.id.et_group_password_repeat)).setText(repeat);
	}

	private static ListView list(GroupsActivity groups, String tag) {
		return (ListView) groups.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.lv_list);
	}

	private static void tap(ListView list, int row) {
		// Rows are laid out on the looper and getChildAt returns null until then, which is why
		// idle comes first.
		idle();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	/**
	 * Only laid-out child rows are read, so a list taller than the screen would be cut short.
	 */
	private static List<String> texts(ListView list, int id) {
		idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	private static List<String> ranking(ListView list) {
		// Each row joins the three texts; with tv_place showing "1. " this gives, for example, "1.
		// bert 5".
		List<String> places = texts(list, R.id.tv_place), aliases = texts(list, R.id.tv_alias), points = texts(list, R.id.tv_points);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < places.size(); i++)
			rows.add(places.get(i) + aliases.get(i) + " " + points.get(i));
		return rows;
	}

	/* Further players and their actions on the stand-in. */

	private static void create(String alias, String key, String name, String kind, String password) throws Exception {
		// Every helper-made group must be accepted by the server.
		assertEquals(1, BackendServer.call("create_group", "alias", alias, "name", name, "passwort", password, "art", kind, "key", key).getInt("success"));
	}

	private static JSONObject join(String alias, String key, int groupId, String password) throws Exception {
		// The reply is returned so that the caller can check "success" when it matters.
		return BackendServer.call("join_group", "alias", alias, "gruppen_id", String.valueOf(groupId), "passwort", password, "key", key);
	}
}
