package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import de.pridavan.tipandwin_soccer.model.Player;
import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.view.custom_views.BarChartView;
import de.pridavan.tipandwin_soccer.view.custom_views.LineChartView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Ranklists and statistics (J17-J22, the entry of J15) with four players on the stand-in. Bundesliga
 * matchday 3 (matches 7-9, in two days), 4 (10-12) and 5 (13-15) get results; match 15 has none.
 * mia's tips and their points by the rule: 7: 2:1 on 2:1 exact 5; 8: 2:2 on 1:1 draw near 3; 9: 0:1
 * on 0:2 away near 3 | 10: 4:1 on 3:1 home near 3; 11: 0:0 on 2:2 draw 2; 12: 1:2 on 0:1 away, both
 * off, 2 | 13: 1:0 on 3:0 home 2; 14: 2:0 on 0:1 wrong 0; 15: 0:0 without result 0. So 11, 7 and 2
 * points on matchdays 3, 4 and 5, 20 in all; anna 15 (matchday 3), ben 13 (matchday 4), cara none.
 */
@RunWith(RobolectricTestRunner.class)
public class RanklistStatisticsTest {

	private static final String PASSWORD = "secret1";
	private static final long DAY = 24L * 3600 * 1000;

	private String miaKey;
	private MainMenuActivity menu;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		miaKey = account("mia", PASSWORD, "1", "1,7,2,1,8,2,2,9,0,1,10,4,1,11,0,0,12,1,2,13,1,0,14,2,0,15,0,0");
		String anna = account("anna", PASSWORD, "1", "1,7,2,1,8,1,1,9,0,2");
		String ben = account("ben", PASSWORD, "1", "1,7,0,3,10,3,1,11,1,1,12,0,1");
		ok(BackendServer.call("upload_profile_image", "alias", "ben", "image", png(6), "key", ben));
		String cara = account("cara", PASSWORD, "1");
		for (String[] field : new String[][] {{"lieblings_spieler", "Raúl"}, {"lieblings_verein", "FC Schalke 04"}, {"stadt", "Essen"}, {"land", "Germany"}})
			ok(BackendServer.call("change_profile", "alias", "cara", "feld", field[0], "wert", field[1], "key", cara));
		ok(BackendServer.call("upload_profile_image", "alias", "cara", "image", png(4), "key", cara));
		ok(BackendServer.call("change_tipvisibility", "alias", "cara", "tippsichtbarkeit", "0", "key", cara));
		results(anna, "7,2,1,8,1,1,9,0,2");
		results(anna, "10,3,1,11,2,2,12,0,1,13,3,0,14,0,1");
		menu = login("mia", PASSWORD);
	}

	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	/** J17 and the rule on the device: the counts, and 17 days on, with matchdays 1 to 5 over, 20 points / 5. */
	@Test
	public void myStatistics() {
		DateTimeUtils.setCurrentMillisOffset(17 * DAY);
		View tab = tab(open().get(), RanklistStatisticsFragment.TAB_1);
		assertEquals("9", text(tab, R.id.tv_typed_matches));
		assertEquals("1", text(tab, R.id.tv_correct_result));
		assertEquals("6", text(tab, R.id.tv_correct_tendency));
		assertEquals("1", text(tab, R.id.tv_typed_wrong));
		assertEquals("4.0", text(tab, R.id.tv_avg_per_matchday));
	}

	/** J18 on a phone: ChartActivity shows the points of each finished matchday summed up as a line, and as bars. */
	@Test
	public void charts() throws Exception {
		DateTimeUtils.setCurrentMillisOffset(17 * DAY);
		RanklistStatisticsActivity ranklists = open().get();
		View tab = tab(ranklists, RanklistStatisticsFragment.TAB_1);

		click(tab, "Points progression");
		LineChartView line = (LineChartView) chart(ranklists).findViewById(R.id.lcv_chart);
		assertEquals(Arrays.asList(0, 0, 11, 7, 2), field(line, "points"));
		Bitmap picture = draw(line, 2);
		float[] vertices = ((Path) field(line, "path")).approximate(1);
		assertEquals("the line of one draw: the origin and five matchdays", 6, vertices.length / 3);
		assertEquals("20 points end on the top of the axis", field(line, "OFFSET_Y"), (int) vertices[17]);
		Set<Integer> reds = new HashSet<>();
		for (int x = 0; x < picture.getWidth(); x++)
			for (int y = 0; y < picture.getHeight(); y++)
				if (Color.alpha(picture.getPixel(x, y)) == 255 && Color.green(picture.getPixel(x, y)) < 30)
					reds.add(Color.red(picture.getPixel(x, y)));
		assertTrue("the line's red darkens upwards", Collections.max(reds) - Collections.min(reds) > 20);

		click(tab, "Points per matchday");
		ChartActivity bars = chart(ranklists);
		assertEquals(View.GONE, bars.findViewById(R.id.lcv_chart).getVisibility());
		assertEquals(View.VISIBLE, bars.findViewById(R.id.bcv_chart).getVisibility());
		assertEquals(Arrays.asList(0, 0, 11, 7, 2), field(bars.findViewById(R.id.bcv_chart), "points"));
		draw(bars.findViewById(R.id.bcv_chart), 1);
	}

	/** J18 for a season of 34 matchdays of 10 points in a low view: the line is drawn, no tick goes past matchday 34, no bar passes the top of the axis. */
	@Test
	public void chartsOfASeasonInALowView() throws Exception {
		ArrayList<Integer> season = new ArrayList<>(Collections.nCopies(34, 10));
		LineChartView line = new LineChartView(menu);
		line.setPoints(season);
		line.layout(0, 0, 488, 125);
		Bitmap[] drawn = new Bitmap[1];
		Thread drawing = new Thread(() -> drawn[0] = draw(line, 1));
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(10000);
		assertFalse("the line chart is still drawing", drawing.isAlive());
		Bitmap picture = drawn[0];
		// right of the label of matchday 34, below the x axis
		for (int x = 449; x < 488; x++)
			for (int y = 112; y < 125; y++)
				assertEquals(0, Color.alpha(picture.getPixel(x, y)));

		BarChartView bars = new BarChartView(menu);
		bars.setPoints(season);
		bars.layout(0, 0, 488, 125);
		picture = draw(bars, 1);
		// above the top of the axis (y 15), right of the y labels
		for (int x = 30; x < 488; x++)
			assertEquals(0, Color.alpha(picture.getPixel(x, 12)));
	}

	/** The branch without matches (the league's data gone from the device): zeros, empty charts, no crash. */
	@Test
	public void statisticsWithoutMatches() {
		menu.getDatabaseManager().deleteLeague(1);
		RanklistStatisticsActivity ranklists = open().get();
		View tab = tab(ranklists, RanklistStatisticsFragment.TAB_1);
		assertEquals("0", text(tab, R.id.tv_typed_matches));
		assertEquals("0.0", text(tab, R.id.tv_avg_per_matchday));
		click(tab, "Points progression");
		draw((LineChartView) chart(ranklists).findViewById(R.id.lcv_chart), 1);
	}

	/** J19, and the server's rule: best first, points of all results, tendency over the latest finished matchday (4). */
	@Test
	public void top100() {
		ListView list = list(open().get(), RanklistStatisticsFragment.TAB_2);
		assertEquals(Arrays.asList("1. mia 20", "2. anna 15", "3. ben 13", "4. cara 0"), rows(list));
		// mia climbs from 2 to 1, anna falls from 1 to 2, ben stays 3
		assertEquals(R.drawable.pfeil_gruen, tendency(list, 0));
		assertEquals(R.drawable.pfeil_rot, tendency(list, 1));
		assertEquals(R.drawable.pfeil_gelb, tendency(list, 2));
	}

	/** J20: the points of the latest finished matchday (4), without tendency. */
	@Test
	public void weekly() {
		ListView list = list(open().get(), RanklistStatisticsFragment.TAB_3);
		assertEquals(Arrays.asList("1. ben 13", "2. mia 7", "3. anna 0", "4. cara 0"), rows(list));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_tendency).getVisibility());
	}

	/** J19-J21: a tap while a list reloads (a league change; anna, ben, cara deleted meanwhile) opens the player of the row shown. */
	@Test
	public void tapWhileReloading() throws Exception {
		RanklistStatisticsActivity ranklists = open().get();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		String[][] taps = {{RanklistStatisticsFragment.TAB_3, "anna", "2"}, {RanklistStatisticsFragment.TAB_2, "ben", "1"}, {RanklistStatisticsFragment.TAB_4, "cara", "1"}};
		for (String[] tap : taps) {
			ListView list = list(ranklists, tap[0]);
			ok(BackendServer.call("delete_account", "alias", tap[1], "key", loginReply(tap[1], PASSWORD).getJSONArray("spieler").getJSONObject(0).getString("key")));
			ranklists.onLeagueChanged(1); // the new rows are loaded, not yet shown
			tap(list, Integer.parseInt(tap[2]));
			assertNotNull(tap[1], find(dialog(), tap[1]));
		}
	}

	/** J21 with 123 players: pages of 50 from mia's, next and previous, the ends, and a pause in between. */
	@Test
	public void myPosition() throws Exception {
		for (int i = 0; i < 119; i++)
			account(String.format("player%03d", i), PASSWORD, "1");
		ActivityController<RanklistStatisticsActivity> controller = open();
		RanklistStatisticsActivity ranklists = controller.get();
		ListView list = list(ranklists, RanklistStatisticsFragment.TAB_4);
		View tab = tab(ranklists, RanklistStatisticsFragment.TAB_4);
		assertPage(list, 1, 50);
		assertFalse(tab.findViewById(R.id.ib_prev).isEnabled());
		assertTrue(tab.findViewById(R.id.ib_next).isEnabled());

		page(tab, R.id.ib_next);
		assertPage(list, 51, 100);
		// the user leaves the app and comes back: the page and its buttons still belong together
		controller.pause().stop().restart().start().resume();
		page(tab, R.id.ib_next);
		assertPage(list, 101, 123);
		assertTrue(tab.findViewById(R.id.ib_prev).isEnabled());
		assertFalse(tab.findViewById(R.id.ib_next).isEnabled());

		page(tab, R.id.ib_prev);
		assertPage(list, 51, 100);
	}

	/** J22 and the entry of J15: a tap on another player's row offers his tips (if he shows them) and his profile. */
	@Test
	public void otherPlayer() throws Exception {
		RanklistStatisticsActivity ranklists = open().get();
		ListView list = list(ranklists, RanklistStatisticsFragment.TAB_2);

		tap(list, 0);  // the own row: nothing
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		tap(list, 1);
		click(dialog(), "Show tips");
		MatchdaysActivity tips = next(ranklists, MatchdaysActivity.class);
		assertNotNull(find(tips.getWindow().getDecorView(), "Tips of anna"));

		tap(list, 3);
		assertFalse(dialog().findViewById(R.id.btn_tips_other_player).isEnabled());
		click(dialog(), "Show profile");
		Intent intent = shadowOf(ranklists).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("FC Schalke 04", intent.getStringExtra("lieblings_team"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		idle();
		ProfileOtherUserFragment fragment = (ProfileOtherUserFragment) profile.getSupportFragmentManager().findFragmentByTag(ProfileOtherUserFragment.TAG);
		View view = profile.getWindow().getDecorView();
		idleUntil(() -> ((ImageView) view.findViewById(R.id.iv_profile_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(4, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_profile_image)).getDrawable()).getBitmap().getWidth());
		assertEquals("cara", text(view, R.id.et_alias));
		assertEquals("Raúl", text(view, R.id.et_fav_player));
		assertEquals("FC Schalke 04", text(view, R.id.et_fav_team));
		assertEquals("Essen", text(view, R.id.et_hometown));
		assertEquals("Germany", text(view, R.id.et_homeland));

		// another player in the same fragment (tablets): his image replaces cara's, or no image
		List<Player> players = ((RanklistTop100Fragment) ranklists.getSupportFragmentManager().findFragmentByTag(RanklistStatisticsFragment.TAB_2)).ranklist;
		fragment.refreshView(players.get(2));
		assertEquals("ben", text(view, R.id.et_alias));
		idleUntil(() -> ((ImageView) view.findViewById(R.id.iv_profile_image)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_profile_image)).getDrawable()).getBitmap().getWidth() == 6);
		fragment.refreshView(players.get(1));
		Drawable image = ((ImageView) view.findViewById(R.id.iv_profile_image)).getDrawable();
		assertEquals(R.drawable.profile_image, shadowOf(image).getCreatedFromResId());
	}

	/** The errors the ranklists tell apart: the server cannot be reached, the account is gone (deleted elsewhere). */
	@Test
	public void errors() throws Exception {
		RanklistStatisticsActivity ranklists = open().get();
		String[] tabs = {RanklistStatisticsFragment.TAB_2, RanklistStatisticsFragment.TAB_3, RanklistStatisticsFragment.TAB_4};
		BackendServer.stop();
		try {
			for (String tab : tabs) {
				ShadowToast.reset();
				list(ranklists, tab);
				assertEquals(ranklists.getString(R.string.error_contacting_server), ShadowToast.getTextOfLatestToast());
			}
		} finally {
			BackendServer.start();
		}
		ok(BackendServer.call("delete_account", "alias", "mia", "key", miaKey));
		for (String tab : tabs) {
			ShadowToast.reset();
			list(ranklists, tab);
			assertEquals(ranklists.getString(R.string.error_authentication), ShadowToast.getTextOfLatestToast());
		}
	}

	/* ***************** */
	/* HELPERS           */
	/* ***************** */

	/** The main menu's "Ranklists and statistics". */
	private ActivityController<RanklistStatisticsActivity> open() {
		click(menu.getWindow().getDecorView(), menu.getString(R.string.ranklist_statistics_head_smartphone));
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(RanklistStatisticsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<RanklistStatisticsActivity> controller = Robolectric.buildActivity(RanklistStatisticsActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static View tab(RanklistStatisticsActivity ranklists, String tag) {
		return ranklists.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Selects the tab as its indicator does (Robolectric's TabHost draws no indicators) and waits for its list or a toast. */
	private static ListView list(RanklistStatisticsActivity ranklists, String tag) {
		((TabHost) ranklists.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idleUntil(() -> ShadowToast.getLatestToast() != null || (tab(ranklists, tag) != null && ((ListView) tab(ranklists, tag).findViewById(R.id.lv_list)).getChildCount() > 0));
		return (ListView) tab(ranklists, tag).findViewById(R.id.lv_list);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.tv_place) + text(row, R.id.tv_alias) + " " + text(row, R.id.tv_points));
		}
		return rows;
	}

	private static int tendency(ListView list, int row) {
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.iv_tendency)).getDrawable()).getCreatedFromResId();
	}

	private static void tap(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	/** Clicks next or previous and waits for the new page in the list. */
	private static void page(View tab, int button) {
		ListView list = (ListView) tab.findViewById(R.id.lv_list);
		Object before = list.getAdapter();
		tab.findViewById(button).performClick();
		idleUntil(() -> list.getAdapter() != before);
	}

	private static void assertPage(ListView list, int first, int last) {
		assertEquals(last - first + 1, list.getAdapter().getCount());
		assertEquals(first, ((Player) list.getAdapter().getItem(0)).rank);
		assertEquals(last, ((Player) list.getAdapter().getItem(last - first)).rank);
	}

	private static Bitmap draw(View chart, int times) {
		Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		for (int i = 0; i < times; i++)
			chart.draw(canvas);
		return picture;
	}

	/** The chart's own state: the points handed to it, the path of its line. */
	private static Object field(Object chart, String name) throws Exception {
		Field field = chart.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(chart);
	}

	/** The ChartActivity the statistics tab started, with its chart laid out. */
	private static ChartActivity chart(RanklistStatisticsActivity ranklists) {
		ChartActivity chart = next(ranklists, ChartActivity.class);
		idle();
		return chart;
	}

	private static void results(String annaKey, String results) throws Exception {
		ok(BackendServer.call("add_results", "alias", "anna", "results", "1," + results, "latest_matchday_id", "4", "matchday_over", "1", "key", annaKey));
	}

	private static JSONObject ok(JSONObject reply) throws Exception {
		assertEquals(reply.toString(), 1, reply.getInt("success"));
		return reply;
	}

	/** A PNG of size x size pixels, Base64. */
	private static String png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
