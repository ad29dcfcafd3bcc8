package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * J2: the app on a tablet (the layout-w1040dp variants). Every screen keeps the menu on the left and
 * fills its two panes, fl_fragment1 and fl_fragment2. Never press back twice here: on tablets that
 * ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1040dp-h600dp-land")
public class TabletTest {

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** Without a player: login and registration side by side with the why-text; the registration leads to the overview. */
	@Test
	public void startWithoutPlayer() {
		MainMenuActivity menu = startApp();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_fragments).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.fl_fragment).getVisibility());
		assertTrue(pane(menu, R.id.fl_fragment1) instanceof LoginFragment);
		assertTrue(pane(menu, R.id.fl_fragment2) instanceof RegistrationFragment);
		assertEquals(Html.fromHtml(menu.getString(R.string.why_registration_text)).toString(),
				((TextView) menu.findViewById(R.id.tv_why_registration)).getText().toString());
		assertNull(menu.getSupportFragmentManager().findFragmentByTag(MainMenuFragment.TAG));

		// a menu entry without a player: no dialog on tablets, the screen stays
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(menu.isFinishing());

		register(menu, "tabby");
		assertEquals(View.GONE, menu.findViewById(R.id.ll_fragments).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.fl_fragment).getVisibility());
		assertOverview(menu, "tabby");
	}

	/** With a player (a new start): the overview, with the share and league icons and the new-infos badge. */
	@Test
	public void startWithPlayer() {
		register(startApp(), "tabby");
		MainMenuActivity menu = restartApp();
		assertTrue(pane(menu, R.id.fl_fragment) instanceof OverviewFragment);
		assertEquals(View.GONE, menu.findViewById(R.id.ll_fragments).getVisibility());
		assertNull(menu.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG));
		assertOverview(menu, "tabby");
		assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_share).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_selected_league).getVisibility());
		TextView badge = (TextView) menu.findViewById(R.id.tv_new_infos);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(String.valueOf(menu.getDatabaseManager().getNewCountInfos()), badge.getText().toString());
	}

	/** must_sync at the start (the server no longer knows the player): after the hint, login and registration side by side again. */
	@Test
	public void mustSyncShowsLoginAndRegistration() {
		register(startApp(), "tabby");
		BackendServer.reset();
		MainMenuActivity menu = restartApp();
		assertFalse(menu.getDatabaseManager().playerExists());
		click(dialog(), menu.getString(R.string.ok));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_fragments).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.fl_fragment).getVisibility());
		assertTrue(pane(menu, R.id.fl_fragment1) instanceof LoginFragment);
		assertTrue(pane(menu, R.id.fl_fragment2) instanceof RegistrationFragment);
		assertEquals(View.GONE, menu.findViewById(R.id.iv_share).getVisibility());
	}

	/** Tips: the matchday's matches on the left, a tapped match's details on the right. */
	@Test
	public void tipsAndTipDetail() {
		TipActivity tips = open(register(startApp(), "tabby"), R.string.post_tips_title, TipActivity.class);
		assertNull(tips.findViewById(R.id.tv_why_registration));
		TipFragment list = (TipFragment) pane(tips, R.id.fl_fragment1);
		TipDetailFragment detail = (TipDetailFragment) pane(tips, R.id.fl_fragment2);
		assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.tv_empty).getVisibility());
		TableLayout matches = (TableLayout) list.getView().findViewById(R.id.tl_matches);
		idleUntil(() -> matches.getChildCount() > 0);

		((View) row(matches, "FC Bayern München").getParent()).performClick();
		TextView home = (TextView) detail.getView().findViewById(R.id.tv_tips_other_users_home);
		idleUntil(() -> home.getText().toString().equals("FC Bayern München: 0"));
		assertSame(detail, pane(tips, R.id.fl_fragment2));
		assertSame(list, pane(tips, R.id.fl_fragment1));
		assertEquals(View.GONE, detail.getView().findViewById(R.id.tv_empty).getVisibility());
		assertEquals("RB Leipzig", ((TextView) detail.getView().findViewById(R.id.tv_team2)).getText().toString());
	}

	/** Matchdays: the list on the left, the first matchday and then a tapped one on the right. */
	@Test
	public void matchdaysAndDetail() {
		MatchdaysActivity matchdays = open(register(startApp(), "tabby"), R.string.matchdays, MatchdaysActivity.class);
		View detail = pane(matchdays, R.id.fl_fragment2).getView();
		assertTrue(pane(matchdays, R.id.fl_fragment2) instanceof MatchdayDetailFragment);
		assertNotNull(find(detail, "2 : 1"));

		ListView list = (ListView) pane(matchdays, R.id.fl_fragment1).getView().findViewById(R.id.lv_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertNull(find(detail, "2 : 1"));
		assertNotNull(find(detail, "3 : 0"));
	}

	/** Matchdays of a league whose new season has no matches yet: changing to it, opening the screen again, the league table. */
	@Test
	public void matchdaysOfSeasonWithoutMatches() throws Exception {
		account("tabby", "secret", "1,3");
		MainMenuActivity menu = startApp();
		View form = pane(menu, R.id.fl_fragment1).getView();
		((TextView) form.findViewById(R.id.et_alias)).setText("tabby");
		((TextView) form.findViewById(R.id.et_password)).setText("secret");
		click(form, menu.getString(R.string.login));
		idleUntil(() -> pane(menu, R.id.fl_fragment) instanceof OverviewFragment && pane(menu, R.id.fl_fragment).isResumed());
		TipsTest.sql(menu, "UPDATE spieler_ligen SET aktuelle_saison = 2 WHERE liga_id = 3");
		MatchdaysActivity matchdays = open(menu, R.string.matchdays, MatchdaysActivity.class);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(menu);

		matchdays.iv_selectedLeague.performClick();
		idle();
		ListView leagues = (ListView) dialog().findViewById(R.id.lv_change_league);
		leagues.performItemClick(leagues.getChildAt(1), 1, leagues.getItemIdAtPosition(1));
		idle();
		assertEquals(3, matchdays.getPreferenceManager().getCurrentLeague(matchdays));
		MatchdaysActivity again = open(open(matchdays, R.string.groups, GroupsActivity.class), R.string.matchdays, MatchdaysActivity.class);
		assertEquals(0, ((TableLayout) pane(again, R.id.fl_fragment2).getView().findViewById(R.id.tl_matches)).getChildCount());
		open(again, R.string.leaguetable, LeagueTableActivity.class);
	}

	/** Info center: the detail pane starts empty; a tapped info fills it with text, likes and comments; posted comments go on top. */
	@Test
	public void infoCenterAndDetail() {
		InfoCenterActivity infos = open(register(startApp(), "tabby"), R.string.infocenter, InfoCenterActivity.class);
		View detail = pane(infos, R.id.fl_fragment2).getView();
		assertTrue(pane(infos, R.id.fl_fragment2) instanceof InfoCenterDetailFragment);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.wv_content).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_likes).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.rl_comments).getVisibility());

		ListView list = (ListView) pane(infos, R.id.fl_fragment1).getView().findViewById(R.id.lv_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleUntil(() -> detail.findViewById(R.id.tv_likes).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.wv_content).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_likes).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_comments).getVisibility());

		// comments posted one after another, each on top of the list
		ListView comments = (ListView) detail.findViewById(R.id.lv_list);
		for (String text : new String[] {"Eins", "Zwei", "Drei"}) {
			Globals.timeLastComment = 0;
			((TextView) detail.findViewById(R.id.et_comment)).setText(text);
			click(detail, "Send");
			idleUntil(() -> comments.getCount() > 0 && text.equals(InfoCenterTest.commentText(comments, 0)));
		}
		assertEquals(3, comments.getCount());
	}

	/** News: the detail pane starts empty; a tapped item's article fills it. */
	@Test
	public void newsAndDetail() {
		NewsActivity news = open(register(startApp(), "tabby"), R.string.news, NewsActivity.class);
		View detail = pane(news, R.id.fl_fragment2).getView();
		assertTrue(pane(news, R.id.fl_fragment2) instanceof NewsDetailFragment);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.wv_content).getVisibility());

		ListView list = (ListView) pane(news, R.id.fl_fragment1).getView().findViewById(R.id.lv_news);
		idleUntil(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleUntil(() -> detail.findViewById(R.id.wv_content).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.tv_empty).getVisibility());
		assertSame(detail, pane(news, R.id.fl_fragment2).getView());
	}

	/** Groups: the create form on the right; a created group opens there and joins the list on the left. */
	@Test
	public void groupsCreateAndDetail() {
		GroupsActivity groups = open(register(startApp(), "tabby"), R.string.groups, GroupsActivity.class);
		assertTrue(pane(groups, R.id.fl_fragment1) instanceof GroupsFragment);
		View form = pane(groups, R.id.fl_fragment2).getView();
		assertTrue(pane(groups, R.id.fl_fragment2) instanceof GroupCreateFragment);

		((TextView) form.findViewById(R.id.et_group_name)).setText("Tablet friends");
		click(form, groups.getString(R.string.group_create));
		idleUntil(() -> pane(groups, R.id.fl_fragment2) instanceof GroupDetailFragment);
		idle();
		assertEquals("Tablet friends", ((TextView) pane(groups, R.id.fl_fragment2).getView().findViewById(R.id.tv_groupname)).getText().toString());
		assertNotNull(find(pane(groups, R.id.fl_fragment1).getView(), "Tablet friends"));
	}

	/** Ranklists: the right pane holds an empty profile, the charts, and a player chosen in a ranklist. */
	@Test
	public void ranklistChartsAndProfile() throws Exception {
		account("rival", "secret", "1");
		RanklistStatisticsActivity ranklist = open(register(startApp(), "tabby"), R.string.ranklist_statistics_head_smartphone, RanklistStatisticsActivity.class);
		View left = pane(ranklist, R.id.fl_fragment1).getView();
		View profile = pane(ranklist, R.id.fl_fragment2).getView();
		assertTrue(pane(ranklist, R.id.fl_fragment2) instanceof ProfileOtherUserFragment);
		assertEquals(ranklist.getString(R.string.profile_go_to_ranklist_and_choose_player_to_show_profile),
				((TextView) profile.findViewById(R.id.tv_empty)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.rl_content).getVisibility());

		click(left, "Points progression");
		assertTrue(pane(ranklist, R.id.fl_fragment2) instanceof PointsProgressionFragment);
		click(left, "Points per matchday");
		assertTrue(pane(ranklist, R.id.fl_fragment2) instanceof PointsPerMatchdayFragment);

		// another tab: the chart gives way to the empty profile; a tapped player fills it
		// (the tab widget shows no indicators under Robolectric: the tab host switches as a tap on one does)
		((TabHost) left.findViewById(android.R.id.tabhost)).setCurrentTabByTag(RanklistStatisticsFragment.TAB_2);
		idle();
		RanklistTop100Fragment top100 = (RanklistTop100Fragment) ranklist.getSupportFragmentManager().findFragmentByTag(RanklistStatisticsFragment.TAB_2);
		idleUntil(() -> top100.ranklist != null);
		assertTrue(pane(ranklist, R.id.fl_fragment2) instanceof ProfileOtherUserFragment);
		ListView list = (ListView) top100.getView().findViewById(R.id.lv_list);
		View rival = row(list, "rival");
		list.performItemClick(rival, list.indexOfChild(rival), 0);
		click(dialog(), "Show profile");
		profile = pane(ranklist, R.id.fl_fragment2).getView();
		assertEquals(View.GONE, profile.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_content).getVisibility());
		assertEquals("rival", ((TextView) profile.findViewById(R.id.et_alias)).getText().toString());
	}

	/** Settings: the list on the left, About and Help on the right. */
	@Test
	public void settingsAboutAndHelp() {
		SettingsActivity settings = open(register(startApp(), "tabby"), R.string.options, SettingsActivity.class);
		SettingsFragment list = (SettingsFragment) pane(settings, R.id.fl_fragment1);
		assertNull(pane(settings, R.id.fl_fragment2));

		row(list.getView(), settings.getString(R.string.about_seanber_title)).performClick();
		idle();
		assertTrue(pane(settings, R.id.fl_fragment2) instanceof AboutFragment);
		row(list.getView(), settings.getString(R.string.help_title)).performClick();
		idle();
		assertTrue(pane(settings, R.id.fl_fragment2) instanceof HelpFragment);
		assertSame(list, pane(settings, R.id.fl_fragment1));
		assertEquals(0, settings.getSupportFragmentManager().getBackStackEntryCount());
	}

	/* ***************** */
	/* helpers           */
	/* ***************** */

	/** J3 on a tablet: the registration form beside the login, then the league choice (the first league). */
	private static MainMenuActivity register(MainMenuActivity menu, String alias) {
		View form = pane(menu, R.id.fl_fragment2).getView();
		((TextView) form.findViewById(R.id.et_alias)).setText(alias);
		((TextView) form.findViewById(R.id.et_password)).setText("secret");
		((TextView) form.findViewById(R.id.et_password_confirmation)).setText("secret");
		((TextView) form.findViewById(R.id.et_email)).setText(alias + "@example.com");
		((TextView) form.findViewById(R.id.et_email_confirmation)).setText(alias + "@example.com");
		click(form, menu.getString(R.string.registration));
		chooseLeagues(0);
		idleUntil(() -> pane(menu, R.id.fl_fragment) instanceof OverviewFragment && pane(menu, R.id.fl_fragment).isResumed());
		return menu;
	}

	/** Taps a menu entry on the left: the screen opens and the current one closes. */
	private static <T extends Activity> T open(MultipanelActivity from, int entry, Class<T> type) {
		click(from.findViewById(R.id.sv_menu_left), from.getString(entry));
		assertTrue(from.isFinishing());
		return next(from, type);
	}

	/** The row (the text's parent) that shows this text. */
	private static View row(View root, String text) {
		return (View) find(root, text).getParent();
	}

	private static Fragment pane(FragmentActivity activity, int id) {
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	private static void assertOverview(MainMenuActivity menu, String alias) {
		View overview = pane(menu, R.id.fl_fragment).getView();
		assertEquals("Hello " + alias + "!", ((TextView) overview.findViewById(R.id.tv_alias)).getText().toString());
		assertNotNull(find(overview, "Bundesliga"));
		assertNotNull(find(overview, "3. Matchday: 0 of 3 matches tipped"));
	}
}
